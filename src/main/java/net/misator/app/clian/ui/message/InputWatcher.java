/*
 * TextWatcher that ignores the before and during callbacks and, once each edit is applied, asks
 * the compose activity to recompute its send button, so the button follows the fields' final text.
 */
package net.misator.app.clian.ui.message;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-checks the send button after every edit of the recipient, subject or body field.
 */
class InputWatcher implements TextWatcher {
	final MessageComposeActivity activity;

	InputWatcher(MessageComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		activity.updateSendButton();
	}
}
