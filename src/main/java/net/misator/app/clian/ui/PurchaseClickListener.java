/*
 * OK handler of the donation confirmation dialog. It launches the billing purchase flow for the
 * spinner's selected SKU with request code 10001 and PurchaseCallback as the listener.
 */
package net.misator.app.clian.ui;

import android.content.DialogInterface;

class PurchaseClickListener implements android.content.DialogInterface.OnClickListener {

	final DonateActivity activity;
	final String payload;

	PurchaseClickListener(final DonateActivity activity, final String payload) {
		super();
		this.activity = activity;
		this.payload = payload;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {

		final String payload = this.payload;

		// The flow's activity result returns through DonateActivity.onActivityResult, which hands
		// it to the helper first.
		this.activity.billingHelper.launchPurchaseFlow(this.activity, this.activity.selectedSku,
			10001, this.activity.purchaseCallback, payload);
	}
}
