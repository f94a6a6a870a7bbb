/*
 * Handles the inventory query started after billing setup. On failure it shows an alert whose OK
 * button finishes the screen. On success it copies each product's SkuDetails into its SpinnerItem,
 * passes any purchase already owned to PurchaseCallback, then fills the spinner and enables the
 * donate button.
 */
package net.misator.app.clian.ui;

import android.app.AlertDialog;
import android.widget.Spinner;

import net.misator.app.clian.R;
import net.misator.app.clian.spinner.BoardSpinnerAdapter;
import net.misator.app.clian.spinner.SpinnerItem;
import net.misator.billing.util.BillingResult;
import net.misator.billing.util.Inventory;
import net.misator.billing.util.Purchase;
import net.misator.billing.util.QueryInventoryFinishedListener;

class InventoryCallback implements QueryInventoryFinishedListener {

	final DonateActivity activity;

	InventoryCallback(final DonateActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onQueryInventoryFinished(final BillingResult result, final Inventory inventory) {

		// Skipped once onDestroy has disposed the helper.
		if (this.activity.billingHelper != null) {

			if (result.isFailure()) {

				new AlertDialog.Builder(this.activity).setTitle("후원이 불가능합니다 >_<")
					.setMessage(
						"부족한 클리앤을 이쁘게 봐주셔서 감사합니다.\n"
							+ "플레이스토어에 연결이 되지 않아 후원을 하실 수 없는 상태입니다. "
							+ "나중에 다시 시도해주세요.")//
					.setPositiveButton(android.R.string.ok, new RetryDismissListener(this))
					.show();
			} else {
				for (final SpinnerItem item : DonateActivity.products) {
					item.board = inventory.getSkuDetails(item.label);
					final Purchase purchase = inventory.getPurchase(item.label);
					// An owned purchase is fed into the normal purchase callback with a result of
					// code 0. It then takes the same server-report and consume path as a new
					// purchase.
					if (purchase != null) {
						this.activity.purchaseCallback.onPurchaseFinished(new BillingResult(0, null), purchase);
					}
				}

				// The adapter is built only after every board is filled, because onItemSelected
				// reads board from these same items.
				this.activity.productAdapter = new BoardSpinnerAdapter(this.activity,
					DonateActivity.products);

				this.activity.spinner = (Spinner) this.activity
					.findViewById(R.id.spinner_choices);
				this.activity.spinner.setAdapter(this.activity.productAdapter);
				this.activity.spinner.setOnItemSelectedListener(this.activity);
				this.activity.donateButton.setEnabled(true);
			}
		}
	}
}
