/*
 * Holds one scrap row: the saved post's board, subject, memo, date, author meta and board tint.
 */
package net.misator.app.clian.model;

import android.text.Spanned;

public class Scrap {
    public String date;
    public Spanned subject;
    public int color;
    /**
     * meta starts as an empty PostMeta. The other reference fields start null.
     */
    public PostMeta meta = new PostMeta();
    public String boardTable;
    public String boardName;
    /**
     * id is the memo id from the row, and postId is the post's id within boardTable.
     */
    public int id, postId;

    public Spanned memo;
}
