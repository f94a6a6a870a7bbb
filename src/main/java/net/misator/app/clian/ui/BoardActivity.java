/*
 * Base for board screens that load pages over HTTP and hand each body to a PostSource parser.
 * loadUrl makes the URL absolute, records it as currentUrl and sends a GET with an optional
 * Referer. On a successful parse, the parser's previous and next page URLs are stored for reload
 * and paging.
 */
package net.misator.app.clian.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import java.net.URI;
import java.net.URISyntaxException;

import net.misator.app.clian.R;
import net.misator.app.clian.network.HttpDownloadTask;
import net.misator.app.clian.network.PostSource;
import net.misator.app.clian.support.AppUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class BoardActivity extends RequestActivity {
    public String pageUrl;
    protected String prevPageUrl;
    protected String currentUrl;

    public String referer;
    protected String boardTable;

    protected PostSource pageParser;

    protected void loadUrl(int requestType, String url) {
        if (url == null)
            return;
        // A URL without an http or https scheme is treated as a path and prefixed with the base
        // URL from AppUtils.getUrlFromRes(this, 0).
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = AppUtils.getUrlFromRes(this, 0) + url;

        // Set before the URI is checked, so the goto menu opens the last attempted URL even if
        // that URL failed to parse.
        currentUrl = url;
        URI targetUri;
        try {
            targetUri = new URI(url);
            HttpUriRequest request = new HttpGet(targetUri);
            if (referer != null)
                request.addHeader("Referer", referer);
            executeRequest(requestType, request);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // An unparsable URL reports failure with error code 0 and sends no request.
            onRequestFailed(requestType, 0);
        }
    }

    // returns 0 on success, 2 when the body could not be read or parsed
    @Override
    public int onRequestResult(HttpDownloadTask request) {
        int result = 0;
        String body = null;

        try {
            body = request.readBody();
        } catch (Exception e) {
            result = 2;
        }

        if (result != 2) {
            // A fetchPage result other than 0 counts as a parse failure. prevPageUrl and pageUrl
            // change only on success.
            if (pageParser.fetchPage(this, body) == 0) {
                prevPageUrl = pageParser.getPrevPageUrl();
                pageUrl = pageParser.getNextPageUrl();
            } else
                result = 2;
        }

        return result;
    }

    public void reload() {
        // Does nothing while the request manager's state is 1. Otherwise it fetches pageUrl as
        // request type 0; a null pageUrl makes loadUrl return without sending anything.
        if (getRequestManager().getState() != 1)
            loadUrl(0, pageUrl);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.menu_search:
            onSearchRequested();
            break;
        case R.id.menu_goto:
            // Opens the current page in another app; if no app can be started, the error is only
            // logged.
            final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
            try {
                startActivity(viewIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public boolean onSearchRequested() {
        Bundle appData = new Bundle();
        // The board table travels in the search app data under "bo_table", so the search activity
        // receives the board the search started from.
        appData.putString("bo_table", boardTable);
        startSearch(null, false, appData, false);
        return true;
    }
}
