package net.misator.app.clian.model;

import android.widget.TextView;

import java.util.ArrayList;

public class BoardPost extends Post {
    public String body;
    public String boardTable;

    /**
     * Builds the link from boardTable and postId. A null boardTable appears as the text "null".
     */
    public String getUrl() {
        return "http://clien.net/cs2/bbs/board.php?bo_table=" + boardTable + "&wr_id=" + postId;
    }

    public int commentCount;
    /** The next comment page to load, 0 if none (ArticleParser reads the comment pager). */
    public int nextCommentPage;
    public ArrayList comments;
    public int depth;
    public TextView titleView;
}
