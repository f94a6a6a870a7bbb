package net.misator.app.clian.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import net.misator.app.clian.ui.RequestActivity;

class ArticleWebViewClient extends WebViewClient {
    ArticleWebViewClient (ArticleView articleView) {
        this.articleView = articleView;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("file:///") == false) {
            boolean mayDownload = false;

            if (url.startsWith("//")) {
                // Scheme-relative links get an http prefix so the prefix checks and Uri parsing
                // see a full URL.
                url = "http:" + url;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (url.startsWith("http://clien.net/cs2/bbs/download.php?")) {
                    RequestActivity activity = (RequestActivity) articleView.activity;
                    // Without a login, a toast is shown and the link is consumed without any
                    // dialog.
                    if (activity.getApp().getRepository().isLoggedIn() == false) {
                        Toast.makeText(articleView.activity, "로그인해주세요!", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    mayDownload = true;
                } else if (url.startsWith("http://clien.net/cs2/data/file/") || url.startsWith("http://cache.clien.net/cs2/data/file/") || url.matches("(?i).*\\.(gif|jpg|jpeg|png|webp)$")) {
                    mayDownload = true;
                }

                if (mayDownload) {
                    // DownloadPermissionListener and BrowserOpenListener read this field when one
                    // of their buttons is tapped.
                    articleView.downloadUrl = url;

                    new AlertDialog.Builder(articleView.getContext())
                        .setMessage("다운로드할까요?")
                        .setPositiveButton(android.R.string.yes, new DownloadPermissionListener(this))
                        .setNeutralButton("브라우저로 열기", new BrowserOpenListener(this))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                    return true;
                }
            }

            // open attachment links as the post page in the browser
            if (url.startsWith("http://clien.net/cs2/bbs/download.php?")) {
                // The query is kept and only the path is swapped. For example,
                // download.php?bo_table=a&wr_id=1 becomes board.php?bo_table=a&wr_id=1.
                url = "http://clien.net/cs2/bbs/board.php?" + url.substring(url.indexOf("?") + 1);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            articleView.getContext().startActivity(intent);
            return true;
        }
        return true;
    }

    final ArticleView articleView;
}
