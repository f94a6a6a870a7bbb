/*
 * A pull-to-refresh gesture reloads the message box's first page, the referer URL, as tag 0.
 */
package net.misator.app.clian.ui.message;

import android.support.v4.widget.SwipeRefreshLayout;

class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	final MessageActivity activity;

	RefreshListener(MessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		activity.loadUrl(0, activity.referer);
	}
}
