/*
 * Tests board search in TableActivity, both from a typed query and from an author suggestion
 * returned by the content provider. The search helper builds the intent the search dialog sends,
 * with board "park" in SearchManager.APP_DATA, and TableActivityTest.open waits for the expected
 * row count. Results are compared with the stub server's posts, read under its lock.
 */
package net.misator.app.clian.ui;

import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.misator.app.clian.ForumTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Board search, from the search box or from a suggestion of TableSearchProvider. */
public class TableActivitySearchTest extends ForumTestCase {
    /** What the search dialog sends to TableActivity, with BoardActivity's app data. */
    static Intent search(String action) {
        // The board to search comes only from this app-data bundle, which is why every search
        // intent is built here.
        Bundle appData = new Bundle();
        appData.putString("bo_table", "park");
        return new Intent(action).putExtra(SearchManager.APP_DATA, appData);
    }

    static List<Integer> ids(TableActivity t) {
        // Post ids in adapter order, for comparing whole result lists.
        return IntStream.range(0, t.listAdapter.getCount()).mapToObj(i -> t.listAdapter.getItemAt(i).postId)
                .collect(Collectors.toList());
    }

    @Test
    public void titleSearchListsOnlyMatchingPosts() {
        // The title query matches one park post, 57, and a null pageUrl means there is no further
        // page.
        TableActivity t = TableActivityTest.open(search(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "자전거"), 1);
        assertEquals(57, t.listAdapter.getItemAt(0).postId);
        assertNull(t.pageUrl);
    }

    @Test
    public void authorIdSuggestionListsOnlyThatMembersPosts() {
        // The suggestion query has the typed text "testuser" in its path and a limit of 50, and
        // must return 6 suggestion rows.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(
                "content://net.misator.app.clian.table_search/search_suggest_query/testuser?limit=50"), null, null, null, null);
        assertEquals(6, c.getCount());
        c.moveToPosition(3);
        // Row 3's intent data, "3testuser", is passed on unchanged as the data of a VIEW intent.
        String data = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
        assertEquals("3testuser", data);

        List<Integer> expected;
        // Expected results are testuser's park posts, newest id first, from the comparator b - a.
        synchronized (server.forum()) {
            expected = server.forum().posts.stream().filter(p -> p.table.equals("park") && p.author.equals("testuser"))
                    .map(p -> p.id).sorted((a, b) -> b - a).collect(Collectors.toList());
        }
        // The VIEW search must list all 15 of them in that order, on a single page.
        TableActivity t = TableActivityTest.open(search(Intent.ACTION_VIEW).setData(Uri.parse(data)), 15);
        assertEquals(expected, ids(t));
        assertNull(t.pageUrl);
    }
}
