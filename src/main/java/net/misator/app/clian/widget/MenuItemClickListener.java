/*
 * Click handler for a menu row that passes the row's tagged MenuItem to the host activity and then
 * dismisses the popup.
 */
package net.misator.app.clian.widget;

import android.view.MenuItem;
import android.view.View;

class MenuItemClickListener implements android.view.View.OnClickListener {
    final MenuPopup outer;

    MenuItemClickListener(MenuPopup menupopup) {
        outer = menupopup;
    }

    public void onClick(View view) {
        outer.host.onOptionsItemSelected((MenuItem)view.getTag());
        outer.dismiss();
    }
}
