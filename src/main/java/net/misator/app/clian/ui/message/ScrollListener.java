/*
 * Calls the activity's reload when the last rows of a non-empty list come into view and a page URL
 * is set.
 */
package net.misator.app.clian.ui.message;

import android.widget.AbsListView;

class ScrollListener implements AbsListView.OnScrollListener {
	final MessageActivity activity;

	ScrollListener(MessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {

		// With 20 rows and 8 visible, this fires once the first visible row reaches 12.
		if (firstVisibleItem >= totalItemCount - visibleItemCount
				&& totalItemCount != 0 && activity.pageUrl != null) {
			activity.reload();
		}
	}
}
