/*
 * Drives the support-library ActionBar instead of the hand-made container. applyTitle inflates one
 * custom title view, holding the text, the article image and the subtitle, and then sets the
 * display options. A null title puts a logo button in place of that view. Refresh is shown by
 * swapping the refresh menu item's action view for a spinner. The requested state is remembered so
 * that onCreateOptionsMenu can apply it again to a new menu. The home button acts only while
 * home-as-up is shown.
 */
package net.misator.app.clian.support;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.R;
import net.misator.app.clian.ui.BaseActivity;

public class SupportActionBarHelper extends ActionBarHelper {
	/**
	 * The last requested refresh state, kept so it can be applied once a menu exists.
	 */
	private boolean refreshing;
	private View loadingView = null;
	private View titleView;// custom title view
	/**
	 * Null until onCreateOptionsMenu runs; until then setRefreshing only records the flag.
	 */
	private Menu menu;

	protected SupportActionBarHelper(BaseActivity activity) {
		super(activity);
	}

	private final ActionBar getSupportActionBar() {
		return activity.getSupportActionBar();
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
		// Until applyTitle inflates the custom title view, the subtitle goes to the native bar.
		// applyTitle calls this after inflating, so its subtitle always goes to the custom view.
		if (titleView == null) {
			getSupportActionBar().setSubtitle(subtitle);
		} else {
			TextView subtitleView = (TextView) titleView
					.findViewById(R.id.action_bar_subtitle);
			// A null subtitle hides the view but leaves its old text in place.
			subtitleView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
			if (subtitle != null) {
				subtitleView.setText(subtitle);
				subtitleView.setSelected(true);
			}
		}
	}

	@Override
	public void setTitleSelectable(boolean selectable) {
		// A marquee title scrolls only while it is selected; set it after setTitle.
		if (titleView != null) {
			titleView.findViewById(R.id.action_bar_title).setSelected(selectable);
		}
	}

	@Override
	public void applyTitle(boolean setForeColor, String title, String subtitle) {
		final ActionBar actionBar = getSupportActionBar();
		// In the null-title case, the setDisplayOptions mask at the end clears SHOW_HOME again.
		actionBar.setDisplayShowHomeEnabled(true);

		// The title view is inflated once and reused on later calls, set again where the logo
		// replaced it.
		if (titleView == null) {
			titleView = activity.getLayoutInflater().inflate(
					R.layout.actionbar_title, null);
		}
		// After the logo branch has replaced the custom view, this check puts the title view back.
		if (actionBar.getCustomView() != titleView) {
			actionBar.setCustomView(titleView);
		}
		setSubtitle(subtitle);

		// togglePending: options to set, toggleOptions: mask of options to change
		final int toggleOptions;
		final int togglePending;
		if (title != null) {
			final TextView titleText = (TextView) titleView
					.findViewById(R.id.action_bar_title);
			final ImageView titleIconView = (ImageView) titleView
					.findViewById(R.id.action_bar_title_img);
			boolean isArticleIcon = title.startsWith("/cs2/data/");
			if (!isArticleIcon) {
				titleText.setText(title);
				titleIconView.setImageDrawable(null);
			} else {
				int nick_width = activity.getResources()
						.getDimensionPixelSize(R.dimen.article_nick_width);
				// Both sides shrink by 14 px from the dimens. Example: a width of 60 becomes 46.
				nick_width -= 14;
				int nick_height = activity.getResources()
						.getDimensionPixelSize(R.dimen.article_nick_height);
				nick_height -= 14;
				titleIconView.getLayoutParams().width = nick_width;
				titleIconView.getLayoutParams().height = nick_height;
				titleIconView.setScaleType(ImageView.ScaleType.FIT_START);

				ImageLoader loader = ((AingApplication)activity.getApplication()).getCache();
				loader.displayImage(activity.getResources().getString(R.string.root_url)+title, titleIconView);
			}
			// Exactly one of the text and the image is shown.
			titleText.setVisibility(isArticleIcon ? View.GONE : View.VISIBLE);
			titleIconView
					.setVisibility(isArticleIcon ? View.VISIBLE : View.GONE);
			// setDisplayOptions(options, mask) changes only the masked bits. Here custom view and
			// home-as-up are turned on and the native title off; SHOW_HOME is outside the mask and
			// stays as set above.
			toggleOptions = ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP;
			togglePending = ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_HOME_AS_UP;
		} else {
			// titleView keeps its reference, so a later call with a title restores it as the
			// custom view.
			final ImageButton logoImg = new ImageButton(activity, null,
					R.attr.actionbarCompatLogoStyle);
			actionBar.setCustomView(logoImg);
			// Custom view on, native title and home icon off; HOME_AS_UP is outside the mask and
			// keeps its current value.
			toggleOptions = ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME;
			togglePending = ActionBar.DISPLAY_SHOW_CUSTOM;
		}
		actionBar.setDisplayOptions(togglePending, toggleOptions);
	}

	@Override
	public void setRefreshing(boolean visible) {
		if (menu != null) {
			MenuItem menuItem = menu.findItem(R.id.menu_refresh);
			if (menuItem != null) {
				if (visible) {
					if (loadingView == null) {
						loadingView = activity.getLayoutInflater().inflate(
								R.layout.actionbar_loading, null);
					}
					// The action view replaces the item's icon with the spinner; passing null
					// restores the plain item.
					MenuItemCompat.setActionView(menuItem, loadingView);
				} else {
					MenuItemCompat.setActionView(menuItem, (View) null);
				}
			}
		}
		// Recorded even with no menu, so that onCreateOptionsMenu can apply it later.
		refreshing = visible;
	}

	@Override
	public void setHomeAsUpEnabled(boolean enable) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// The base method's false is ignored; returning true lets the menu be shown.
		super.onCreateOptionsMenu(menu);
		// A new menu loses the action view, so the remembered state is applied again.
		setRefreshing(refreshing);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home tap does anything only while home-as-up is among the current display
			// options.
			if ((getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
				// Intents that carry an action lead to MainActivity; all others just go back.
				if (activity.getIntent().getAction() != null) {
					goToMain();
				} else {
					activity.onBackPressed();
				}
			}
			break;
		}
		// The base returns false, so the event is reported as not handled even after navigating.
		return super.onOptionsItemSelected(item);
	}
}
