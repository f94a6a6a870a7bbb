/*
 * Lets the user make an in-app donation. onCreate creates the BillingHelper and starts setup.
 * InventoryReadyListener then queries the SKUs in products, and InventoryCallback fills each
 * item's details, builds the spinner and enables the button. The button asks for confirmation
 * before PurchaseClickListener launches the purchase flow. PurchaseCallback posts a finished
 * purchase to a server through executeRequest, onRequestResult turns the reply into a Purchase and
 * consumes it on the UI thread, and ConsumeCallback reports the outcome. The callbacks share this
 * activity's fields, and each one checks billingHelper, which is null after onDestroy.
 */
package net.misator.app.clian.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import net.misator.app.clian.R;
import net.misator.app.clian.spinner.BoardSpinnerAdapter;
import net.misator.app.clian.spinner.SpinnerItem;
import net.misator.app.clian.network.HttpDownloadTask;
import net.misator.app.clian.support.LoginManager;
import net.misator.billing.util.BillingHelper;
import net.misator.billing.util.ConsumeFinishedListener;
import net.misator.billing.util.Purchase;
import net.misator.billing.util.PurchaseFinishedListener;
import net.misator.billing.util.QueryInventoryFinishedListener;
import net.misator.billing.util.SkuDetails;

import org.json.JSONObject;

public class DonateActivity extends RequestActivity implements View.OnClickListener,
	AdapterView.OnItemSelectedListener {

	static String TAG = "DonateActivity";

	/**
	 * Fixed SKU list: label holds the SKU id, and InventoryCallback fills board with its
	 * SkuDetails, so board stays null until the inventory query succeeds.
	 */
	final static SpinnerItem[] products = {//
	new SpinnerItem("ann_do_2"),//
		new SpinnerItem("ann_do_4b"),//
		new SpinnerItem("ann_do_5"),//
		new SpinnerItem("ann_do_6") };

	Button donateButton;
	BillingHelper billingHelper;
	/**
	 * Set by onItemSelected and read by PurchaseClickListener; null until the spinner reports a
	 * selection.
	 */
	String selectedSku;
	Spinner spinner;

	BoardSpinnerAdapter productAdapter;

	QueryInventoryFinishedListener inventoryCallback = new InventoryCallback(this);

	PurchaseFinishedListener purchaseCallback = new PurchaseCallback(this);

	ConsumeFinishedListener consumeCallback = new ConsumeCallback(this);

	/**
	 * The OK button finishes the activity, so each call ends the screen once the alert is
	 * dismissed.
	 */
	final void showAlert(final String title, final String msg) {

		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
			.setNeutralButton(android.R.string.ok, new FinishOnClickListener(this))
			.create().show();
	}

	private void initViews() {

		this.donateButton = (Button) this.findViewById(R.id.btn_donate);
		// Stays disabled until InventoryCallback has the product details and the spinner, so a
		// purchase can't start with no SKU selected.
		this.donateButton.setEnabled(false);
		this.donateButton.setOnClickListener(this);
	}

	@Override
	public void onLoginStateChanged(final boolean loginState) {

		// DO NOTHING
	}

	@Override
	public int onRequestResult(final HttpDownloadTask task) {

		// An empty body does nothing. A body that isn't valid JSON throws and shows the failure
		// alert. Missing keys become empty strings through optString. The method always returns 0.
		try {
			final String resp = task.readBody();
			if (!TextUtils.isEmpty(resp)) {
				final JSONObject json = new JSONObject(resp);
				final Purchase purchase = new Purchase("inapp", json.optString("data"),
					json.optString("signature"));

				// Posted with runOnUiThread so consumeAsync runs on the UI thread, whatever thread
				// delivers the request result.
				this.runOnUiThread(new LaunchPurchaseRunnable(this, purchase));
			}
		} catch (final Exception e) {

			this.showAlert("죄송합니다.", "후원 정보 전송/확인에 실패했습니다.\n"
				+ "잠시 후 이 화면으로 다시 들어와 확인해주세요.\n" + "문제가 계속되면 개발자에게 문의해주세요.");
		}

		return 0;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
		final Intent data) {

		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The billing helper gets first claim on the purchase-flow result (request code 10001),
		// and only results it does not handle reach the superclass. With a null helper, nothing is
		// forwarded at all.
		if ((this.billingHelper != null)
			&& !this.billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(final View v) {

		if (v == this.donateButton) {
			String msg, payload;

			payload = LoginManager.userId;

			// Without a user id or a logged-in session the payload becomes empty, and the dialog
			// text changes to match.
			if (TextUtils.isEmpty(payload) || !this.getApp().getRepository().isLoggedIn()) {

				payload = "";
				msg = "후원을 고려해주셔서 감사합니다.\n\n"//
					+ "클리앙에 로그인하지 않은 상태에서 후원하시는 경우 "//
					+ "후원 내역을 확인할 수 없습니다.\n"//
					+ "기명 후원을 원하신다면 로그인하신 후 진행해주세요.";
			} else {
				msg = "후원을 고려해주신 " + payload + "님께 감사드립니다.\n"
					+ "후원하실 경우 'CLiANN 버전 정보' 메뉴에 후원자 명단으로 사용중이신 닉네임이 표시됩니다.\n"
					+ "익명 후원을 원하신다면 로그아웃해주세요.";
			}

			// Cancel only closes the dialog; OK hands the chosen payload to PurchaseClickListener.
			new AlertDialog.Builder(this).setTitle("후원하기").setMessage(msg)
				.setPositiveButton(android.R.string.ok, new PurchaseClickListener(this,
					payload)).setNegativeButton(android.R.string.cancel, null)
				.show();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_donate);
		this.initViews();

		// Must be assigned before startSetup, because every later callback reads the helper
		// through this field.
		this.billingHelper = new BillingHelper(this);

		this.billingHelper.startSetup(new InventoryReadyListener(this));
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		Log.d(TAG, "Destroying helper.");
		// Nulling the field is what the billing callbacks test to skip their work after the screen
		// is gone.
		if (this.billingHelper != null) {
			this.billingHelper.dispose();
			this.billingHelper = null;
		}
	}

	@Override
	public void onItemSelected(final AdapterView parent, final View view,
		final int position, final long id) {

		// position indexes products directly, which holds because the adapter was built from that
		// same array.
		if (parent == this.spinner) {
			this.selectedSku = products[position].label;

			// board is the SkuDetails filled in by InventoryCallback; its price and description
			// fill the help text.
			final SkuDetails skuDetails = products[position].board;
			final TextView descView = (TextView) this.findViewById(R.id.dn_help);
			descView.setText("후원 금액 : " + skuDetails.getPrice() + "\n\n"
				+ skuDetails.getDescription());
		}
	}

	@Override
	public void onNothingSelected(final AdapterView parent) {

	}

}
