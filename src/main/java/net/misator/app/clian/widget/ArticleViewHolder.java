/*
 * Caches one article row's child views so that rebinding a recycled row skips the view lookups.
 */
package net.misator.app.clian.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ArticleViewHolder {
	View background;
	View colorBar;
	TextView titleView;
	TextView dateView;
	TextView nickView;
	TextView replyView;
	ImageView nickImage;
}
