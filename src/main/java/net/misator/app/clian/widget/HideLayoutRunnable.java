/*
 * Hides the given layout with View.GONE when run, so it stops taking up space in its parent.
 */
package net.misator.app.clian.widget;

import android.view.View;
import android.widget.LinearLayout;

class HideLayoutRunnable implements Runnable {
    HideLayoutRunnable (ArticleView articleView, LinearLayout layout) {
        this.articleView = articleView;
        this.layout = layout;
    }

    @Override
    public void run() {
        layout.setVisibility(View.GONE);
    }

    final LinearLayout layout;
    final ArticleView articleView;
}
