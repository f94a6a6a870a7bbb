package net.misator.app.clian.ui;

import android.content.DialogInterface;

/**
 * Closes the hit list after the "service ended" alert.
 */
class ServiceEndListener implements DialogInterface.OnClickListener {

	final HitActivity activity;

	ServiceEndListener(final HitActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		activity.finish();
	}
}
