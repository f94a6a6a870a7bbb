/*
 * Touch interceptor for a BasePopup that closes it when a touch lands outside its window; other
 * touches return false and reach the popup as usual.
 */
package net.misator.app.clian.widget;

import android.view.MotionEvent;
import android.view.View;

class DismissTouchListener implements android.view.View.OnTouchListener {

    final BasePopup outer;

    DismissTouchListener(BasePopup basePopup) {
        outer = basePopup;
    }

    public boolean onTouch(View view, MotionEvent event) {
        // Consuming ACTION_OUTSIDE closes the popup on any touch outside.
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
        {
            outer.popup.dismiss();
            return true;
        } else {
            return false;
        }
    }
}
