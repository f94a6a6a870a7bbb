/*
 * OK handler of the inventory-failure alert. It finishes the donation activity, reached through
 * the InventoryCallback, and repeats no query.
 */
package net.misator.app.clian.ui;

import android.content.DialogInterface;

class RetryDismissListener implements android.content.DialogInterface.OnClickListener {

	final InventoryCallback callback;

	RetryDismissListener(final InventoryCallback callback) {
		super();
		this.callback = callback;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {

		this.callback.activity.finish();
	}
}
