/*
 * Tests the donation screen against the stub forum server: the product list and price text, an
 * unpaid purchase attempt, and an owned purchase being sent and consumed. BillingHelper's
 * owned-purchase hook is static state, so it is cleared after every test. The server's donation
 * list is read under a lock on server.forum(), the same object the tests lock before reading or
 * changing the stub's data.
 */
package net.misator.app.clian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.R;
import net.misator.billing.util.BillingHelper;
import net.misator.billing.util.Purchase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DonateActivityTest extends ForumTestCase {

	/**
	 * Clears the static owned purchase, so a purchase set by one test is not reported to a screen
	 * built in the next.
	 */
	@After
	public void forgetPurchases() {
		BillingHelper.setOwnedPurchaseForTest(null);
	}

	/**
	 * Returns null when no alert has been shown yet, so waitFor can poll it before the first
	 * dialog appears; String.valueOf turns the CharSequence title into a comparable String.
	 */
	private static String latestAlertTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	private int donations() {
		synchronized (server.forum()) {
			return server.forum().donations.size();
		}
	}

	/** The products are listed with their price; a purchase attempt ends unpaid with an alert and sends nothing. */
	@Test
	public void listsProductsAndPurchaseAnswersUnpaid() {
		DonateActivity activity = Robolectric.buildActivity(DonateActivity.class).setup().get();
		// The button is enabled only once the product list has loaded, so the spinner checks below
		// wait on this.
		waitFor(() -> activity.donateButton.isEnabled());
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_choices);
		assertEquals(4, spinner.getCount());
		assertEquals("ann_do_4b", spinner.getItemAtPosition(1));
		spinner.setSelection(1);
		// The selection reaches selectedSku through the spinner's listener, so it is polled for
		// rather than read at once.
		waitFor(() -> "ann_do_4b".equals(activity.selectedSku));
		assertTrue(((TextView) activity.findViewById(R.id.dn_help)).getText().toString().startsWith("후원 금액 : 4,000원"));

		activity.donateButton.performClick();
		// The first dialog asks for confirmation; its positive button starts the purchase, which
		// ends with the apology alert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "죄송합니다 >_<".equals(latestAlertTitle()));
		assertEquals(0, donations());
	}

	/** A purchase the store reports as owned goes to the donation endpoint, is consumed and thanked for. */
	@Test
	public void ownedPurchaseIsSentAndConsumed() throws Exception {
		// This JSON string must reach the server exactly as written, in the "data" field.
		String data = "{\"productId\":\"ann_do_5\",\"orderId\":\"order-1\",\"developerPayload\":\"testuser\"}";
		BillingHelper.setOwnedPurchaseForTest(new Purchase("inapp", data, "signature-1"));
		// The activity is only created; finding the owned purchase at start-up is enough to post
		// it, with no click.
		Robolectric.buildActivity(DonateActivity.class).setup();
		waitFor(() -> "후원 감사합니다 >_<".equals(latestAlertTitle()));
		assertEquals(1, donations());
		Map<String, String> form = server.forum().donations.get(0);
		assertEquals("1", form.get("ver"));
		assertEquals(data, form.get("data"));
		assertEquals("signature-1", form.get("signature"));

		// Consumed: the next visit finds nothing owned and sends nothing.
		DonateActivity again = Robolectric.buildActivity(DonateActivity.class).setup().get();
		waitFor(() -> again.donateButton.isEnabled());
		// A second screen sees nothing owned, its request manager ends at state 0, and the
		// donation count stays at 1.
		assertEquals(0, again.getRequestManager().getState());
		assertEquals(1, donations());
	}
}
