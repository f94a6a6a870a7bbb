/*
 * Caches one scrap row's child views so that rebinding a recycled row skips the view lookups.
 */
package net.misator.app.clian.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ScrapViewHolder {
	View colorBar;
	TextView nickView;
	TextView dateView;
	TextView titleView;
	TextView tableView;
	TextView memoView;
	ImageView nickImage;
}
