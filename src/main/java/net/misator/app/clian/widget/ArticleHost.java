/*
 * Bare WebView subclass that adds only a package-private constructor taking a context.
 */
package net.misator.app.clian.widget;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that shows an article body inside ArticleView.
 */
class ArticleHost extends WebView {
    ArticleHost(Context context) {
        super(context);
    }
}
