/*
 * Shows one message and offers reply, save, delete and share. onNewIntent shows the loading bar
 * and reads the kind and id from the intent, closing the screen if either is missing. It then
 * fetches the message page as tag 1. onRequestResult parses that page with a ViewDetailParser, and
 * onRequestStart fills the sender and recipient rows, subject and body. Save (tag 3) and delete
 * (tag 2, after DeleteDialogListener confirms) keep the server's alert text. When an alert is
 * found, it is toasted and the screen closes.
 */
package net.misator.app.clian.ui.message;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.misator.app.clian.R;
import net.misator.app.clian.model.Memo;
import net.misator.app.clian.model.PostMeta;
import net.misator.app.clian.network.HttpDownloadTask;
import net.misator.app.clian.network.ViewDetailParser;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.ui.RequestActivity;

import org.apache.http.client.methods.HttpGet;

public class MessageDetailActivity extends RequestActivity {

	private String detailUrl;
	/**
	 * The nick image scales by fontSize / 14, and date text is capped at 14.
	 */
	private final float baseTextSize = 14.f;
	private String alertMessage;
	private ViewDetailParser detailParser;

	String kind;
	String meId;

	private void bindRow(View row, PostMeta sender, String date) {
		View colorView = row.findViewById(R.id.list_item_color);
		colorView.setBackgroundColor(AppUtils.nameToColor(sender.memberId, 200));
		TextView nickView = (TextView) row.findViewById(R.id.list_item_nick);
		ImageView imageView = (ImageView) row
				.findViewById(R.id.list_item_nick_img);

		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		// With fontSize 21, a 20-wide image becomes 30 wide (20 × 21 / 14).
		params.width = (int) (params.width * getUserPrefs().fontSize / baseTextSize);
		params.height = (int) (params.height * getUserPrefs().fontSize / baseTextSize);
		AppUtils.bindImage(this, getApp().getCache(), sender.writer, nickView,
				imageView);

		// Dates are 3 smaller than the user's font but never above 14: fontSize 21 gives 14, and
		// fontSize 15 gives 12.
		final float textSize = Math.min(getUserPrefs().fontSize - 3.0f, baseTextSize);
		TextView fieldDate = (TextView) row.findViewById(R.id.list_item_date);
		fieldDate.setTextSize(textSize);
		fieldDate.setText(date);
	}

	private boolean readIntent(Intent intent) {

		String kind = intent.getStringExtra("kind");
		String meId = intent.getStringExtra("me_id");

		// Both extras are required; returning false makes onNewIntent close the screen.
		if (kind == null || meId == null)
			return false;

		this.kind = kind;
		this.meId = meId;
		optionsMenuHelper.setTitle(AppUtils.getMessageLabel(this, this.kind));
		optionsMenuHelper.setTitleSelectable(false);

		// For kind "recv" and id "15", this is the box link plus "?kind=recv&class=view&me_id=15".
		detailUrl = AppUtils.getUrlFromRes(this, R.string.msgbox_link)
				+ "?kind=" + kind + "&class=view&me_id=" + meId;
		detailParser = new ViewDetailParser();
		return true;
	}

	private void showDetail() {
		Memo memo = detailParser.getResult();

		// Nothing is shown before the parser has a result, so the loading bar stays visible.
		if (memo == null)
			return;

		// The title names the other party: the recipient in the sent box, otherwise the sender.
		String otherParty = kind.equals("send") ? memo.recipient.writer
				: memo.sender.writer;
		optionsMenuHelper.setTitle(otherParty);
		optionsMenuHelper.setTitleSelectable(false);

		bindRow(findViewById(R.id.layout_send), memo.sender, memo.sentDate);
		// The recipient row shows the read date instead of a send date.
		bindRow(findViewById(R.id.layout_recv), memo.recipient, memo.readDate);

		TextView textTitle = (TextView) findViewById(R.id.list_item_text);
		textTitle.setTextSize(getUserPrefs().fontSize);
		textTitle.setText(memo.subject);
		TextView textBody = (TextView) findViewById(R.id.list_item_body);
		textBody.setTextSize(getUserPrefs().fontSize);
		textBody.setText(memo.body);

		findViewById(R.id.loading).setVisibility(View.GONE);
		findViewById(R.id.layout_body).setVisibility(View.VISIBLE);
	}

	private void confirmDelete() {
		new AlertDialog.Builder(this).setMessage(R.string.msg_confirm_delete)
				.setPositiveButton(android.R.string.yes,
						new DeleteDialogListener(this))
				.setNegativeButton(android.R.string.no, null).show();
	}

	private void scrapMessage() {
		String url = AppUtils.getUrlFromRes(this, R.string.msgbox_save_link)
				+ "?kind=" + kind + "&me_id=" + meId;
		HttpGet request = new HttpGet(url);
		executeRequest(3, request);
	}

	private void loadDetail() {
		HttpGet request = new HttpGet(detailUrl);
		executeRequest(1, request);
	}

	@Override
	public void onRequestFailed(int tag, int errorCode) {
		super.onRequestFailed(tag, errorCode);

		// Only a failed load of the message itself closes the screen; a failed save or delete
		// leaves it open.
		if (tag == 1)
			finish();
	}

	@Override
	public void onLoginStateChanged(boolean loggedIn) {
		super.onLoginStateChanged(loggedIn);
		if (!loggedIn)
			finish();
	}

	@Override
	public int onRequestResult(HttpDownloadTask task) {
		int result = 0;
		int errorCode = 0;

		String page = null;
		switch (task.getTag()) {
		case 1:
			try {
				page = task.readBody();
			} catch (Exception e) {
				errorCode = 2;
			}

			// A body that can't be read returns 2 before the parser sees it.
			if (errorCode == 2)
				return errorCode;

			// Any parser result other than 0 is reported as 2.
			result = detailParser.fetchPage(this, page);
			errorCode = 2;

			switch (result) {
			case 0:
				errorCode = 0;
				break;
			default:
				errorCode = 2;
				break;
			}
			break;

		case 2:
		case 3:
			errorCode = 0;
			// Cleared first, so an alert from an earlier save or delete cannot close the screen
			// for this one.
			alertMessage = null;
			try {
				page = task.readBody();
				alertMessage = AppUtils.extractAlertMessage(page);
			} catch (Exception e) {
				errorCode = 2;
			}
			break;
		}

		return errorCode;
	}

	@Override
	public void onRequestStart(HttpDownloadTask task) {

		switch (task.getTag()) {
		case 1:
			showDetail();
			break;

		default:
			// Without an alert, a save or delete shows nothing and the screen stays open.
			if (alertMessage != null) {
				Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}
	}

	@Override
	public boolean canCreateMenu(Menu menu) {
		// A message already in the saved box has no save item.
		if (kind.equals("save"))
			menu.findItem(R.id.menu_scrap).setVisible(false);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msgdetail);
		onNewIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_msgdetail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		View loadingBar = findViewById(R.id.loading);
		loadingBar.setVisibility(View.VISIBLE);
		findViewById(R.id.layout_body).setVisibility(View.GONE);

		if (!readIntent(intent)) {
			finish();
			return;
		}
		loadDetail();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Memo memo = detailParser.getResult();

		switch (id) {
		case R.id.menu_write: {
			// nothing to answer before the memo has loaded
			if (memo == null)
				break;
			Intent intent = new Intent(this, MessageComposeActivity.class);
			// The sender's member id becomes the reply recipient. No fromArticle extra is set, so
			// compose adds the "Re) " prefix and quotes the body.
			intent.putExtra("id", memo.sender.memberId);
			intent.putExtra("title", memo.subject.toString());
			intent.putExtra("body", memo.body.toString());
			startActivity(intent);
			break;
		}

		case R.id.menu_scrap:
			scrapMessage();
			break;

		case R.id.menu_delete:
			confirmDelete();
			break;

		case R.id.menu_share: {
			// Sharing also waits for the memo to be loaded.
			if (memo == null)
				break;
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT,
					"[쪽지] " + memo.subject.toString());
			// The share text names both parties as name(id ), followed by a blank line and the
			// body.
			String body = memo.sender.memberName + "(" + memo.sender.memberId + " )님이 "
					+ memo.recipient.memberName + "(" + memo.recipient.memberId + " )님께 보낸 쪽지:"
					+ "\n\n" + memo.body.toString();
			sendIntent.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(Intent.createChooser(sendIntent, null));
			break;
		}

		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		setMenuItemVisible(menu, R.id.menu_goto, false);
		setMenuItemVisible(menu, R.id.menu_memo, false);
		// Refresh is hidden here; the message loads once per intent.
		setMenuItemVisible(menu, R.id.menu_refresh, false);
		return true;
	}
}
