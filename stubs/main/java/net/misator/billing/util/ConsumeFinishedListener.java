// Stand-in for the app-store billing service's listener (used by DonateActivity's
// ConsumeCallback). Told the outcome of consuming a purchase.
package net.misator.billing.util;

public interface ConsumeFinishedListener {
	void onConsumeFinished(Purchase purchase, BillingResult result);
}
