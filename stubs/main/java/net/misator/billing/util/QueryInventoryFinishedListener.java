// Stand-in for the app-store billing service's listener (used by DonateActivity's
// InventoryCallback). Told the products and the owned purchases.
package net.misator.billing.util;

public interface QueryInventoryFinishedListener {
	void onQueryInventoryFinished(BillingResult result, Inventory inventory);
}
