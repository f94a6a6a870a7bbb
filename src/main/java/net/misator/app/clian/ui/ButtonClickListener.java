/*
 * Click handler that forwards a button tap to the article screen as a selection of its menu item
 * in the options panel, so the button acts like that menu entry.
 */
package net.misator.app.clian.ui;

import android.view.MenuItem;
import android.view.View;
import android.view.Window;

class ButtonClickListener implements View.OnClickListener {
        final ArticleActivity activity;
        final MenuItem item;

        ButtonClickListener(ArticleActivity activity, MenuItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
    }
