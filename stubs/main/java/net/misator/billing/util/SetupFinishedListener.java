// Stand-in for the app-store billing service's listener (used by DonateActivity's
// InventoryReadyListener). Told once setup has finished.
package net.misator.billing.util;

public interface SetupFinishedListener {
	void onSetupFinished(BillingResult result);
}
