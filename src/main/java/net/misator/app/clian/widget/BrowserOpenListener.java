/*
 * Dialog button handler that opens the article view's stored download URL in an external app.
 * Attachment download links are first rewritten to the post page URL, keeping their query.
 * downloadUrl must be non-null; the web view client sets it just before showing the dialog.
 */
package net.misator.app.clian.widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class BrowserOpenListener implements DialogInterface.OnClickListener {
    BrowserOpenListener (ArticleWebViewClient webViewClient) {
        this.outer = webViewClient;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String url = outer.articleView.downloadUrl;

        if (outer.articleView.downloadUrl.startsWith("http://clien.net/cs2/bbs/download.php?")) {
            url = "http://clien.net/cs2/bbs/board.php?" + outer.articleView.downloadUrl.substring(outer.articleView.downloadUrl.indexOf("?") + 1);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        outer.articleView.getContext().startActivity(intent);
    }

    final ArticleWebViewClient outer;
}
