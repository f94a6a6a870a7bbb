/*
 * Drives the post form from loading to sending. onCreate builds the referer for a new or edited
 * post, then either restores a saved Draft or loads the form with tag 0. onRequestStart copies the
 * parser's fields into a new Draft and fills the views. The category and image pickers report back
 * through onActivityResult, which changes data and redraws. sendPost copies the text into data,
 * builds a multipart body from data and its upload slots, disables the inputs and sends it with
 * tag 1. onRequestResult reads the answer in the background, and the tag-1 branches of
 * onRequestStart and onRequestFailed enable the inputs again.
 */
package net.misator.app.clian.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import net.misator.app.clian.R;
import net.misator.app.clian.network.HttpDownloadTask;
import net.misator.app.clian.network.WriteFormParser;
import net.misator.app.clian.provider.BoardInfo;
import net.misator.app.clian.support.AppUtils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Writes a new post (extra bo_table) or edits one (bo_table and wr_id). The form is read with
 * WriteFormParser into data; request tag 0 loads the form, tag 1 sends the post.
 */
public class ComposeActivity extends BoardActivity implements View.OnClickListener {

	/**
	 * Below REQUEST_ATTACH, so the category code never falls in the attachment range.
	 */
	static final int REQUEST_CATEGORY = 1;
	// request codes 100 + slot pick an image for that attachment slot
	static final int REQUEST_ATTACH = 100;

	/** null until the form has been read. content holds the body text. */
	Draft data;

	/**
	 * null for a new post. When set, the post is sent as an edit (w=u) of this wr_id.
	 */
	String articleId;
	EditText subjectField;
	EditText contentField;
	Button categoryButton;
	ViewGroup attachLayout;

	void cancelAndFinish() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void setInputsEnabled(boolean state) {
		subjectField.setEnabled(state);
		contentField.setEnabled(state);
		categoryButton.setEnabled(state);
		// Buttons that refreshAttachmentButtons creates after this call start enabled, because new
		// views are enabled by default.
		for (int i = 0; i < attachLayout.getChildCount(); i++)
			attachLayout.getChildAt(i).setEnabled(state);
	}

	/**
	 * Shows data in the views. The text fields are filled only when fillText is set, so text the
	 * user typed survives a recreation.
	 */
	private void showDraft(boolean fillText) {
		if (fillText) {
			subjectField.setText(data.subject);
			contentField.setText(data.content);
		}

		// A board without categories hides the selector.
		categoryButton.setVisibility(data.hasNoCategories() ? View.GONE : View.VISIBLE);
		if (!data.hasNoCategories()) {
			String name = data.getSelectedCategory();
			// A null or empty name shows the generic category label.
			categoryButton.setText(TextUtils.isEmpty(name) ? getString(R.string.compose_category) : name);
		}

		refreshAttachmentButtons();
		// Redraws the menu so the send item appears once data is set.
		supportInvalidateOptionsMenu();
	}

	/**
	 * One button per upload slot: free, a file already on the server ("*"), or the picked file
	 * (a uri, "*" in front when it replaces a server file).
	 */
	void refreshAttachmentButtons() {
		// All buttons are removed and recreated, so each button's tag and listener stay in step
		// with fileSlots.
		attachLayout.removeAllViews();
		for (int i = 0; i < data.fileSlots.size(); i++) {
			String value = (String) data.fileSlots.get(i);
			Button button = new Button(this);
			if (value == null)
				button.setText(getString(R.string.compose_attach, i + 1));
			else if (value.equals("*"))
				button.setText(getString(R.string.compose_attach_server, i + 1));
			else
				button.setText((i + 1) + ". " + Uri.parse(value.replaceFirst("^\\*", "")).getLastPathSegment());
			button.setTag(i);
			button.setOnClickListener(this);
			attachLayout.addView(button);
		}
	}

	/**
	 * The category button opens the category list; an attachment button (tagged with its slot)
	 * picks an image for that slot.
	 */
	@Override
	public void onClick(View view) {
		if (view == categoryButton)
			pickCategory();
		else
			pickAttachment((Integer) view.getTag());
	}

	void pickAttachment(int slot) {
		// CATEGORY_OPENABLE limits the pick to content that openInputStream can read, which
		// sendPost needs.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Slot 2 is sent as request code 102, and onActivityResult subtracts REQUEST_ATTACH to get
		// 2 back.
		startActivityForResult(intent, REQUEST_ATTACH + slot);
	}

	void pickCategory() {
		Intent intent = new Intent(this, CategoryActivity.class);
		// The index returned by CategoryActivity is stored as data.selectedIndex in
		// onActivityResult.
		intent.putStringArrayListExtra("categories", data.categories);
		intent.putExtra("mode", CategoryActivity.MODE_DEFAULT);
		startActivityForResult(intent, REQUEST_CATEGORY);
	}

	/**
	 * Posts the form as multipart/form-data to write_update_link. Every upload slot sends one
	 * bf_file[] part; a free slot or an unchanged server file sends an empty part.
	 */
	private void sendPost() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isStampEnabled = pref.getBoolean("edit.stamp", false);

		// data gets the current text before the body is built from it.
		data.subject = subjectField.getText().toString();
		data.content = contentField.getText().toString();

		String content = data.content;
		// The stamp is not appended on edits, so a stamped post does not get a second mark.
		if (isStampEnabled && articleId == null)
			content = content + "\n\n__withANN＊";

		ContentType text = ContentType.create("text/plain", Charset.forName("utf-8"));
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// BROWSER_COMPATIBLE writes parts the way a browser form does, and every text part is
		// UTF-8 text/plain.
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(Charset.forName("utf-8"));
		// w is "u" for an edit and empty for a new post; wr_id follows the same rule.
		builder.addTextBody("w", articleId == null ? "" : "u", text);
		builder.addTextBody("bo_table", boardTable, text);
		builder.addTextBody("wr_id", articleId == null ? "" : articleId, text);
		builder.addTextBody("ca_name", data.hasNoCategories() ? "" : data.getSelectedCategory(), text);
		builder.addTextBody("wr_subject", data.subject, text);
		builder.addTextBody("wr_content", content, text);
		// The body is plain text: html1 would show it as HTML and drop its line breaks.
		builder.addTextBody("html", "", text);

		try {
			// One part per slot, in slot order, so the number of bf_file[] parts always equals
			// fileSlots.size().
			for (int i = 0; i < data.fileSlots.size(); i++) {
				String value = (String) data.fileSlots.get(i);
				if (value == null || value.equals("*")) {
					builder.addPart("bf_file[]", new EmptyBody(this));
				} else {
					Uri uri = Uri.parse(value.replaceFirst("^\\*", ""));
					// The picked file is opened now. sizes has one entry per slot, set to 0 when
					// the form is read.
					builder.addPart("bf_file[]", new SizedInputEntity(getContentResolver().openInputStream(uri),
						AppUtils.getDisplayName(this, uri), data.sizes.get(i)));
				}
			}
		} catch (FileNotFoundException e) {
			// A file that can no longer be opened stops the send before any request is made. The
			// inputs stay enabled, because setInputsEnabled(false) has not run yet.
			e.printStackTrace();
			return;
		}

		HttpPost request = new HttpPost(AppUtils.getUrlFromRes(this, R.string.write_update_link));
		request.setEntity(builder.build());
		if (referer != null)
			request.addHeader("Referer", referer);

		// The inputs stay disabled until the tag-1 branch of onRequestStart or onRequestFailed
		// enables them.
		setInputsEnabled(false);
		executeRequest(1, request);
	}

	@Override
	public void onLoginStateChanged(boolean loggedIn) {
		// the form keeps its content whatever the login state
	}

	/**
	 * Runs in the background. For the send request an alert in the answer keeps the form and
	 * shows the alert; any other answer reports success and closes the screen.
	 */
	@Override
	public int onRequestResult(HttpDownloadTask task) {
		// Only the send request is handled here; the form load goes to the parent.
		if (task.getTag() != 1)
			return super.onRequestResult(task);

		String message = null;
		try {
			message = AppUtils.extractAlertMessage(task.readBody());
		} catch (Exception e) {
			// Any exception while reading the body returns 2, and nothing is shown from here.
			return 2;
		}

		if (message != null)
			runOnUiThread(new ShowToastTask(this, message));
		else
			runOnUiThread(new ComposeResultTask(this));
		// Returns 0 both when an alert was found and when it was not.
		return 0;
	}

	@Override
	public void onRequestStart(HttpDownloadTask task) {
		switch (task.getTag()) {
		case 0:
			WriteFormParser parser = (WriteFormParser) pageParser;
			// A fresh Draft replaces any earlier one, and showDraft(true) overwrites the text
			// fields with the form's values.
			data = new Draft();
			data.maxSize = parser.maxUploadSize;
			data.subject = parser.subject;
			data.content = parser.content;
			// When the parser found no slots, the Draft's own default list is kept.
			if (parser.fileSlots != null)
				data.fileSlots = parser.fileSlots;
			// One size of 0 per slot. sendPost reads sizes by slot index, so the two lists must
			// keep the same length.
			for (int i = 0; i < data.fileSlots.size(); i++)
				data.sizes.add(0L);
			if (parser.getCategories() != null)
				data.categories = parser.getCategories();
			// A form with no category chosen starts at index 0.
			data.selectedIndex = parser.category == null ? 0 : parser.category;
			showDraft(true);
			break;
		case 1:
			setInputsEnabled(true);
			break;
		}
		super.onRequestStart(task);
	}

	@Override
	public void onRequestFailed(int tag, int errorCode) {
		super.onRequestFailed(tag, errorCode);
		if (tag == 1)
			setInputsEnabled(true);
	}

	@Override
	public void onBackPressed() {
		// Back closes without asking only when there is no body text.
		if (TextUtils.isEmpty(contentField.getText().toString())) {
			// Text in the subject field alone does not trigger the question.
			cancelAndFinish();
		} else {
			new AlertDialog.Builder(this)
				.setMessage(R.string.msg_confirm_compose_back)
				.setPositiveButton(android.R.string.yes, new ComposeConfirmListener(this))
				.setNegativeButton(android.R.string.no, null).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Results that arrive before the form is read are dropped, since there is no Draft to
		// change.
		if (resultCode != RESULT_OK || intent == null || data == null)
			return;

		if (requestCode == REQUEST_CATEGORY) {
			// Falls back to 0 if the extra is missing.
			data.selectedIndex = intent.getIntExtra("index", 0);
			showDraft(false);
		} else if (requestCode >= REQUEST_ATTACH && intent.getData() != null) {
			// The slot comes from the request code: 101 gives slot 1. AttachTask receives the
			// picked uri.
			new AttachTask(this, requestCode - REQUEST_ATTACH).execute(new Uri[] { intent.getData() });
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compose);

		subjectField = (EditText) findViewById(R.id.txt_title);
		contentField = (EditText) findViewById(R.id.txt_body);
		categoryButton = (Button) findViewById(R.id.btn_category);
		attachLayout = (ViewGroup) findViewById(R.id.layout_attach);
		categoryButton.setOnClickListener(this);
		// Stays hidden until a form shows whether the board has categories.
		categoryButton.setVisibility(View.GONE);

		boardTable = getIntent().getStringExtra("bo_table");
		articleId = getIntent().getStringExtra("wr_id");

		BoardInfo board = getApp().getProvider().loadBoard(boardTable);
		optionsMenuHelper.setTitle(getString(articleId == null ? R.string.compose_title_new : R.string.compose_title_edit));
		optionsMenuHelper.setSubtitle(board.title);

		// The parser gets the color of the board's group.
		pageParser = new WriteFormParser(AppUtils.getColorFromArray(this, board.group));
		// For board t and post 7, the referer is the write form URL followed by "t&w=u&wr_id=7". A
		// new post stops after "t".
		referer = AppUtils.getUrlFromRes(this, R.string.write_link) + boardTable;
		if (articleId != null)
			referer = referer + "&w=u&wr_id=" + articleId;

		// After a recreation the saved form is shown again instead of being reloaded.
		if (savedInstanceState != null && savedInstanceState.getParcelable("draft") != null) {
			data = savedInstanceState.getParcelable("draft");
			showDraft(false);
		} else {
			loadUrl(0, referer);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_compose, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Nothing can be sent before the form has been read.
		setMenuItemVisible(menu, R.id.menu_send, data != null);
		setMenuItemVisible(menu, R.id.menu_refresh, false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_send:
			sendPost();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (data != null) {
			// The current text is copied in first, so the saved draft holds what was typed rather
			// than what the form loaded.
			data.subject = subjectField.getText().toString();
			data.content = contentField.getText().toString();
			outState.putParcelable("draft", data);
		}
	}
}
