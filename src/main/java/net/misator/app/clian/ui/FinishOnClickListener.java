/*
 * Dialog button handler that finishes DonateActivity, so any alert that showAlert builds with it
 * closes the whole donation screen.
 */
package net.misator.app.clian.ui;

import android.content.DialogInterface;

class FinishOnClickListener implements android.content.DialogInterface.OnClickListener {

	final DonateActivity activity;

	FinishOnClickListener(final DonateActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {

		this.activity.finish();
	}
}
