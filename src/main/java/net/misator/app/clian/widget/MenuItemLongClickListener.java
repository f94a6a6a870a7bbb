package net.misator.app.clian.widget;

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
        boolean flag = outer.host.handleMenuItem((MenuItem)view.getTag());
        // Haptic feedback and dismissal happen only when the host handled the long click.
        if(flag)
        {
            // 0 is HapticFeedbackConstants.LONG_PRESS.
            anchorView.performHapticFeedback(0);
            outer.dismiss();
        }
        return flag;
    }
}
