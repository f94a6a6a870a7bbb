// Stand-in for the app-store billing service (used by DonateActivity and its helpers). It talks to
// no service and no network: setup succeeds, the inventory lists the products asked for with no
// purchase owned, a purchase flow always ends unpaid, and consuming a purchase succeeds. Only a
// test's own call to setOwnedPurchaseForTest makes a purchase owned; the app never calls it.
package net.misator.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {
	/** Response code of a purchase flow that ended without payment. */
	static final int RESPONSE_UNPAID = 1;

	/** Purchases owned by the user, keyed by sku; filled only by tests. */
	private static final Map<String, Purchase> ownedPurchases = new HashMap<String, Purchase>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	public BillingHelper(Context context) {
	}

	/**
	 * For tests only: makes the given purchase owned, so the next inventory lists it; null
	 * forgets every owned purchase.
	 */
	public static void setOwnedPurchaseForTest(Purchase purchase) {
		synchronized (ownedPurchases) {
			if (purchase == null)
				ownedPurchases.clear();
			else
				ownedPurchases.put(purchase.sku, purchase);
		}
	}

	private void post(Runnable task) {
		if (!disposed)
			handler.post(task);
	}

	public void startSetup(final SetupFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onSetupFinished(new BillingResult(0, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				// e.g. "ann_do_4b" is priced 4,000원
				String digits = sku.replaceAll("[^0-9]", "");
				// A sku with no digits, such as "gold", is priced "1,000원"; prices come from the
				// sku string alone, never from a store listing.
				String price = (digits.length() == 0 ? "1" : digits) + ",000원";
				inventory.skuMap.put(sku, new SkuDetails(sku, sku, price, "후원 (" + sku + ")"));
			}
		}
		synchronized (ownedPurchases) {
			inventory.purchaseMap.putAll(ownedPurchases);
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."),
						inventory);
			}
		});
	}

	/** No payment can be made here: the listener is told the purchase failed, with no purchase. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			PurchaseFinishedListener listener, String extraData) {
		// Calls the listener at once, before returning, instead of posting it like the other
		// callbacks; the activity, sku, request code and extra data are ignored.
		listener.onPurchaseFinished(new BillingResult(RESPONSE_UNPAID, "unpaid"), null);
	}

	public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
		synchronized (ownedPurchases) {
			ownedPurchases.remove(purchase.sku);
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase,
						new BillingResult(0, "Successful consume of sku " + purchase.sku));
			}
		});
	}

	/** No purchase flow ever starts an activity here, so no result is ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
		handler.removeCallbacksAndMessages(null);
	}
}
