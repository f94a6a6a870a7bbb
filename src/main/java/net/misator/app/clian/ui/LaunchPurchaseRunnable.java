/*
 * Posted by DonateActivity.onRequestResult to consume the server-confirmed purchase on the UI
 * thread. ConsumeCallback reports the outcome.
 */
package net.misator.app.clian.ui;

import net.misator.billing.util.Purchase;

class LaunchPurchaseRunnable implements Runnable {

	final DonateActivity activity;
	final Purchase purchase;

	LaunchPurchaseRunnable(final DonateActivity activity, final Purchase purchase) {
		super();
		this.activity = activity;
		this.purchase = purchase;
	}

	@Override
	public void run() {

		this.activity.billingHelper.consumeAsync(this.purchase, this.activity.consumeCallback);
	}
}
