/*
 * Receives the result of consuming a donation purchase and shows a success or a failure alert.
 * Either alert closes the activity on OK through showAlert.
 */
package net.misator.app.clian.ui;

import android.util.Log;

import net.misator.billing.util.BillingResult;
import net.misator.billing.util.ConsumeFinishedListener;
import net.misator.billing.util.Purchase;

class ConsumeCallback implements ConsumeFinishedListener {

	final DonateActivity activity;

	ConsumeCallback(final DonateActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onConsumeFinished(final Purchase purchase, final BillingResult result) {

		Log.d(DonateActivity.TAG, "Consumption finished. Purchase: " + purchase
			+ ", result: " + result);

		// The field is null once onDestroy has disposed the helper, so no dialog is raised on a
		// screen that is gone.
		if (this.activity.billingHelper != null) {

			if (result.isSuccess()) {
				this.activity.showAlert("후원 감사합니다 >_<",
					"많이 부족한 클리앤을 이쁘게 봐주셔서 감사합니다.\n"
						+ "앞으로도 더 예쁘고 귀여운 클리앤이 되도록 노력하겠습니다.");
			} else {
				this.activity.showAlert("죄송합니다 >_<",
					"연결 오류 등의 이유로 후원 정보 전송에 실패했을 가능성이 있습니다.\n"
						+ "나중에 다시 확인해주세요.");
			}
		}
	}
}
