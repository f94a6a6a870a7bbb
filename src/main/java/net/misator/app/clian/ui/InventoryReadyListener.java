/*
 * Runs when billing setup ends. A failure shows a closing alert. On success every product label is
 * collected as a SKU id, and an async inventory query is started that reports to the activity's
 * InventoryCallback.
 */
package net.misator.app.clian.ui;

import java.util.ArrayList;
import java.util.List;

import net.misator.app.clian.spinner.SpinnerItem;
import net.misator.billing.util.BillingResult;
import net.misator.billing.util.SetupFinishedListener;

class InventoryReadyListener implements SetupFinishedListener {

	final DonateActivity activity;

	InventoryReadyListener(final DonateActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onSetupFinished(final BillingResult result) {

		if (!result.isSuccess()) {
			this.activity.showAlert("죄송합니다 >_<",
				"플레이 스토어에서 앱 구매 가능 여부를 확인하신 후 다시 시도해주세요.");
		} else {
			// Setup can finish after onDestroy has nulled the helper; the query is then skipped.
			if (this.activity.billingHelper != null) {
				final List<String> skus = new ArrayList<String>();
				for (final SpinnerItem item : DonateActivity.products) {
					skus.add(item.label);
				}
				this.activity.billingHelper.queryInventoryAsync(true, skus, this.activity.inventoryCallback);
			}
		}
	}
}
