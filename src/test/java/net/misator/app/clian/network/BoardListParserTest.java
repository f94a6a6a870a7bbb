/*
 * Tests BoardListParser on board list pages of the local forum. Each test starts MainActivity
 * fully, fetch downloads a board page through the app's client and parses it with a fixed color,
 * and item finds a parsed row by post id. The checks cover how rows, writers, categories and reply
 * counts are read, and how guest rows are dropped. They also cover how a page with an empty side
 * navigation seeds the board table, and the paging links.
 */
package net.misator.app.clian.network;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.time.LocalDateTime;
import java.util.List;

import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.model.Post;
import net.misator.app.clian.ui.MainActivity;
import net.misator.stub.forum.Forum;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The board list rules (rows, writers, categories, comment counts, paging) on pages of the stand-in. */
public class BoardListParserTest extends ForumTestCase {
    /**
     * Fully opaque color passed to the parser; the rows of a board without categories must carry
     * exactly this value back.
     */
    static final int COLOR = 0xff123456;
    MainActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    BoardListParser fetch(String query) throws Exception {
        HttpResponse r = activity.getApp().getClient().execute(new HttpGet("http://clien.net/cs2/bbs/board.php?bo_table=" + query));
        BoardListParser parser = new BoardListParser(COLOR);
        assertEquals(0, parser.fetchPage(activity, EntityUtils.toString(r.getEntity(), "UTF-8")));
        return parser;
    }

    @SuppressWarnings("unchecked")
    static Post item(BoardListParser parser, int id) {
        for (Post p : (List<Post>) parser.getItems())
            if (p.postId == id)
                return p;
        return null;
    }

    @Test
    public void rowsGiveWriterCategoryCommentsAndGuestRowsAreDropped() throws Exception {
        synchronized (server.forum()) {
            // A post by a guest author is added before fetching, and the parser must leave it out
            // of the list.
            Forum.Post guest = new Forum.Post("park", 100);
            guest.author = "손님";
            guest.category = "";
            guest.subject = "손님 글";
            guest.content = "본문";
            guest.date = LocalDateTime.now();
            server.forum().posts.add(guest);
        }
        BoardListParser parser = fetch("park");
        // 14 rows after the guest post was added shows that the guest row is not counted.
        assertEquals(14, parser.getItems().size());
        assertNull(item(parser, 100));

        Post own = item(parser, 63), bob = item(parser, 62), carol = item(parser, 61), alice = item(parser, 60);
        assertEquals("테스터", own.meta.writer);
        // A writer shown as an image keeps the image path exactly as the page writes it, relative
        // or absolute.
        assertEquals("../data/member/bo/bob.gif", bob.meta.writer);
        assertEquals("/cs2/data/member/al/alice.gif", alice.meta.writer);
        assertEquals("4", own.replyCount);
        // A post with no comments has a null reply count, not "0".
        assertNull(carol.replyCount);
        assertEquals("2013-05-02 11:50:00", own.date);
        // categories are numbered in the order of the board's category list, after "전체"
        assertEquals(1, own.category);
        assertEquals(3, bob.category);
        assertEquals(2, carol.category);

        BoardListParser plain = fetch("news");
        // A board with no category list gives category 0, and its rows take the color given to the
        // parser.
        assertEquals(0, item(plain, 1).category);
        assertEquals(COLOR, item(plain, 1).color);
    }

    @Test
    public void sideNavigationWithoutItsSectionsIsSeededFromTheNextPage() throws Exception {
        // once R.xml.board is imported
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).getInt("system.forum_version", 0) == 13);
        // Parsing a page whose side navigation is empty must leave no transaction open on the
        // provider's database, checked next.
        new BoardListParser(COLOR).parseBoardPage(activity, "<!-- 소모임 사이드 내비게이션 바 --><div id=\"side_nav\"></div>");
        SQLiteDatabase db = activity.getApp().getProvider().getWritableDatabase();
        assertFalse(db.inTransaction());
        // The next board page then fills in the side sections: seven board rows with bo_filter '1'
        // are expected.
        fetch("park");
        Cursor c = db.query("board", new String[] { "bo_title" }, "bo_filter='1'", null, null, null, null);
        assertEquals(7, c.getCount());
        c.close();
    }

    @Test
    public void pagingLinksAroundTheCurrentPage() throws Exception {
        // From page 3 the links point one page forward and one back, relative to the board script.
        BoardListParser middle = fetch("park&page=3");
        assertEquals("board.php?bo_table=park&page=4", middle.getNextPageUrl());
        assertEquals("board.php?bo_table=park&page=2", middle.getPrevPageUrl());
    }
}
