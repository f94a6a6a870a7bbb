package net.misator.app.clian.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import net.misator.app.clian.R;
import net.misator.app.clian.model.Scrap;
import net.misator.app.clian.network.HttpDownloadTask;
import net.misator.app.clian.network.ScrapListParser;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.widget.FooterView;
import net.misator.app.clian.widget.ScrapListAdapter;

import org.apache.http.client.methods.HttpGet;

/**
 * The member's scraps, page by page. Request tags: 0 loads a list page, 1 deletes one scrap.
 */
public class ScrapActivity extends BoardActivity implements SwipeRefreshLayout.OnRefreshListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private SwipeRefreshLayout refreshLayout;
	FooterView listController;

	ScrapListAdapter adapter;
	private String errorMsg;

	private void reloadList() {
		adapter.reset();
		adapter.notifyDataSetChanged();
		pageParser.clear();
		loadUrl(0, referer);
	}

	private void deleteScrap(int position) {
		String url = AppUtils.getUrlFromRes(this, R.string.scrap_delete_link)
				+ adapter.getScrapAt(position).id;
		executeRequest(1, new HttpGet(url));
	}

	@Override
	protected void loadUrl(int tag, String url) {
		if (url == null)
			return;

		refreshLayout.setRefreshing(true);
		listController.showLoading();
		super.loadUrl(tag, url);
	}

	@Override
	public void onRequestFailed(int tag, int errorCode) {
		// A delete the server refused shows its alert text; anything else the generic error.
		if (tag == 1 && errorMsg != null)
			Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
		else
			super.onRequestFailed(tag, errorCode);
		listController.showHint(pageUrl, null);
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onLoginStateChanged(boolean loggedIn) {
		super.onLoginStateChanged(loggedIn);
		// Scraps belong to the member, so logging out closes the screen.
		if (!loggedIn)
			finish();
	}

	@Override
	public int onRequestResult(HttpDownloadTask task) {
		if (task.getTag() != 1)
			return super.onRequestResult(task);

		// A delete answers with the list's first page again, or with an alert when it was refused.
		errorMsg = null;
		String body;
		try {
			body = task.readBody();
			errorMsg = AppUtils.extractAlertMessage(body);
		} catch (Exception e) {
			return 2;
		}
		if (errorMsg != null || pageParser.fetchPage(this, body) != 0)
			return 2;
		pageUrl = pageParser.getNextPageUrl();
		return 0;
	}

	@Override
	public void onRequestStart(HttpDownloadTask task) {
		switch (task.getTag()) {
		case 0:
		case 1:
			// A delete answers with the list's first page, which replaces the rows as a reload does.
			final boolean firstPage = task.getTag() == 1 || currentUrl.equals(referer);
			if (firstPage)
				adapter.reset();
			adapter.addItems(((ScrapListParser) pageParser).getItems());
			adapter.notifyDataSetChanged();
			listController.showHint(pageUrl, null);
			refreshLayout.setRefreshing(false);
			if (firstPage)
				listView.setSelectionAfterHeaderView();
			break;
		}
	}

	@Override
	public boolean canCreateMenu(Menu menu) {
		super.canCreateMenu(menu);
		setMenuItemVisible(menu, R.id.menu_write, false);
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
		refreshLayout.setOnRefreshListener(this);

		listView = (ListView) findViewById(R.id.list_articles);
		listController = new FooterView(this);
		listController.attachTo(listView);

		String listUrl = AppUtils.getUrlFromRes(this, R.string.scrap_list_link);
		pageParser = new ScrapListParser(listUrl);
		referer = listUrl;
		adapter = new ScrapListAdapter(this, getRequestManager().getImageLoader());

		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);

		optionsMenuHelper.setTitle(getString(R.string.act_scrap));
		reloadList();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v == listView) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The footer row gets no menu.
			if (info.position >= adapter.getCount())
				return;
			getMenuInflater().inflate(R.menu.ctx_scrap, menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_delete) {
			deleteScrap(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_table, menu);
		getMenuInflater().inflate(R.menu.menu_common, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			reloadList();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		setMenuItemVisible(menu, R.id.menu_goto, false);
		return true;
	}

	@Override
	public void onRefresh() {
		loadUrl(0, referer);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// The next page loads once the last row is visible.
		if (firstVisibleItem >= totalItemCount - visibleItemCount
				&& totalItemCount != 0 && pageUrl != null)
			reload();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer row loads the next page.
		if (view == listController.getView()) {
			reload();
			return;
		}

		Scrap scrap = adapter.getScrapAt(position);
		Intent intent = new Intent(this, ArticleActivity.class);
		intent.putExtra("bo_table", scrap.boardTable);
		intent.putExtra("wr_id", String.valueOf(scrap.postId));
		startActivity(intent);
	}
}
