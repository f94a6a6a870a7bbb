/*
 * Fullscreen-capable chrome client that also mirrors page load progress into an optional progress
 * bar. The bar is hidden once progress reaches 100.
 */
package net.misator.app.clian.widget;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

class ProgressChromeClient extends FullscreenChromeClient {
    ProgressChromeClient (ArticleView articleView, View root, ViewGroup overlay, ProgressBar progressBar) {
        super(root, overlay);
        this.articleView = articleView;
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (progressBar != null) {
            progressBar.setProgress(newProgress);

            if (newProgress == 100) {
                // This line runs only at 100, so it always hides the bar; nothing here makes it
                // visible again.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        }
    }

    final ArticleView articleView;
    final ProgressBar progressBar;
}
