/*
 * Composes and sends a private message. The three text fields share one InputWatcher.
 * updateSendButton enables the send item only when the recipient, subject and body are all
 * non-blank. onNewIntent and onRestoreInstanceState fill the fields through a Draft. sendMessage
 * locks the inputs and posts the form as request tag 1. onRequestResult reads the server's alert
 * text into alertMessage and reports success only for the delivery text. After that,
 * onRequestStart either closes the screen or unlocks it, and onRequestFailed shows that alert or
 * falls back to the default failure handling.
 */
package net.misator.app.clian.ui.message;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.misator.app.clian.R;
import net.misator.app.clian.network.HttpDownloadTask;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.support.LoginManager;
import net.misator.app.clian.ui.RequestActivity;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class MessageComposeActivity extends RequestActivity {

	AutoCompleteTextView toField;
	TextView nickView;
	ImageView nickImage;
	EditText titleField;
	EditText bodyField;

	String alertMessage;
	private Draft draft;
	/**
	 * Holds the enabled state last pushed to the send item; updateSendButton redraws the menu only
	 * when validity changes.
	 */
	private boolean canSend;

	private void setInputsEnabled(boolean state) {
		toField.setEnabled(state);
		titleField.setEnabled(state);
		bodyField.setEnabled(state);
	}

	final void updateSendButton() {
		boolean valid;

		// Whitespace-only fields count as empty, so a title of "  " keeps send disabled.
		valid = !TextUtils.isEmpty(toField.getText().toString().trim())
				&& !TextUtils.isEmpty(titleField.getText().toString().trim())
				&& !TextUtils.isEmpty(bodyField.getText().toString().trim());

		if (canSend != valid) {
			canSend = valid;
			optionsMenuHelper.setMenuItemEnabled(R.id.menu_send, valid);
			refreshOptionsMenu();
		}
	}

	private void fillFromDraft() {
		toField.setText(draft.recipientId);
		titleField.setText(draft.subject);
		bodyField.setText(draft.body);
	}

	private void sendMessage() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean isStampEnabled = pref.getBoolean("edit.stamp", false);

		setInputsEnabled(false);
		// The inputs and the send item are turned off before the request, so the form can't be
		// edited or sent again while it runs.
		canSend = false;
		optionsMenuHelper.setMenuItemEnabled(R.id.menu_send, false);
		refreshOptionsMenu();

		String memo = bodyField.getText().toString();
		// optional signature appended to the message body
		if (isStampEnabled)
			memo = memo + "\n\n__withANN＊";

		// The sender is the logged-in user id. The recipient and subject are sent as typed,
		// untrimmed, and the body may carry the stamp.
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("me_send_mb_id", LoginManager.userId));
		postData.add(new BasicNameValuePair("me_recv_mb_id", toField.getText().toString()));
		postData.add(new BasicNameValuePair("me_subject", titleField.getText().toString()));
		postData.add(new BasicNameValuePair("me_memo", memo));

		HttpPost request = new HttpPost(AppUtils.getUrlFromRes(this,
				R.string.msgbox_send_link));
		try {
			// The form is URL-encoded as UTF-8, so non-ASCII text is percent-encoded as UTF-8
			// bytes.
			request.setEntity(new UrlEncodedFormEntity(postData, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// an alert of an earlier send must not stand for this one's failure
		alertMessage = null;
		executeRequest(1, request);
	}

	final void exitScreen() {
		// Runs the default back handling directly, skipping the confirmation in this class's
		// onBackPressed.
		super.onBackPressed();
		finish();
	}

	@Override
	public void onRequestFailed(int tag, int errorCode) {
		// alertMessage holds the server's alert text from this send's result. When one is present, it
		// is shown instead of the generic failure handling.
		if (alertMessage == null)
			super.onRequestFailed(tag, errorCode);
		else
			Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT).show();

		// In both cases the inputs are unlocked and the send item is re-evaluated, so the user can
		// edit and send again.
		setInputsEnabled(true);
		updateSendButton();
	}

	@Override
	public void onLoginStateChanged(boolean loggedIn) {
		// the compose screen ignores login state changes
	}

	@Override
	public int onRequestResult(HttpDownloadTask task) {
		// Starts at 2, which this method returns for anything but the delivery text, including a
		// failed read.
		int result = 2;

		// the server answers with an alert text; only the delivery text means success
		try {
			String page = task.readBody();
			alertMessage = AppUtils.extractAlertMessage(page);

			if (alertMessage != null
					&& alertMessage.contains("쪽지를 전달하였습니다."))
				result = 0;

		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public void onRequestStart(HttpDownloadTask task) {

		switch (task.getTag()) {
		case 1:
			setInputsEnabled(true);
			updateSendButton();

			// When the request manager's state is 0, the alert is shown briefly and the screen
			// closes. Any other state keeps the screen open with a longer toast.
			if (getRequestManager().getState() == 0) {
				Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(this, alertMessage, Toast.LENGTH_LONG).show();
				updateSendButton();
			}
			break;
		}

		super.onRequestStart(task);
	}

	@Override
	public boolean canCreateMenu(Menu menu) {
		// The send item starts disabled; updateSendButton enables it once all three fields are
		// filled.
		setMenuItemVisible(menu, R.id.menu_send, true);
		setMenuItemEnabled(menu, R.id.menu_send, false);
		return true;
	}

	@Override
	public void onBackPressed() {

		// Only a non-empty body asks for confirmation; a typed recipient or subject alone is
		// discarded without asking.
		if (TextUtils.isEmpty(bodyField.getText().toString())) {
			exitScreen();
		} else {
			new AlertDialog.Builder(this)
					.setMessage(R.string.msg_confirm_message_back)
					.setPositiveButton(android.R.string.yes,
							new ExitDialogListener(this))
					.setNegativeButton(android.R.string.no, null).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msgcompose);
		optionsMenuHelper.setTitle("쪽지 보내기");
		optionsMenuHelper.setTitleSelectable(false);

		toField = (AutoCompleteTextView) findViewById(R.id.txt_id);
		nickView = (TextView) findViewById(R.id.list_item_nick);
		nickImage = (ImageView) findViewById(R.id.list_item_nick_img);

		titleField = (EditText) findViewById(R.id.txt_title);
		bodyField = (EditText) findViewById(R.id.txt_body);

		InputWatcher watcher = new InputWatcher(this);
		toField.addTextChangedListener(watcher);
		titleField.addTextChangedListener(watcher);
		bodyField.addTextChangedListener(watcher);

		draft = new Draft();
		// After a restore, the fields come from onRestoreInstanceState instead of the intent.
		if (savedInstanceState == null)
			onNewIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_compose, menu);
		setMenuItemVisible(menu, R.id.menu_send, true);
		setMenuItemEnabled(menu, R.id.menu_send, false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		boolean fromArticle = intent.getBooleanExtra("fromArticle", false);
		draft.recipientId = intent.getStringExtra("id");
		draft.body = intent.getStringExtra("body");
		draft.subject = intent.getStringExtra("title");

		// For example, the title "Hello" becomes "Re) Hello".
		if (draft.subject != null)
			draft.subject = "Re) " + draft.subject;

		// Unless the text comes from an article, the body is quoted: "a\nb" becomes "\n\n> a\n>
		// b\n", which leaves two empty lines above the quote.
		if (!fromArticle && draft.body != null) {
			StringBuffer buffer = new StringBuffer("\n\n");
			String[] lines = draft.body.split("\n");

			for (String line : lines)
				buffer.append("> " + line + "\n");
			draft.body = buffer.toString();
		}
		fillFromDraft();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_send:
			sendMessage();
			break;

		default:
			super.onOptionsItemSelected(item);
			break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu state comes from optionsMenuHelper, which updateSendButton and sendMessage
		// change before calling refreshOptionsMenu.
		optionsMenuHelper.updateMenu(menu);
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		draft.recipientId = savedInstanceState.getString("id");
		draft.subject = savedInstanceState.getString("title");
		draft.body = savedInstanceState.getString("body");
		fillFromDraft();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current field text, not the draft, under the same keys onRestoreInstanceState
		// reads.
		outState.putString("id", toField.getText().toString());
		outState.putString("title", titleField.getText().toString());
		outState.putString("body", bodyField.getText().toString());
	}
}
