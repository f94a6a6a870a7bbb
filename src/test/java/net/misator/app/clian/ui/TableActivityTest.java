/*
 * Tests board lists in TableActivity: a board opened from the main tabs, paging by the footer,
 * refusing a refresh during a load, and opening an article. It also checks that the pages' side
 * navigation re-seeds the board lists of the main screen, and that photo boards page on. start and
 * open are shared with the other screen tests, and photoPosts picks the photo-board post views out
 * of their container.
 */
package net.misator.app.clian.ui;

import static org.junit.Assert.*;
import static net.misator.app.clian.ui.MainActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.R;
import net.misator.app.clian.model.BoardPost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A board's posts page by page, the boards seeded from the side navigation, photo boards. */
public class TableActivityTest extends ForumTestCase {
    /** Starts a screen unseen: with no layout pass the list's scroll listener does not page on by itself. */
    static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // Leaves out visible(), which setup() would call, so the activity never gets a layout
        // pass.
        return Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get();
    }

    static TableActivity open(Intent intent, int count) {
        // Waits for an exact count, so a caller passing the wrong page size waits until waitFor
        // gives up.
        TableActivity t = start(TableActivity.class, intent);
        waitFor(() -> t.listAdapter.getCount() == count);
        return t;
    }

    @Test
    public void boardFromTabListsPostsReachesPageTwoAndSeedsBoards() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView boards = tab(main.get(), 0, 4);
        click(boards, 0);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused and stopped here, and resumed at the end to show the re-seeded
        // boards.
        main.pause().stop();

        TableActivity t = open(intent, 15);
        ListView list = (ListView) t.findViewById(R.id.list_articles);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 must show its subject, nickname and reply count "4" in these three views.
        int[] ids = { R.id.list_item_text, R.id.list_item_nick, R.id.list_item_reply };
        String[] shown = { "점심 메뉴 고민", "테스터", "4" };
        for (int i = 0; i < ids.length; i++)
            assertEquals(shown[i], ((TextView) row.findViewById(ids[i])).getText().toString());

        // the footer loads the next page below; a refresh asked for meanwhile is refused and keeps page 1
        list.performItemClick(t.listLoader.getView(), list.getCount() - 1, 0);
        shadowOf(t).clickMenuItem(R.id.menu_refresh);
        // Page 2 adds 15 rows, so row 15 is post 48 and pageUrl already names page 3.
        waitFor(() -> t.listAdapter.getCount() == 30);
        assertEquals(48, t.listAdapter.getItemAt(15).postId);
        assertEquals("board.php?bo_table=park&page=3", t.pageUrl);
        // Position 16 is a page 2 row, and it opens post 47.
        list.performItemClick(list.getAdapter().getView(16, null, list), 16, 16);
        Intent article = shadowOf(t).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("47", article.getStringExtra("wr_id"));

        // the side navigation of the pages re-seeded the small-group boards, shown on return
        main.start().resume();
        // On return, tabs 1 and 2 show the re-seeded boards together with their header rows, 4 and
        // 3 rows in all.
        assertEquals(Arrays.asList("FEATURED", "FAVORITES", "맥당", "자전거당"), titles(tab(main.get(), 1, 4)));
        assertEquals(Arrays.asList("NEW GROUPS", "새 소모임", "EXTRA"), titles(tab(main.get(), 2, 3)));
    }

    @Test
    public void photoBoardShowsWholePostsAndPagesOn() {
        // Board "image" switches the screen to photo mode, where posts are laid out as whole views
        // in article_view instead of list rows.
        TableActivity t = start(TableActivity.class, new Intent().putExtra("bo_table", "image"));
        assertTrue(t.photoMode);
        ViewGroup posts = (ViewGroup) ((ViewGroup) t.findViewById(R.id.article_view)).getChildAt(0);
        waitFor(() -> photoPosts(posts).size() == 3);
        // post 3 and its two comments
        assertEquals("2", ((TextView) photoPosts(posts).get(1).findViewById(R.id.list_item_reply)).getText().toString());
        // The footer's own click loads the next page, adding one post; a null pageUrl then means
        // there is no further page.
        t.listLoader.getView().performClick();
        waitFor(() -> photoPosts(posts).size() == 4);
        assertNull(t.pageUrl);

        // The fourth post, from the second page, opens article 1 of "image".
        photoPosts(posts).get(3).performClick();
        Intent article = shadowOf(t).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("1", article.getStringExtra("wr_id"));
        assertEquals("image", article.getStringExtra("bo_table"));
    }

    /**
     * Keeps only children tagged with a BoardPost, so the container's other child views are left
     * out of the counts.
     */
    static List<View> photoPosts(ViewGroup container) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i).getTag() instanceof BoardPost)
                out.add(container.getChildAt(i));
        return out;
    }
}
