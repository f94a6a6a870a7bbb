/*
 * Base for popup windows that wrap one content view. Subclasses set that view with setContentView,
 * may adjust settings in onPrepare, and call prepareWindow before showing. The constructor
 * installs a touch interceptor that dismisses the popup on outside touches.
 */
package net.misator.app.clian.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {

    protected View contentView;

    protected Drawable background;

    protected Context mContext;

    protected PopupWindow popup;

    protected WindowManager windowManager;

    public BasePopup(Context context) {
        background = null;
        mContext = context;
        popup = new PopupWindow(context);
        popup.setTouchInterceptor(new DismissTouchListener(this));
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void dismiss() {
        popup.dismiss();
    }

    protected void onPrepare() {
    }

    protected void prepareWindow()
    {
        // Showing without content is an error, so this fails before any window setting changes.
        if(contentView == null)
            throw new IllegalStateException("setContentView was not called with a view to display.");
        // The subclass hook runs first, so the settings below override any it sets on the same
        // properties.
        onPrepare();
        if(background == null)
            popup.setBackgroundDrawable(new BitmapDrawable());
        else
            popup.setBackgroundDrawable(background);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setTouchable(true);
        popup.setFocusable(true);
        // Together with focusable, this lets touches outside the popup reach the interceptor as
        // ACTION_OUTSIDE.
        popup.setOutsideTouchable(true);
        popup.setContentView(contentView);
    }

    public void setContentView(View view)
    {
        contentView = view;
        popup.setContentView(view);
    }
}
