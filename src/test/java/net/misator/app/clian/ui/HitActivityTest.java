/*
 * Tests a board's hit list, opened by long-clicking a board in the main tabs. It checks that the
 * rows are ordered by hits, that the footer loads the rest, and that a row opens its article.
 * Lists are compared with the stub server's posts, read under its lock. A second test checks that
 * a list fetched less than 30 minutes ago is read back from hit_park.json in the cache directory,
 * and a file whose modified time is older is fetched again.
 */
package net.misator.app.clian.ui;

import static org.junit.Assert.*;
import static net.misator.app.clian.ui.MainActivityTest.tab;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A board's hit list, shown 50 at a time, cached for 30 minutes. */
public class HitActivityTest extends ForumTestCase {
    /**
     * Starts the hit list for board "park" without a layout pass, then waits until the adapter
     * holds exactly count rows; 50 is a full first page.
     */
    static HitActivity open(int count) {
        HitActivity h = TableActivityTest.start(HitActivity.class, new Intent().putExtra("bo_table", "park"));
        waitFor(() -> h.listAdapter.getCount() == count);
        return h;
    }

    @Test
    public void longClickOpensHitListThatPagesOnAndOpensArticles() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView boards = tab(main, 0, 4);
        // A long click on row 0 of the first tab (the first of its four boards) is what starts
        // HitActivity.
        boards.getOnItemLongClickListener().onItemLongClick(boards, null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HitActivity.class.getName(), intent.getComponent().getClassName());

        // Expected order is the park posts by hits, highest first, since the comparator b.hits -
        // a.hits puts larger counts first.
        List<Integer> expected;
        synchronized (server.forum()) {
            expected = server.forum().posts.stream().filter(p -> p.table.equals("park"))
                    .sorted((a, b) -> b.hits - a.hits).map(p -> p.id).collect(Collectors.toList());
        }
        HitActivity h = TableActivityTest.start(HitActivity.class, intent);
        waitFor(() -> h.listAdapter.getCount() == 50);
        assertEquals(expected.get(0).intValue(), h.listAdapter.getArticle(0).postId);
        ListView list = (ListView) h.findViewById(R.id.list_articles);
        // Clicking the footer at position 50 loads the rest; after it the count equals all park
        // posts, and a null pageUrl means there is no further page.
        list.performItemClick(h.listLoader.getView(), 50, 0);
        assertEquals(expected.size(), h.listAdapter.getCount());
        assertEquals(expected.get(50).intValue(), h.listAdapter.getArticle(50).postId);
        assertNull(h.pageUrl);

        // Position 52 is past the first 50, so this row came from the second load and must open
        // the post at expected index 52.
        list.performItemClick(list.getAdapter().getView(52, null, list), 52, 52);
        Intent article = shadowOf(h).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(expected.get(52).toString(), article.getStringExtra("wr_id"));
    }

    @Test
    public void listIsCachedForThirtyMinutes() {
        HitActivity first = open(50);
        synchronized (server.forum()) {
            // Only park posts with id 20 or lower are kept, so a fresh fetch now gives 20 rows,
            // while the cached list still gives 50.
            server.forum().posts.removeIf(p -> p.table.equals("park") && p.id > 20);
        }
        // within the 30 minutes the cached list is shown again, after them the new one
        open(50);

        File cache = new File(first.getCacheDir(), "hit_park.json");
        // Backdating the cache file by 31 minutes makes it stale, so the next open fetches the
        // shrunk list of 20.
        cache.setLastModified(System.currentTimeMillis() - 31 * 60 * 1000L);
        open(20);
    }
}
