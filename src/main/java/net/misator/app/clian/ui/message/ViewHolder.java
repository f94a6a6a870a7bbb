/*
 * Holds one message row's child views so bindView can rebind without repeated lookups.
 */
package net.misator.app.clian.ui.message;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder
{
    public View colorView;
    public View colorViewAlt;
    public TextView dateView;
    public ImageView nickImage;
    public TextView nickView;
    public TextView textView;
}
