package net.misator.app.clian.ui;

import android.widget.AbsListView;

/**
 * Shows the next local page of the hit list once the last row is visible.
 */
class HitScrollListener implements AbsListView.OnScrollListener {
	final HitActivity activity;

	HitScrollListener(HitActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {
		// pageUrl stays "!?" while parsed items remain to be shown, and is null once all are shown.
		if (firstVisibleItem >= totalItemCount - visibleItemCount
				&& totalItemCount != 0 && activity.pageUrl != null) {
			activity.appendNextPage();
		}
	}
}
