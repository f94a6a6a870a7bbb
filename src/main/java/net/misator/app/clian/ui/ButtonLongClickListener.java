/*
 * Long-click handler that passes its menu item to the article screen's handleMenuItem and returns
 * that result as whether the long press was consumed.
 */
package net.misator.app.clian.ui;

import android.view.MenuItem;
import android.view.View;

class ButtonLongClickListener implements View.OnLongClickListener {
        final ArticleActivity activity;
        final MenuItem item;

        ButtonLongClickListener(ArticleActivity activity, MenuItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public boolean onLongClick(View v) {
            return activity.handleMenuItem(item);
        }
    }
