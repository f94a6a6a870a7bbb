package net.misator.app.clian.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Stack;

import net.misator.app.clian.R;
import net.misator.app.clian.model.BoardPost;
import net.misator.app.clian.model.Reply;
import net.misator.app.clian.network.ArticleParser;
import net.misator.app.clian.network.HttpDownloadTask;
import net.misator.app.clian.provider.BoardInfo;
import net.misator.app.clian.support.ActionMenu;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.ui.dialog.ReportFragment;
import net.misator.app.clian.ui.message.MessageComposeActivity;
import net.misator.app.clian.widget.ArticleActionListener;
import net.misator.app.clian.widget.ArticleView;
import net.misator.app.clian.widget.ItemCursor;
import net.misator.app.clian.widget.MenuPopup;
import net.misator.app.clian.widget.RepliesLoadedListener;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 게시글 뷰어 액티비티
 */
public class ArticleActivity extends BoardActivity
	implements View.OnClickListener, ArticleActionListener, RepliesLoadedListener {
	String articleId;
	BoardPost article;

	private ArticleParser articleLoader;
	private ItemCursor selectedReply;

	ArticleView articleView;
	EditText commentInput;
	private Button replyButton;
	private SwipeRefreshLayout swipeRefresh;

	private ViewGroup articleBar;
	private View commentBar;

	private ReplyState replyState;
	/**
	 * Holds ReplyState entries pushed by the reply actions and popped by popReplyState and back
	 * presses.
	 */
	private Stack replyStack;

	private String pendingMessage;
	private int actionBarHeight;
	int scrollPosition = 0;
	/**
	 * -1 means nothing pending; 0 and 1 select the task run by onRepliesLoaded.
	 */
	private int pendingAction = -1;

	/**
	 * Show the report fragment with the specified article
	 *
	 * @param articleId Id of article/comment
	 */
	private void showReportFragment(String articleId) {
		// wr_id is the item being reported (article or comment); wr_parent is always the open
		// article.
		Bundle args = new Bundle();
		args.putString("bo_table", boardTable);
		args.putString("wr_id", articleId);
		args.putString("wr_parent", ArticleActivity.this.articleId);

		ReportFragment.newInstance(args).show(getSupportFragmentManager(), "fragment_report");
	}

	/**
	 * Start to reply to article
	 *
	 * @param mode   Mode of replying (comment, reedit, etc)
	 * @param reply  ItemCursor to reply to
	 * @param prefix Default article text
	 */
	private void startReply(int mode, ItemCursor reply, String prefix) {
		// Remove the highlight from previous reply
		if (replyState.reply != null) {
			replyState.reply.getEntry().flags &= ~8;
		}

		// Push the current state
		replyState.text = commentInput.getText().toString();
		replyStack.add(replyState);

		// Highlight the selected reply
		reply.getEntry().flags |= 8;

		// Update the current state
		replyState = new ReplyState(ArticleActivity.this, mode, reply);
		setReplyMode(mode, prefix);
		articleView.updateReplyColor(reply);
		articleView.setReplyOptionsVisible(false);
	}

	/**
	 * Show/hide menu items for reply menu
	 *
	 * @param menu          Menu to inflate
	 * @param selectedReply Reply item that user selected
	 */
	private void inflateReplyMenu(Menu menu, ItemCursor selectedReply) {
		boolean loggedIn = getApp().getRepository().isLoggedIn();
		Reply entry = selectedReply.getEntry();
		getMenuInflater().inflate(R.menu.more_reply, menu);
		menu.findItem(R.id.menu_search_id_r).setVisible(entry.meta.memberId != null);

		// menu_search_id_r_reply may be missing from the inflated menu
		MenuItem item = menu.findItem(R.id.menu_search_id_r_reply);
		if (item != null) item.setVisible(entry.meta.memberId != null);

		menu.findItem(R.id.menu_msg_r).setVisible(entry.meta.memberId != null);
		menu.findItem(R.id.menu_reply_r).setVisible(loggedIn && entry.isVisible());
		menu.findItem(R.id.menu_edit_r).setVisible(loggedIn && entry.isEditable());
		menu.findItem(R.id.menu_delete_r).setVisible(loggedIn && entry.isDeletable());
		// Reporting is offered only for replies the user cannot edit.
		menu.findItem(R.id.menu_report_r).setVisible(loggedIn && !entry.isEditable());
	}

	/**
	 * Sets the comment bar's reply mode
	 *
	 * @param replyMode The reply mode
	 * @param prefix    The default text to write
	 */
	private void setReplyMode(int replyMode, String prefix) {
		int btn_text;

		switch (replyMode) {
			case 3:
				btn_text = R.string.btn_reply_edit;
				break;
			case 2:
				btn_text = R.string.btn_reply_i;
				break;
			default:
				btn_text = R.string.btn_reply;
		}

		// A null prefix clears the input and skips moving the cursor.
		commentInput.setText(prefix);
		if (prefix != null)
			commentInput.setSelection(prefix.length());
		replyButton.setText(btn_text);
	}

	/**
	 * Switch to TableActivity with search result
	 *
	 * @param keyword Keyword to search
	 * @param isId    Whether given keyword is a user's id
	 */
	private void openSearchResults(String keyword, boolean isId) {
		Intent intent = new Intent(this, TableActivity.class);

		Bundle args = new Bundle();
		args.putString("bo_table", boardTable);
		intent.putExtra(SearchManager.APP_DATA, args);
		// The search kind is a leading digit, 3 for a user id and 5 otherwise, followed by the raw
		// keyword. For example, id "abc" becomes "3abc".
		intent.setData(Uri.parse(
			(isId ? 3 : 5) + keyword));

		startActivity(intent);
	}

	/**
	 * Ask user whether or not to delete the article or comment, and delete it on
	 * accept.
	 *
	 * @param isArticle True if is deleting an article rather than comment.
	 * @param targetId   The ID that should be included in delete URL
	 */
	private void confirmDelete(boolean isArticle, int targetId) {
		// The scroll offset is saved before the delete, so it can be restored once the article
		// reloads.
		scrollPosition = articleView.getScrollY();

		new AlertDialog.Builder(this)
			.setMessage(R.string.msg_confirm_delete)
			.setPositiveButton(android.R.string.yes,
				new DeleteConfirmListener(ArticleActivity.this, isArticle, targetId))
			.setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * @param id        The user's ID
	 * @param isComment true if is replying to comment, false if is replying to
	 *                  article
	 */
	private void openMessageCompose(String id, boolean isComment) {
		Intent intent = new Intent(this, MessageComposeActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("title", article.subject.toString());
		intent.putExtra("body", isComment ?
			referer + " 에 올리신 댓글을 보고 쪽지드립니다.\n" :
			referer + " 에 올리신 글을 보고 쪽지드립니다.\n");
		intent.putExtra("fromArticle", true);

		startActivity(intent);
	}

	private boolean handleIntent(Intent intent) {
		if (intent == null)
			return false;

		// Extract some required information from intent.
		boardTable = intent.getStringExtra("bo_table");
		articleId = intent.getStringExtra("wr_id");

		// 게시판 정보 받아오기
		BoardInfo boardInfo = getApp().getProvider().loadBoard(boardTable);
		optionsMenuHelper.setSubtitle(boardInfo.title);

		// 게시판 정보가 있으므로 ArticleParser를 초기화
		articleLoader = new ArticleParser(boardTable, articleId, getUserPrefs(),
			AppUtils.getColorFromArray(this, boardInfo.group));
		return true;
	}

	private void inflateArticleMenu(Menu menu) {
		boolean isDeletable = (article.flags & 1) != 0;
		boolean loggedIn = getApp().getRepository().isLoggedIn();
		getMenuInflater().inflate(R.menu.more_article_user, menu);
		menu.findItem(R.id.menu_search_id).setVisible(article.meta.memberId != null);
		menu.findItem(R.id.menu_search_id_r).setVisible(article.meta.memberId != null);

		// Messaging the author is hidden on deletable articles (flag bit 1) and for anonymous authors.
		menu.findItem(R.id.menu_msg).setVisible(loggedIn && !isDeletable && article.meta.memberId != null);
	}

	private void setBarVisible(View view, boolean visible) {
		int newVisibility = visible ? View.VISIBLE : View.GONE;
		// The animation runs only on an actual visibility change, so repeated calls do not replay
		// it. The keyboard is still requested every time the comment bar is asked to show.
		if (view.getVisibility() != newVisibility) {
			view.setVisibility(newVisibility);
			view.startAnimation(AnimationUtils.loadAnimation(
				ArticleActivity.this, visible ? R.anim.bar_show : R.anim.bar_hide));
		}
		if (view == commentBar && visible) {
			commentInput.requestFocus();
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	private void initViews() {
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
				getResources().getDisplayMetrics());
		}

		// Configure SwipeRefreshLayout
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);

		swipeRefresh.setColorSchemeResources(
			R.color.swipe_color_1, R.color.swipe_color_2,
			R.color.swipe_color_3, R.color.swipe_color_4);

		// The refresh indicator stops below the overlaid action bar. For example, a 112 px bar at
		// density 2 gives 112 + 128 = 240 px.
		swipeRefresh.setProgressViewEndTarget(false,
			actionBarHeight + (int) (64 * getResources().getDisplayMetrics().density));
		swipeRefresh.setOnRefreshListener(new ArticleRefreshListener(this));

		// Configure article view
		articleView = (ArticleView) findViewById(R.id.article_view);

		// Configure comment bar
		commentBar = findViewById(R.id.comment_bar);
		commentInput = (EditText) commentBar.findViewById(R.id.txt_body);
		replyButton = (Button) commentBar.findViewById(R.id.btn_reply);
		replyButton.setEnabled(false);

		commentInput.addTextChangedListener(new CommentTextWatcher(this));
		replyButton.setOnClickListener(this);

		// Configure article bar
		articleBar = (ViewGroup) findViewById(R.id.article_bar);

		// Inflate the menu
		ActionMenu menu = new ActionMenu(this);
		getMenuInflater().inflate(R.menu.bar_article, menu);

		// Add buttons according to menu
		LinearLayout.LayoutParams params =
			new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Width 0 with weight 1 splits the bar evenly among the visible buttons. One params object
		// is shared by all buttons.
		params.weight = 1f;

		int count = menu.size();
		for (int i = 0; i < count; i++) {
			MenuItem item = menu.getItem(i);
			ImageButton button =
				new ImageButton(this
					, null, R.attr.actionbarCompatButtonStyle);
			button.setEnabled(true);
			button.setImageDrawable(item.getIcon());
			button.setScaleType(ImageView.ScaleType.CENTER);
			button.setContentDescription(item.getTitle());
			button.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
			button.setLayoutParams(params);
			// Each button takes its menu item's id, so setMenuItemVisible and showMoreMenu can
			// find it with findViewById.
			button.setId(item.getItemId());
			button.setOnClickListener(new ButtonClickListener(this, item));
			button.setOnLongClickListener(new ButtonLongClickListener(this, item));

			articleBar.addView(button);
		}

		// Hide the bar
		commentBar.setVisibility(View.GONE);
		articleBar.setVisibility(View.GONE);
	}

	/**
	 * Show the loaded article, or merge the loaded comment page into it, and
	 * load the next comment page if there is one.
	 */
	private void onArticleLoaded() {
		swipeRefresh.setRefreshing(false);

		optionsMenuHelper.setRefreshing(false);

		updateActionVisibility();

		BoardPost parsed = articleLoader.getArticle();
		if (parsed != null) {
			// A response for referer itself rebuilds the view from scratch. Any other URL is a
			// later comment page, and its replies are merged into the view already shown.
			if (referer.equals(currentUrl)) {
				articleView.destroy();
				articleView.open(actionBarHeight, this, this, getUserPrefs(), false);
				articleView.addPost(parsed, false);

				// 새 글이므로 ArticleActivity의 title을 변경한다.
				// setTitle clears the subtitle, so the author goes in after it.
				optionsMenuHelper.setTitle(parsed.subject.toString());
				optionsMenuHelper.setSubtitle(parsed.meta.memberName);
				// The comment bar stays up after a reload if a reply was in progress (mode other
				// than 0).
				setBarVisible(replyState.mode == 0 ?
					articleBar : commentBar, true);
				setNfcPushUrl();
			} else
				articleView.mergeReplies(0, parsed);

			// Comment pages chain one after another. For example, nextCommentPage 2 requests
			// referer + "&comment_page=2", which comes back through this method again. 0 means
			// there are no more pages.
			if (parsed.nextCommentPage != 0) {
				loadUrl(1,
					referer + "&comment_page=" + parsed.nextCommentPage);
			}
		}
	}

	/**
	 * Show/hide the article bar buttons according to the loaded article and
	 * the login state.
	 */
	private void updateActionVisibility() {
		if (articleLoader != null) {
			article = articleLoader.getArticle();
		}

		if (article == null)
			setBarVisible(articleBar, false);
		else {
			boolean loggedIn = getApp().getRepository().isLoggedIn();
			setMenuItemVisible(R.id.menu_reply, loggedIn);

			setMenuItemVisible(R.id.menu_user_more, article.meta.memberId != null);
		}
	}

	/**
	 * Verify the comment form and write it to server
	 */
	private void submitComment() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean useStamp = pref.getBoolean("edit.stamp", false);

		ArrayList<NameValuePair> postdata = new ArrayList<>();
		String comment = commentInput.getText().toString().trim();

		// Disable the edit box and reply button
		commentInput.setEnabled(false);
		replyButton.setEnabled(false);

		String fieldWrite = "c";

		// Modes 3 (edit) and 2 (reply to comment) send the target comment id. Edit uses the "cu"
		// write action; everything else uses "c". A plain new comment instead sets pendingAction
		// to 1, so the next onRepliesLoaded schedules the reply task, which scrolls to the bottom.
		if (replyState.mode == 3 ||
			replyState.mode == 2) {
			if (replyState.mode == 3)
				fieldWrite = "cu";

			postdata.add(new BasicNameValuePair("comment_id",
				Integer.toString(replyState.reply.getEntry().postId, 10)));
			// Kept so the reload after an edit or nested reply can return to the same spot.
			scrollPosition = articleView.getScrollY();
		} else {
			pendingAction = 1;
		}

		postdata.add(new BasicNameValuePair("w", fieldWrite));
		postdata.add(new BasicNameValuePair("bo_table", boardTable));
		postdata.add(new BasicNameValuePair("wr_id", articleId));
		// The stamp is not appended on edits, so re-editing a stamped comment does not add a
		// second mark.
		if (useStamp && replyState.mode != 3) {
			comment = comment + " ＊";  // *
		}
		postdata.add(new BasicNameValuePair("wr_content", comment));

		HttpPost post = new HttpPost(
			AppUtils.getUrlFromRes(this, R.string.write_comment_link));
		try {
			post.setEntity(new UrlEncodedFormEntity(postdata, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		executeRequest(2, post);
	}

	/**
	 * Send a request to recommend this article
	 */
	private void recommendArticle() {
		String url =
			AppUtils.getUrlFromRes(this, R.string.recommend_link) +
				boardTable + "&wr_id=" + articleId;

		executeRequest(3, new HttpGet(url));
	}

	/**
	 * Open ComposeActivity to edit the current post
	 */
	private void openEditor() {
		Intent intent = new Intent(this, ComposeActivity.class);
		intent.putExtra("bo_table", boardTable);
		intent.putExtra("wr_id", articleId);
		startActivityForResult(intent, 2);
	}

	/**
	 * Restore the previous reply state.
	 */
	private void popReplyState() {
		// An empty stack means the base state is already current, so this does nothing.
		if (!replyStack.empty()) {
			if (replyState.reply != null) {
				replyState.reply.getEntry().flags &= ~8;
				articleView.updateReplyColor(replyState.reply);
			}

			replyState = (ReplyState) replyStack.pop();
			if (replyState.reply != null) {
				replyState.reply.getEntry().flags |= 8;
				articleView.updateReplyColor(replyState.reply);
			}

			setReplyMode(replyState.mode, replyState.text);
			// Reply options are hidden while replying to or editing a comment (modes 2 and 3).
			articleView.setReplyOptionsVisible(replyState.mode != 2 && replyState.mode != 3);
			if (replyState.mode == 0) {
				setBarVisible(articleBar, true);
				setBarVisible(commentBar, false);
			}
		}
	}

	/**
	 * Show a popup window of more user action. This action menu can be applied to
	 * a particular user who wrote the article.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showMoreMenu() {
		if (article == null)
			return;

		View anchor = articleBar.findViewById(R.id.menu_user_more);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PopupMenu popup = new PopupMenu(this, anchor);
			popup.setOnMenuItemClickListener(new ArticleMenuListener(this));
			inflateArticleMenu(popup.getMenu());

			popup.show();
		} else {
			ActionMenu menu = new ActionMenu(this);
			inflateArticleMenu(menu);
			MenuPopup popup = new MenuPopup(this);
			popup.addMenu(menu);

			popup.showAt(anchor);
		}
	}


	/**
	 * Show scrap/memo dialog
	 */
	private void showScrapDialog() {
		ScrollView layout = (ScrollView) View.inflate(this, R.layout.dlg_memo, null);
		final EditText editText = (EditText) layout.findViewById(R.id.txt_msg);

		new AlertDialog.Builder(this).setTitle(R.string.dlg_scrap_post)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new ScrapDialogListener(this, editText))
			.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * NFC에 붙였을 때 article url을 보내도록 등록한다.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setNfcPushUrl() {
		if (article != null) {
			String url = article.getUrl();
			getApp().setLocation(url);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// The location is recorded on every API level. The NFC push is set only on devices
				// that have an adapter, and any failure building the record is ignored so it
				// cannot interrupt showing the article.
				NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

				if (nfcAdapter != null) {
					try {
						NdefRecord[] ndefRecords = new NdefRecord[1];
						ndefRecords[0] = createUri(url);

						nfcAdapter.setNdefPushMessage(
							new NdefMessage(ndefRecords), this, this);
					} catch (Exception ignored) {
					}
				}
			}
		}
	}

	final boolean handleReplyMenuItem(MenuItem mi) {
		int id = mi.getItemId();
		if (selectedReply == null)
			return false;
		Reply selectedEntry = selectedReply.getEntry();
		// Handle read actions
		switch (id) {
			case R.id.menu_search_id_r:
				openSearchResults(selectedEntry.meta.memberId, true);
				break;
			case R.id.menu_search_id_r_reply:
				openSearchResults(selectedEntry.meta.memberId, false);
				break;
			case R.id.menu_msg_r:
				openMessageCompose(selectedEntry.meta.memberId, true);
				break;
			case R.id.menu_delete_r:
				confirmDelete(false, selectedEntry.postId);
				return true;
			case R.id.menu_share_r:
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT,
					(selectedEntry.meta.memberName != null ? selectedEntry.meta.memberName + " 님의 " : "") + "댓글 :");
				intent.putExtra(Intent.EXTRA_TEXT,
					Html.fromHtml(selectedEntry.body).toString() + " " + referer);
				startActivity(Intent.createChooser(intent, null));
				return true;
			case R.id.menu_report_r:
				showReportFragment(Integer.toString(selectedEntry.postId));
				return true;
		}

		// Find the top level reply that the selected reply belongs to
		int parentReplyIndex = 0;

		int i;
		int size = article.comments.size();
		for (i = 0; i < size; i++) {
			Reply entry = (Reply) article.comments.get(i);
			if (!entry.isNestedReply())
				parentReplyIndex = i;
			if (selectedEntry == entry) {
				break;
			}
		}

		// Id 0 on the parent thread is treated as closed to replies, so neither reply nor edit
		// proceeds past here.
		if (((Reply) article.comments.get(parentReplyIndex)).postId == 0) {
			Toast.makeText(this, R.string.error_reply_closed, Toast.LENGTH_SHORT).show();
			return true;
		}

		// Handle writing reply actions
		switch (id) {
			case R.id.menu_reply_r:
				setBarVisible(commentBar, true);
				setBarVisible(articleBar, false);
				String prefix = "";
				if (selectedEntry.isNestedReply() && selectedEntry.meta.memberName != null)
					// Replying to comment on comment
					prefix = selectedEntry.meta.memberName + "님//";

				// Replies always target the top-level thread index, even when a child reply was
				// picked. For a child whose author has a nickname, the input starts with
				// "nickname님//".
				startReply(2,
					new ItemCursor(selectedReply.thread, parentReplyIndex), prefix);
				break;
			case R.id.menu_edit_r:
				setBarVisible(commentBar, true);
				setBarVisible(articleBar, false);
				startReply(3, selectedReply,
					Html.fromHtml(selectedEntry.body).toString());
				break;
			default:
				return false;
		}

		return true;
	}

	final boolean handleArticleMenuItem(MenuItem mi) {
		BoardPost parsedArticle = article;
		int id = mi.getItemId();
		switch (id) {
			case R.id.menu_share_text:
				if (parsedArticle == null)
					return false;

				AppUtils.shareText(this, referer, parsedArticle.subject.toString(), parsedArticle.body);
				break;
			case R.id.menu_share:
				if (parsedArticle == null)
					return false;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "[클량] " + parsedArticle.subject);
				intent.putExtra(Intent.EXTRA_TEXT, referer);
				startActivity(Intent.createChooser(intent, null));
				break;
			case R.id.menu_edit:
				openEditor();
				break;
			case R.id.menu_delete:
				confirmDelete(true, Integer.parseInt(articleId, 10));
				break;
			case R.id.menu_report:
				showReportFragment(articleId);
				break;
			case R.id.menu_scrap:
				showScrapDialog();
				break;
			case R.id.menu_search_id:
				openSearchResults(parsedArticle.meta.memberId, true);
				break;
			case R.id.menu_search_id_r:
				openSearchResults(parsedArticle.meta.memberId, false);
				break;
			case R.id.menu_recommend:
				recommendArticle();
				break;
			case R.id.menu_msg:
				openMessageCompose(parsedArticle.meta.memberId, false);
				break;
			case R.id.menu_refresh:
				scrollPosition = articleView.getScrollY();
				loadUrl(1, referer);
				break;
			case R.id.menu_user_more:
				showMoreMenu();
				break;
			case R.id.menu_reply:
				setBarVisible(commentBar, true);
				setBarVisible(articleBar, false);
				// A new top-level comment pushes the previous state but leaves the input text as
				// it is.
				replyStack.add(replyState);
				replyState = new ReplyState(ArticleActivity.this,
					1, null);
				break;
			default:
				return super.onOptionsItemSelected(mi);
		}

		return true;
	}

	private void setMenuItemVisible(int menuId, boolean visible) {
		View view = articleBar.findViewById(menuId);
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void replyToComment(String prefix) {
		setBarVisible(commentBar, true);
		setBarVisible(articleBar, false);
		replyStack.add(replyState);
		replyState = new ReplyState(ArticleActivity.this,
			1, null);
		setReplyMode(1, prefix);
	}

	@Override
	public void onRequestFailed(int taskId, int errorCode) {
		super.onRequestFailed(taskId, errorCode);

		// Enable the edit box and reply button
		commentInput.setEnabled(true);
		replyButton.setEnabled(true);
		swipeRefresh.setRefreshing(false);

		updateSubmitButton();
	}

	@Override
	protected void loadUrl(int task_id, final String url) {
		swipeRefresh.setRefreshing(true);
		super.loadUrl(task_id, url);
	}

	@Override
	public void onArticleAction(View actionTarget, BoardPost parsedPost) {
		// Not needed to be handled
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onReplyAction(View actionTarget, ItemCursor selectedReply) {
		this.selectedReply = selectedReply;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PopupMenu popup = new PopupMenu(this, actionTarget);
			popup.setOnMenuItemClickListener(new ReplyMenuListener(this));
			inflateReplyMenu(popup.getMenu(), selectedReply);

			popup.show();
		} else {
			ActionMenu menu = new ActionMenu(this);
			inflateReplyMenu(menu, selectedReply);
			MenuPopup popup = new MenuPopup(this);
			popup.addMenu(menu);

			popup.showAt(actionTarget);
		}
	}

	@Override
	public void onLoginStateChanged(boolean busy) {
		updateActionVisibility();
		optionsMenuHelper.setRefreshing(false);
	}

	/**
	 * Parse response from server, and update UI if need.
	 */
	@Override
	public int onRequestResult(HttpDownloadTask task) {
		// Status starts at 2 and becomes 0 only when the body was read. pendingMessage is reset
		// here, so a message from an earlier request never carries over into onRequestStart.
		String result = null;
		int status = 2;
		pendingMessage = null;

		try {
			result = task.readBody();
			status = 0;
		} catch (Exception e) {
		}

		switch (task.getTag()) {
			case 1: {
				if (status != 2) {
					switch (articleLoader.fetchPage(this, result)) {
						case 0:
							break;
						default: {
							String message = AppUtils.extractAlertMessage(result);

							if (message != null) {
								runOnUiThread(new ToastAndFinishTask(ArticleActivity.this, message));
							} else
								status = 2;

							break;
						}
					}
				}
				break;
			}

			case 6: {
				if (status == 0) {
					String OK_MESSAGE = getResources().getString(R.string.msg_scrap_ok);
					String DUPLICATE_MESSAGE = getResources().getString(R.string.msg_scrap_already);

					// The OK text is checked before the duplicate text, so a page that holds both
					// counts as a success. A page with neither falls back to its alert text, which
					// may be null; a null message means no toast.
					int success = 0; // = not sure
					if (result.contains(OK_MESSAGE))
						success = 1; // = success

					else if (result.contains(DUPLICATE_MESSAGE))
						success = 2; // = duplicate post

					// pendingMessage에 결과에 따른 메시지를 넣는다.
					switch (success) {
						case 1:   // 성공
							pendingMessage = OK_MESSAGE;
							break;
						case 2:   // 이미 추가된 게시물
							pendingMessage = DUPLICATE_MESSAGE;
							break;
						default:  // 실패
							pendingMessage = AppUtils.extractAlertMessage(result);
							break;
					}
				}

				break;
			}
			default: {
				if (status == 0)
					pendingMessage = AppUtils.extractAlertMessage(result);

				break;
			}
		}

		return status;
	}

	/**
	 * Kill the progress dialog and respond to server's response.
	 */
	@Override
	public void onRequestStart(HttpDownloadTask task) {
		optionsMenuHelper.setRefreshing(false);

		switch (task.getTag()) {
			case 1:
				onArticleLoaded();

				break;
			// Tag 2 is a comment submit. A pendingMessage means the server answered with an alert,
			// so the typed text stays for another try. Only a silent answer clears the input and
			// pops the reply state. The article reloads in both cases.
			case 2:
				if (pendingMessage != null) {
					Toast.makeText(this, pendingMessage, Toast.LENGTH_SHORT).show();
				} else {
					commentInput.setText("");
					popReplyState();
					articleView.setReplyOptionsVisible(false);
				}
				updateSubmitButton();

				commentInput.setEnabled(true);
				loadUrl(1, referer);

				break;

			case 3:
			case 6:
			case 7: // report (ReportFragment)
				if (pendingMessage != null) {
					Toast.makeText(this, pendingMessage, Toast.LENGTH_SHORT).show();
				}
				break;
			case 4:
			case 5:
				if (pendingMessage != null) {
					Toast.makeText(this, pendingMessage, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.msg_deleted, Toast.LENGTH_SHORT).show();

					// Tag 4 leaves the article for its board list. Tag 5 reloads the article in
					// place.
					if (task.getTag() == 4) {
						// Close the article
						Intent intent = new Intent(this, TableActivity.class);
						intent.putExtra("bo_table", boardTable);
						// Clear up all Activities and launch the TableActivity again
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					} else
						loadUrl(1, referer);
				}

				break;
		}

		// The message is consumed once per request; onRequestResult fills it again for the next one.
		pendingMessage = null;
	}

	/**
	 * Hide the write and search buttons
	 */
	@Override
	public boolean canCreateMenu(Menu menu) {
		super.canCreateMenu(menu);
		setMenuItemVisible(menu, R.id.menu_write, false);
		setMenuItemVisible(menu, R.id.menu_search, false);
		return true;
	}

	@Override
	public boolean handleMenuItem(MenuItem item) {
		BoardPost post = this.article;
		switch (item.getItemId()) {
			case R.id.menu_share:
				AppUtils.shareText(this, referer, post.subject.toString(), post.body);
				return true;
		}

		return false;
	}

	/**
	 * Enable/disable the Reply button according to whether or not the comment
	 * input box is empty.
	 */
	protected void updateSubmitButton() {
		// Whitespace-only text counts as empty, because the text is trimmed before the length
		// check.
		if (commentInput.getText().toString().trim().length() < 1) {
			replyButton.setEnabled(false);
		} else {
			replyButton.setEnabled(true);
		}
	}

	@Override
	public void onRepliesLoaded() {
		// pendingAction -1 (initial) does nothing. After any call it becomes 0, so later calls
		// run the scroll task. Both tasks wait 150 ms before running.
		switch (pendingAction) {
			case 0:
				articleView.postDelayed(new PendingScrollTask(this),
					150L);
				break;
			case 1:
				articleView.postDelayed(new PendingReplyTask(this),
					150L);
				break;
		}

		pendingAction = 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_CANCELED) switch (requestCode) {
			case 2:
				if (getRequestManager().getState() != 1)
					loadUrl(1, referer);

				break;
		}
	}

	@Override
	public void onBackPressed() {
		if (!articleView.closeCustomView()) {
			boolean needToAsk;
			String comment = commentInput.getText().toString();

			// Asks before leaving unless the input is empty or holds only a short mention prefix.
			// For example, "abc님//" is 6 characters and needs no confirmation, while any text of
			// 15 or more characters does. Nothing happens here once the article view reports
			// everything loaded.
			needToAsk = !(TextUtils.isEmpty(comment) ||
				(comment.endsWith("님//") && comment.length() < 15));

			if (needToAsk) {
				new AlertDialog.Builder(this)
					.setMessage(R.string.msg_confirm_article_back)
					.setPositiveButton(android.R.string.yes, new BackPressDialogListener(ArticleActivity.this))
					.setNegativeButton(android.R.string.no, null).show();
			} else {
				// Each back press with a stacked reply state unwinds one reply level before the
				// activity itself closes.
				if (replyStack.empty())
					super.onBackPressed();
				else
					popReplyState();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == replyButton) {
			submitComment();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		articleView.requestLayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.activity_article);

		article = null;
		selectedReply = null;
		// The stack and base reply state must exist before onNewIntent below, because that call
		// starts a load whose completion reads replyState.mode.
		replyStack = new Stack();
		replyState = new ReplyState(ArticleActivity.this, 0, null);
		initViews();

		// Handle intent to build Uri
		onNewIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_article, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		articleView.destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_SPACE) {
				// Space scrolls forward by one full view height.
				articleView.scrollBy(0, articleView.getHeight());
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Handle intent to build Uri
		if (handleIntent(intent)) {
			// For example, board "free" and id "123" give board_link + "free&wr_id=123". Comment
			// pages and deletes reuse this URL.
			referer = AppUtils.getUrlFromRes(this, R.string.board_link) + boardTable;
			referer += "&wr_id=" + articleId;
			loadUrl(1, referer);
		} else
			runOnUiThread(new IntentFallbackTask(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		// The article is refreshed from the loader first. Article actions get the first chance;
		// reply actions are tried only when none matched.
		article = articleLoader.getArticle();
		boolean handled = handleArticleMenuItem(mi);

		if (!handled)
			handled = handleReplyMenuItem(mi);

		return handled;
	}

	@Override
	protected void onPause() {
		articleView.onPause();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		article = articleLoader.getArticle();
		if (article != null) {
			boolean isDeletable = (article.flags & 1) != 0;
			boolean loggedIn = getApp().getRepository().isLoggedIn();
			optionsMenuHelper.setMenuItemVisible(R.id.menu_search_id, article.meta.memberId != null);
			optionsMenuHelper.setMenuItemVisible(R.id.menu_msg, article.meta.memberId != null);
			optionsMenuHelper.setMenuItemVisible(R.id.menu_recommend, loggedIn && !isDeletable);
			optionsMenuHelper.setMenuItemVisible(R.id.menu_report, loggedIn && !isDeletable);
			optionsMenuHelper.setMenuItemVisible(R.id.menu_scrap, loggedIn);
			optionsMenuHelper.setMenuItemVisible(R.id.menu_edit, loggedIn && isDeletable);
			optionsMenuHelper.setMenuItemVisible(R.id.menu_delete, loggedIn && isDeletable);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean hasAGrantedPermission = grantResults.length > 0 &&
			grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (hasAGrantedPermission) {
			articleView.downloadAttachment();
		} else {
			Toast.makeText(this, "저장소 접근 권한이 없어 다운로드가 중지되었습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		articleView.onResume();
		super.onResume();
	}
}
