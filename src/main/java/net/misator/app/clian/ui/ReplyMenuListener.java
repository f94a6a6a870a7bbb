/*
 * Popup menu click handler that passes each chosen item to the article screen's
 * handleReplyMenuItem and returns its result as whether the click was handled.
 */
package net.misator.app.clian.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

class ReplyMenuListener implements PopupMenu.OnMenuItemClickListener {
        final ArticleActivity activity;

        ReplyMenuListener(ArticleActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return activity.handleReplyMenuItem(item);
        }
    }
