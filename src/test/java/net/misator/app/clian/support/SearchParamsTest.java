/*
 * Checks SearchParams.fromIntent against the search intents a board receives. The board comes from
 * the APP_DATA bundle. A data URI starts with a mode digit that picks the search field, and the
 * rest is the search text. A typed QUERY extra replaces the data. buildQueryString URL-encodes the
 * text.
 */
package net.misator.app.clian.support;

import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import net.misator.app.clian.ForumTestCase;

import org.junit.Test;

/** The search intents TableActivity receives, turned into the board's sfl/stx query. */
public class SearchParamsTest extends ForumTestCase {
    /**
     * A search intent with only the board in APP_DATA; each test adds the query or data.
     */
    static Intent withBoard() {
        Bundle appData = new Bundle();
        appData.putString("bo_table", "news");
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.APP_DATA, appData);
    }

    @Test
    public void eachSuggestionModeGivesItsSearchField() {
        String[] fields = { "wr_subject", "wr_subject%7C%7Cwr_content", "wr_name,1", "mb_id,1", "wr_name,0", "mb_id,0" };
        // The mode is the leading digit of the data. For example, "2a b&c" gives sfl=wr_name,1 and
        // the text "a b&c".
        for (int mode = 0; mode < fields.length; mode++) {
            SearchParams p = SearchParams.fromIntent(withBoard().setData(Uri.parse(mode + "a b&c")));
            assertEquals("news", p.getBoardTable());
            assertEquals("a b&c", p.getSearchText());
            // The space is encoded as %20 and the ampersand as %26, so the text cannot break the
            // query.
            assertEquals("&sfl=" + fields[mode] + "&stx=a%20b%26c", p.buildQueryString());
        }
    }

    @Test
    public void typedQuerySearchesTitlesOtherIntentsAreNoSearch() {
        // The query wins over the data "3bob": the text is the query, and the field falls back to
        // titles, not to mode 3.
        SearchParams p = SearchParams.fromIntent(withBoard().putExtra(SearchManager.QUERY, "맥").setData(Uri.parse("3bob")));
        assertEquals("맥", p.getSearchText());
        assertEquals("&sfl=wr_subject&stx=" + Uri.encode("맥"), p.buildQueryString());
        // no search: no app data, or neither a query nor data
        assertNull(SearchParams.fromIntent(new Intent().putExtra("bo_table", "news").putExtra(SearchManager.QUERY, "x")));
        assertNull(SearchParams.fromIntent(withBoard()));
    }
}
