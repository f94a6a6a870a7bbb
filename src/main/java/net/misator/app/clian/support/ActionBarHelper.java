/*
 * Builds a hand-made action bar inside the activity's actionbar_compat container and keeps the
 * menu-item states that were asked for. applyTitle clears the container and adds either a logo
 * button or a clickable title text. It then adds a hidden small progress bar, which setRefreshing
 * finds by id and shows or hides. setMenuItemVisible and setMenuItemEnabled only record requests
 * in menuStates, and updateMenu applies them to whatever menu it is handed. create() returns
 * SupportActionBarHelper, which overrides the title, refresh, home and options-menu methods.
 * updateMenu, goBack and goToMain run from this class.
 */
package net.misator.app.clian.support;

import android.content.Intent;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.R;
import net.misator.app.clian.ui.BaseActivity;
import net.misator.app.clian.ui.MainActivity;

public class ActionBarHelper {
	// menu item id -> 0 hidden, 1 visible, 2 disabled, 3 enabled
	private final SparseArray<Byte> menuStates = new SparseArray<Byte>();

	protected BaseActivity activity;

	protected ActionBarHelper(BaseActivity activity) {
		this.activity = activity;
	}

	public static ActionBarHelper create(BaseActivity activity) {
		// The subclass is always used, so calls to setTitle or applyTitle reach the overriding
		// applyTitle.
		return new SupportActionBarHelper(activity);
	}

	public void setTitle(String title) {
		// No fore colour and no subtitle; the call dispatches virtually, so a subclass's
		// applyTitle runs instead.
		applyTitle(false, title, null);
	}

	@SuppressWarnings("deprecation")
	public void applyTitle(boolean setForeColor, String title, String subtitle) {
		Resources r = activity.getResources();
		ViewGroup backgroundView = getActionBarContainer();
		// A layout without the actionbar_compat container is left untouched.
		if (backgroundView != null) {
			// Prepare containers
			LinearLayout.LayoutParams fillerParams = new LinearLayout.LayoutParams(
					0, ViewGroup.LayoutParams.MATCH_PARENT);
			fillerParams.weight = 1.0F;
			View.OnClickListener listener = new ActionBarClickListener(this);

			// Clearing first keeps repeated calls from stacking views; it also drops the old
			// progress bar, which is added again at the end.
			backgroundView.removeAllViews();

			// A null title, or one that is an article image path under "/cs2/data/", gets the logo
			// button; any other title becomes text.
			if ((title == null) || (title.startsWith("/cs2/data/"))) {
				ImageButton logoImg = new ImageButton(activity, null,
						R.attr.actionbarCompatLogoStyle);
				logoImg.setOnClickListener(listener);
				backgroundView.addView(logoImg);

				if ((title != null) && (title.startsWith("/cs2/data/"))) {
					int nick_width = r
							.getDimensionPixelSize(R.dimen.article_nick_width);
					int nick_height = r
							.getDimensionPixelSize(R.dimen.article_nick_height);
					int margin_left = r
							.getDimensionPixelSize(R.dimen.article_nick_leftMargin);

					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							nick_width, nick_height);
					param.gravity = Gravity.CENTER_VERTICAL;
					param.leftMargin = margin_left;
					logoImg.setLayoutParams(param);
					logoImg.setScaleType(ImageView.ScaleType.FIT_START);

					// The path is fetched as root_url plus the title through the application's
					// shared ImageLoader, into the button sized from the dimens.
					ImageLoader loader = ((AingApplication)activity.getApplication()).getCache();
					loader.displayImage(activity.getResources().getString(R.string.root_url)+title, logoImg);
				}

				// The weight-1 filler takes the spare width, which pushes the progress bar to the
				// far end.
				View filler1 = new View(activity);
				filler1.setLayoutParams(fillerParams);
				backgroundView.addView(filler1);
			} else {
				TextView actionbar_textview = new TextView(activity, null,
						R.attr.actionbarCompatTextStyle);
				// The text carries the filler's weight itself, so it fills the spare width; the
				// subtitle argument is not used by this method.
				actionbar_textview.setLayoutParams(fillerParams);
				actionbar_textview.setText(title);
				actionbar_textview.setOnClickListener(listener);
				backgroundView.addView(actionbar_textview);

				if (setForeColor) {
					// Theme 0 picks the light colour; every other value picks the dark one.
					if (activity.getUserPrefs().theme == 0) { // light
						actionbar_textview.setTextColor(activity.getResources()
								.getColor(R.color.actionbar_stext_light));
					} else { // dark
						actionbar_textview.setTextColor(activity.getResources()
								.getColor(R.color.actionbar_stext_dark));
					}
				}

			}

			int bar_height = r
					.getDimensionPixelSize(R.dimen.actionbar_compat_height);
			// The spinner is a third of the bar height square, with margins that centre it in a
			// bar-height box. Example: 48 px gives a 16x16 spinner with left 16, top 16 and right
			// 48 - 32 = 16.
			int padding = bar_height / 3;
			ProgressBar main_indeterminate = new ProgressBar(activity, null,
					android.R.attr.progressBarStyleSmall);
			LinearLayout.LayoutParams progress_params = new LinearLayout.LayoutParams(
					padding, padding);
			progress_params.setMargins(padding, padding, bar_height - padding * 2,
					0);
			main_indeterminate.setLayoutParams(progress_params);
			// It starts hidden; setRefreshing later looks it up by this id.
			main_indeterminate.setVisibility(View.GONE);
			main_indeterminate.setId(R.id.actionbar_compat_refresh);
			backgroundView.addView(main_indeterminate);
		}
	}

	public void setRefreshing(boolean refreshing) {
		View progress = activity.findViewById(R.id.actionbar_compat_refresh);
		// The view is missing until applyTitle has built the bar, and then the call does nothing.
		if (progress != null) {
			progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		}
	}

	@SuppressWarnings("static-method")
	public void setHomeAsUpEnabled(boolean enable) {
		// Nothing to do
	}

	@SuppressWarnings("static-method")
	public void setSubtitle(CharSequence subtitle) {
		// Nothing to do
	}

	@SuppressWarnings("static-method")
	public void setTitleSelectable(boolean selectable) {
		// Nothing to do
	}

	public void updateMenu(Menu menu) {
		// The activity's canCreateMenu runs first; the stored states below are then applied on
		// top.
		activity.canCreateMenu(menu);

		// Ids that this menu lacks are skipped, but their entries stay in menuStates for later
		// menus.
		for (int i = menuStates.size() - 1; i >= 0; i--) {
			int key = menuStates.keyAt(i);
			MenuItem item = menu.findItem(key);
			if (item != null) {
				byte value = menuStates.get(key);
				// Values 0 and 1 set visibility and 2 and 3 set enabled. Example: 3 gives
				// setEnabled(true), 0 gives setVisible(false).
				if (value < 2) {
					item.setVisible(value != 0);
				} else {
					item.setEnabled(value != 2);
				}
			}
		}
	}

	public void goBack() {
		// On MainActivity there is nowhere to go back to, so nothing happens.
		if (!(activity instanceof MainActivity)) {
			activity.onBackPressed();
		}
	}

	public ViewGroup getActionBarContainer() {
		return (ViewGroup) activity.findViewById(R.id.actionbar_compat);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@SuppressWarnings("static-method")
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	public void goToMain() {
		// From any other activity, this starts MainActivity with FLAG_ACTIVITY_NEW_TASK and
		// finishes the current one.
		if (!(activity instanceof MainActivity)) {
			Intent intent = new Intent(activity, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			activity.finish();
		}

	}

	public void setMenuItemVisible(int id, boolean visible) {
		// Each id holds one state, so this replaces any earlier visible or enabled request for the
		// same id.
		menuStates.put(id, (byte) (visible ? 1 : 0));
	}

	public void setMenuItemEnabled(int id, boolean enabled) {
		menuStates.put(id, (byte) (enabled ? 3 : 2));
	}
}
