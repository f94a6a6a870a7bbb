/*
 * Shows one message box (received, sent or saved) as a list with pull-to-refresh and a footer.
 * onNewIntent picks the kind and builds a fresh parser, adapter and referer URL, then wires the
 * listeners and reloads. loadUrl shows the loading state and fetches pages as tag 0.
 * onRequestStart then adds the parsed rows to the adapter, first clearing it when the fetched page
 * is the box's first page. Switching kinds from the menu puts the new kind on the current intent
 * and runs onNewIntent again, which rebuilds all of this state.
 */
package net.misator.app.clian.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import net.misator.app.clian.R;
import net.misator.app.clian.network.TableListParser;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.support.LoginManager;
import net.misator.app.clian.support.SearchParams;
import net.misator.app.clian.ui.BoardActivity;
import net.misator.app.clian.network.HttpDownloadTask;
import net.misator.app.clian.widget.FooterView;

public class MessageActivity extends BoardActivity {

	private final SearchParams paging = null;

	private ListView listView;
	private SwipeRefreshLayout refreshLayout;
	FooterView listController;

	MessageAdapter adapter;
	String kind;

	private void setupListeners() {
		refreshLayout.setOnRefreshListener(new RefreshListener(this));
		listView.setAdapter(adapter);
		// Clears the earlier scroll listener first, because setupListeners runs again on every
		// kind switch.
		listView.setOnScrollListener(null);
		if (paging == null)
			listView.setOnScrollListener(new ScrollListener(this));
		listView.setOnItemClickListener(new ItemClickListener(this));
	}

	/**
	 * Empties the list and the parser's page state, then fetches the first page (the referer URL)
	 * as tag 0.
	 */
	private void reloadList() {
		adapter.reset();
		adapter.notifyDataSetChanged();
		pageParser.clear();
		loadUrl(0, referer);
	}

	@Override
	public void onRequestFailed(int tag, int errorCode) {
		super.onRequestFailed(tag, errorCode);
		// The footer leaves its loading state and shows its hint again, using the parser's
		// next-page URL.
		listController.showHint(pageParser.getNextPageUrl(), paging);
		refreshLayout.setRefreshing(false);
	}

	@Override
	protected void loadUrl(int pos, String url) {
		// A null URL is ignored before any loading state is shown.
		if (url == null)
			return;

		refreshLayout.setRefreshing(true);
		listController.showLoading();
		super.loadUrl(pos, url);
	}

	@Override
	public void onLoginStateChanged(boolean loggedIn) {
		super.onLoginStateChanged(loggedIn);
		if (!loggedIn)
			finish();
	}

	@Override
	public void onRequestStart(HttpDownloadTask task) {

		switch (task.getTag()) {
		case 0:
			getApp().getRepository().setNotification(false);

			// When the fetched page is the first page (currentUrl equals referer), old rows are
			// dropped so a refresh does not duplicate them; later pages are appended.
			if (currentUrl.equals(referer))
				adapter.reset();
			adapter.addItems(((TableListParser) pageParser).getItems());
			adapter.notifyDataSetChanged();
			listController.showHint(pageUrl, paging);
			refreshLayout.setRefreshing(false);
			// Only a first-page load scrolls back to the top.
			if (currentUrl.equals(referer))
				listView.setSelectionAfterHeaderView();
			break;
		}
	}

	@Override
	public boolean canCreateMenu(Menu menu) {
		super.canCreateMenu(menu);
		setMenuItemVisible(menu, R.id.menu_write, true);
		setMenuItemVisible(menu, R.id.menu_search, false);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_table);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		refreshLayout.setColorSchemeResources(R.color.swipe_color_1,
				R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);

		listView = (ListView) findViewById(R.id.list_articles);

		listController = new FooterView(this);
		listController.attachTo(listView);

		onNewIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_message, menu);
		// Each box's menu hides the item for the box already shown; for example, kind "send" hides
		// menu_msg_send.
		setMenuItemVisible(menu, R.id.menu_msg_recv, !kind.equals("recv"));
		setMenuItemVisible(menu, R.id.menu_msg_send, !kind.equals("send"));
		setMenuItemVisible(menu, R.id.menu_msg_save, !kind.equals("save"));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String tableUrl = AppUtils.getUrlFromRes(this, R.string.msgbox_link);
		pageParser = new TableListParser(tableUrl);

		// A missing kind defaults to the received box.
		kind = intent.getStringExtra("kind");
		if (kind == null)
			kind = "recv";

		adapter = new MessageAdapter(this, getRequestManager().getImageLoader(),
				LoginManager.userId, kind);
		// The referer is the first-page URL, for kind "save" the box link plus "?kind=save".
		// reloadList and RefreshListener load it, and onRequestStart compares currentUrl against
		// it.
		referer = tableUrl + "?kind=" + kind;

		optionsMenuHelper.setTitle(AppUtils.getMessageLabel(this, kind));
		setupListeners();
		reloadList();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String newKind = null;

		switch (item.getItemId()) {
		case R.id.menu_write:
			Intent intent = new Intent(this, MessageComposeActivity.class);
			startActivity(intent);
			break;

		case R.id.menu_refresh:
			reloadList();
			break;

		case R.id.menu_msg_recv:
			newKind = "recv";
			break;
		case R.id.menu_msg_send:
			newKind = "send";
			break;
		case R.id.menu_msg_save:
			newKind = "save";
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		// Reusing the current intent makes onNewIntent rebuild the parser, adapter and referer,
		// and the menu is redrawn so the box items change.
		if (newKind != null) {
			getIntent().putExtra("kind", newKind);
			onNewIntent(getIntent());
			refreshOptionsMenu();
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		setMenuItemVisible(menu, R.id.menu_goto, false);
		setMenuItemVisible(menu, R.id.menu_memo, false);
		return true;
	}
}
