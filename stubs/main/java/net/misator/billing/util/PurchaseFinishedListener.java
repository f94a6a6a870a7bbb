// Stand-in for the app-store billing service's listener (used by DonateActivity's
// PurchaseCallback). Told the outcome of a purchase flow.
package net.misator.billing.util;

public interface PurchaseFinishedListener {
	void onPurchaseFinished(BillingResult result, Purchase info);
}
