package net.misator.app.clian.ui;

import android.content.DialogInterface;

/**
 * Closes the hit list after the status page shown when the list could not be loaded.
 */
class StatusNoticeListener implements DialogInterface.OnClickListener {

	final HitActivity activity;

	StatusNoticeListener(final HitActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		activity.finish();
	}
}
