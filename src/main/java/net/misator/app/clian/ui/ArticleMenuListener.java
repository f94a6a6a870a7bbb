/*
 * Passes each clicked popup item to the activity's handleArticleMenuItem. The listener holds the
 * activity for as long as the popup keeps the listener.
 */
package net.misator.app.clian.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Sends clicks on the article's user popup items to the activity.
 */
class ArticleMenuListener implements PopupMenu.OnMenuItemClickListener {
        final ArticleActivity activity;

        ArticleMenuListener(ArticleActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The result reports whether the click was handled.
            return activity.handleArticleMenuItem(item);
        }
    }
