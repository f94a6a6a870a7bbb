/*
 * Called when a purchase flow ends, and by InventoryCallback for purchases already owned. A
 * failure shows a closing alert. Success posts the purchase data and signature as a utf-8 form
 * through the activity's executeRequest, and the reply comes back in
 * DonateActivity.onRequestResult.
 */
package net.misator.app.clian.ui;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import net.misator.billing.util.BillingResult;
import net.misator.billing.util.Purchase;
import net.misator.billing.util.PurchaseFinishedListener;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

class PurchaseCallback implements PurchaseFinishedListener {

	final DonateActivity activity;

	PurchaseCallback(final DonateActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onPurchaseFinished(final BillingResult result, final Purchase info) {

		if (this.activity.billingHelper != null) {
			if (result.isFailure()) {

				this.activity.showAlert("죄송합니다 >_<",
					"연결 오류 등의 이유로 결제가 중지되었을 가능성이 있습니다.\n"
						+ "플레이 스토어에서 결제 완료 여부를 확인하신 후 다시 "
						+ "시도해주세요.");
			} else {
				try {
					final ArrayList<BasicNameValuePair> formList = new ArrayList<BasicNameValuePair>();
					// The form sends "ver" fixed at 1, followed by the purchase's data and
					// signature strings.
					formList.add(new BasicNameValuePair("ver", "1"));
					formList.add(new BasicNameValuePair("data", info.getData()));
					formList.add(new BasicNameValuePair("signature", info.getSignature()));

					final HttpPost post = new HttpPost(new URI(
						"http://192.168.0.2:8080/donate"));
					post.setEntity(new UrlEncodedFormEntity(formList, "utf-8"));

					// Request id 0. The reply goes to onRequestResult, which consumes the purchase
					// only when the response body is non-empty.
					this.activity.executeRequest(0, post);
				} catch (final URISyntaxException e) {

					e.printStackTrace();
				} catch (final UnsupportedEncodingException e) {

					e.printStackTrace();
				}
			}
		}
	}
}
