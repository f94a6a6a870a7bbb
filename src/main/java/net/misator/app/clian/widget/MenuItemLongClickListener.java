/*
 * Long-press handler for a menu row that offers the tagged MenuItem to the host's handleMenuItem.
 * Only if that returns true does it give haptic feedback and dismiss the popup, and the same
 * result marks the press as consumed or not.
 */
package net.misator.app.clian.widget;

import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;

class MenuItemLongClickListener implements android.view.View.OnLongClickListener {

    final View anchorView;

    final MenuPopup outer;

    MenuItemLongClickListener(MenuPopup menupopup, View view) {
        outer = menupopup;
        anchorView = view;
    }

    public boolean onLongClick(View view) {
        boolean handled = outer.host.handleMenuItem((MenuItem)view.getTag());
        if(handled)
        {
            anchorView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            outer.dismiss();
        }
        return handled;
    }
}
