/*
 * Shows a board's list of hit articles, parsed from JSON, and feeds the parsed items to the list
 * 50 at a time as the user scrolls. onNewIntent reads the board name and runs HitLoader, which
 * relies on prepareFromIntent to validate the board, set titles, the parser and the adapter, and
 * decide whether the cached JSON is still fresh. When a request with tag 0 starts, the list is
 * rebuilt from the parser. The raw response is then either answered with an end-of-service or
 * status dialog or written to hit_<board>.json in the cache directory. loadedCount and pageUrl are
 * shared between resetList and appendNextPage to track how much of the parsed list is shown.
 */
package net.misator.app.clian.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import net.misator.app.clian.R;
import net.misator.app.clian.network.HttpDownloadTask;
import net.misator.app.clian.network.JsonListParser;
import net.misator.app.clian.provider.BoardInfo;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.support.SearchParams;
import net.misator.app.clian.widget.ArticleAdapter;
import net.misator.app.clian.widget.FooterView;

public class HitActivity extends BoardActivity {
    /**
     * Always null: passed to the footer so its hints carry no search filter.
     */
    private final SearchParams noFilter = null;

    private ListView listView;
    ArticleAdapter listAdapter;
    FooterView listLoader;

    private MenuItem refreshItem = null;

    /**
     * Number of parsed items already handed to the adapter; it is also the start index of the next
     * slice.
     */
    private int loadedCount = 0;
    boolean cacheFresh;

    /**
     * Compares the file's canonical parent with the canonical cache directory. A board name
     * containing path segments such as "../" therefore fails the check instead of placing the file
     * elsewhere. An IOException counts as outside.
     */
    private boolean isInCacheDir(File file) {
        try {
            return getCacheDir().getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns false, leaving the screen unprepared, when there is no board name or the cache path
     * for it would fall outside the cache directory.
     */
    boolean prepareFromIntent(Intent intent) {
        if (boardTable == null) {
            return false;
        }
        if (!isInCacheDir(new File(getCacheDir(), "hit_" + boardTable + ".json"))) {
            return false;
        }

        final BoardInfo board = getApp().getProvider().loadBoard(boardTable);
        optionsMenuHelper.setTitle(board.title);
        optionsMenuHelper.setSubtitle(getString(R.string.act_hit));
        pageParser = new JsonListParser(AppUtils.getColorFromArray(this, board.group));

        listAdapter = new ArticleAdapter(this, getRequestManager().getImageLoader());
        cacheFresh = false;

        // the cached list is used for 30 minutes
        final File cacheFile = new File(getCacheDir(), "hit_" + boardTable + ".json");
        if (cacheFile.canRead()) {
            // lastModified is in milliseconds, so it is turned into seconds before adding 1800.
            // For example, a file written at second 1000 stays fresh until second 2800.
            final long expired = cacheFile.lastModified() / 1000 + 60 * 30;
            final long now = System.currentTimeMillis() / 1000;
            if (expired > now) {
                cacheFresh = true;
            }
        }

        return true;
    }

    final void setupListeners() {
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(new HitScrollListener(this));
        listView.setOnItemClickListener(new HitItemClickListener(this));
    }

    /**
     * Hides the refresh item, clears the adapter and shows the first page again from the parser's
     * items. The scroll returns to the top only when currentUrl equals referer.
     */
    final void resetList() {
        if (refreshItem != null) {
            refreshItem.setVisible(false);
        }

        listAdapter.resetItems();
        loadedCount = 0;
        appendNextPage();

        listAdapter.notifyDataSetChanged();
        listLoader.showHint(pageUrl, noFilter);
        if (currentUrl.equals(referer)) {
            listView.setSelectionAfterHeaderView();
        }
    }

    @Override
    public void onRequestFailed(int tag, int errorCode) {
        super.onRequestFailed(tag, errorCode);
        // The footer hint after a failure uses the parser's next page URL rather than the local
        // pageUrl marker.
        listLoader.showHint(pageParser.getNextPageUrl(), noFilter);
    }

    @Override
    protected void loadUrl(int tag, String url) {
        // A null URL is ignored, so the footer never shows a loading state for a request that is
        // not made.
        if (url != null) {
            listLoader.showLoading();
            super.loadUrl(tag, url);
        }
    }

    @Override
    public void onLoginStateChanged(boolean loggedIn) {
        super.onLoginStateChanged(loggedIn);
    }

    @Override
    public void onRequestStart(HttpDownloadTask worker) {
        // Only tag 0 is handled; the list is rebuilt from the parser before the response text is
        // inspected.
        switch (worker.getTag()) {
            case 0:
                // 일단 목록을 지웁니다.
                resetList();

                final JsonListParser parser = (JsonListParser) pageParser;
                if (parser.response.equals("SERVICE_END")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("죄송합니다.\n이 기능은 더이상 제공되지 않습니다.");
                    builder.setPositiveButton(android.R.string.ok, new ServiceEndListener(this));
                    builder.show();
                    break;
                }

                // A response containing this HTML tail is treated as a status page, and a WebView
                // showing the service status is offered instead of caching it.
                if (parser.response.contains("</html></body>")) {
                    WebView webView = new WebView(this);
                    webView.loadUrl("http://status.example/status?version=1");

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(webView);
                    builder.setPositiveButton(android.R.string.ok, new StatusNoticeListener(this));
                    builder.show();
                    break;
                }

                try {
                    final File cacheFile = new File(getCacheDir(), "hit_" + boardTable + ".json");
                    if (!isInCacheDir(cacheFile)) {
                        break;
                    }
                    final BufferedWriter writer = new BufferedWriter(new FileWriter(cacheFile));
                    try {
                        writer.write(parser.response);
                    } finally {
                        writer.close();
                    }
                    // The raw text is dropped only after a successful write; on IOException or a
                    // failed path check it is kept in the parser.
                    parser.response = null; // clear memory
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean canCreateMenu(Menu menu) {
        super.canCreateMenu(menu);
        setMenuItemVisible(menu, R.id.menu_write, false);
        setMenuItemVisible(menu, R.id.menu_search, false);
        refreshItem = menu.findItem(R.id.menu_refresh);
        // The refresh item is hidden whenever the list already has items; its reference is kept so
        // resetList can hide it later.
        if (refreshItem != null && listAdapter != null &&
                listAdapter.getCount() != 0) {
            setMenuItemVisible(menu, R.id.menu_refresh, false);
        }
        return true;
    }

    final static int PAGE_SIZE = 50;

    void appendNextPage() {
        final JsonListParser parser = (JsonListParser) pageParser;
        final int totalSize = parser.getItems().size();
        int pageSize = PAGE_SIZE;
        // Caps the slice at what remains. For example, with 120 items the calls add 50, 50, then
        // 20, and loadedCount ends at 120.
        if (totalSize - loadedCount < PAGE_SIZE) {
            pageSize = totalSize - loadedCount;
        }
        listAdapter.addItems(parser.getItems().subList(loadedCount, loadedCount + pageSize));
        loadedCount += pageSize;

        // A non-null pageUrl tells the footer that more items remain, and null marks the end. Both
        // come from this count check, not from the network.
        if (listAdapter.getCount() < totalSize) {
            pageUrl = "!?";
        } else {
            pageUrl = null;
        }

        listAdapter.notifyDataSetChanged();
        listLoader.showHint(pageUrl, noFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // Pull-to-refresh is turned off here; refreshing goes through the menu item instead.
        swipeRefreshLayout.setEnabled(false);

        listView = (ListView) findViewById(R.id.list_articles);
        listLoader = new FooterView(this);
        listLoader.attachTo(listView);

        getApp().setLocation("HitActivity");
        // The launching intent takes the same path as later intents, so board setup happens in one
        // place.
        onNewIntent(getIntent());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == listView) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Only real rows get the scrap menu; a press on the footer, past the adapter's count,
            // returns without calling super so no menu is built.
            if (info.position < listAdapter.getCount()) {
                getMenuInflater().inflate(R.menu.ctx_scrap, menu);
            } else {
                return;    // skip
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_table, menu);
        getMenuInflater().inflate(R.menu.menu_common, menu);
        menu.findItem(R.id.menu_goto).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boardTable = intent.getStringExtra("bo_table");
        new HitLoader(this, intent).run();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Clears both the shown items and the parser, then reloads the referer with tag 0, so
            // onRequestStart rebuilds the list and rewrites the cache.
            case R.id.menu_refresh:
                listAdapter.resetItems();
                pageParser.clear();
                loadUrl(0, referer);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
