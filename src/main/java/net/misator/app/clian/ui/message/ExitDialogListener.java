/*
 * Leaves the compose screen through exitScreen when the user confirms discarding the typed
 * message.
 */
package net.misator.app.clian.ui.message;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {

	final MessageComposeActivity activity;

	ExitDialogListener(MessageComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.exitScreen();
	}
}
