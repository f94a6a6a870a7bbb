package net.misator.app.clian.widget;

import android.view.MotionEvent;
import android.view.View;

class DismissTouchListener implements android.view.View.OnTouchListener {

    final BasePopup outer;

    DismissTouchListener(BasePopup basePopup) {
        outer = basePopup;
    }

    public boolean onTouch(View view, MotionEvent motionevent) {
        // 4 is MotionEvent.ACTION_OUTSIDE. Consuming it closes the popup on any touch outside.
        if(motionevent.getAction() == 4)
        {
            outer.popup.dismiss();
            return true;
        } else {
            return false;
        }
    }
}
