/*
 * The client keeps at most one custom view with its callback. onShowCustomView adds the view full
 * size to the overlay and shows the overlay. onHideCustomView reverses both steps and tells the
 * page through the callback. closeCustomView lets a Back handler reuse that same hide path.
 */
package net.misator.app.clian.widget;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Chrome client that shows a page's full-screen view (an embedded video, say) on an overlay laid
 * over the window, and takes it down again on Back.
 */
class FullscreenChromeClient extends WebChromeClient {
    /** The window's decor view, which holds the overlay. */
    final View root;
    final ViewGroup overlay;

    /**
     * Non-null exactly while a full-screen view is on the overlay; it and customViewCallback are
     * always set and cleared together.
     */
    private View customView;
    private CustomViewCallback customViewCallback;

    FullscreenChromeClient(View root, ViewGroup overlay) {
        this.root = root;
        this.overlay = overlay;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one full-screen view at a time; a second one is refused at once.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        // MATCH_PARENT in both directions makes the view fill the overlay; the overlay is made
        // visible only after the view is in it.
        overlay.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        // A hide with nothing showing is ignored, so a repeated call changes nothing.
        if (customView == null)
            return;
        overlay.removeView(customView);
        overlay.setVisibility(View.GONE);
        // Both fields are cleared before the callback runs, so a callback that calls back into
        // onHideCustomView finds no view and returns at once.
        customView = null;
        CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        callback.onCustomViewHidden();
    }

    /**
     * Used on Back: closes a full-screen view if one is showing and returns true (Back is used
     * up); returns false when there is none.
     */
    boolean closeCustomView() {
        if (customView == null)
            return false;
        onHideCustomView();
        return true;
    }
}
