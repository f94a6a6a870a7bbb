/*
 * Tests the link hooks: each one reads a forum URL from a VIEW intent, starts a board or article
 * screen, and finishes itself. The follow helper checks that the hook finished and returns
 * whatever it started, and the tests check the board filter, the article extras and a link with no
 * board.
 */
package net.misator.app.clian.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.misator.app.clian.ForumTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Forum links open the board (with its filter) or the article. */
public class HookActivityTest extends ForumTestCase {
    /**
     * Returns null when the hook started nothing, which is how a dropped link is detected.
     */
    static Intent follow(Class<? extends Activity> hook, String url) {
        Activity a = Robolectric.buildActivity(hook, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void boardLinkWithSearchListsTheFilteredBoard() {
        // The URL carries bo_table, sca, sfl and stx parameters; the filtered board must list
        // exactly one post, id 62's neighbour 61.
        Intent next = follow(HookActivity.class,
                "http://clien.net/cs2/bbs/board.php?bo_table=park&sca=%EC%A7%88%EB%AC%B8&sfl=wr_subject&stx=%EC%95%84%EC%9D%B4%ED%8F%B0+");
        assertEquals(TableActivity.class.getName(), next.getComponent().getClassName());
        TableActivity t = TableActivityTest.open(next, 1);
        assertEquals(61, t.listAdapter.getItemAt(0).postId);
    }

    @Test
    public void articleLinkOpensTheArticle() {
        // The mobile host is handled by MobileHookActivity, which passes board and id as string
        // extras to ArticleActivity.
        Intent next = follow(MobileHookActivity.class, "http://m.clien.net/cs2/bbs/board.php?bo_table=news&wr_id=2&page=1");
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("news", next.getStringExtra("bo_table"));
        assertEquals("2", next.getStringExtra("wr_id"));
    }

    @Test
    public void linkWithoutBoardIsDropped() {
        // Without bo_table the hook still finishes, but it starts no activity.
        assertNull(follow(HookActivity.class, "http://clien.net/cs2/bbs/board.php?wr_id=2"));
    }
}
