/*
 * Transparent placeholder that an ImageView shows while a BitmapLoadTask runs. It holds the task
 * only weakly, so the view can look up its pending load without keeping the task alive.
 */
package net.misator.app.clian.support;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.lang.ref.WeakReference;

class AsyncDrawable extends ColorDrawable {
    private final WeakReference taskRef;
    
    public AsyncDrawable(BitmapLoadTask task) {
        super(Color.TRANSPARENT);
        taskRef = new WeakReference(task);
    }
    
    public BitmapLoadTask getTask() {
        return (BitmapLoadTask) taskRef.get();
    }
}
