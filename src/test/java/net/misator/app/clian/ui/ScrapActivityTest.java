/*
 * Tests the scrap list of a logged-in member, loaded five at a time from the stub server. It
 * checks paging, opening a scrap, deleting one through the long-click menu, and a delete the
 * server refuses. Server data is read and changed under a lock on server.forum(). The tests wait
 * for the request manager to return to state 0 so that no load is still pending when rows are
 * compared.
 */
package net.misator.app.clian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.R;
import net.misator.app.clian.model.Scrap;
import net.misator.stub.forum.Forum;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScrapActivityTest extends ForumTestCase {

	/**
	 * Logs in on the stub server and also marks the repository as logged in.
	 */
	private void logInAs(String member) {
		logIn(member);
		((AingApplication) RuntimeEnvironment.getApplication()).getRepository().setLoggedIn(true);
	}

	/**
	 * Server order of the member's scraps, which the adapter order must match exactly.
	 */
	private List<Integer> serverScrapIds() {
		synchronized (server.forum()) {
			return server.forum().scraps("testuser").stream().map(s -> s.id).collect(Collectors.toList());
		}
	}

	private static List<Integer> rowIds(ScrapActivity activity) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < activity.adapter.getCount(); i++)
			ids.add(activity.adapter.getScrapAt(i).id);
		return ids;
	}

	/**
	 * Converts an adapter position to a child index by subtracting the first visible position; it
	 * returns null when that row is not laid out.
	 */
	private static View row(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Lists the member's scraps over two pages, opens one and deletes one through the context menu. */
	@Test
	public void listsOpensAndDeletes() {
		logInAs("testuser");
		ScrapActivity activity = Robolectric.buildActivity(ScrapActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_articles);
		// 6 scraps, 5 a page: scrolling to the end of the first page loads the second.
		waitFor(() -> activity.adapter.getCount() == 5);
		// Scrolling to position 5, the end of the first page, makes the list load the second page.
		list.setSelection(5);
		waitFor(() -> activity.adapter.getCount() == 6 && activity.getRequestManager().getState() == 0);
		assertEquals(serverScrapIds(), rowIds(activity));
		Scrap first = activity.adapter.getScrapAt(0);
		assertEquals("park", first.boardTable);
		assertEquals(62, first.postId);
		assertEquals("업데이트", first.memo.toString());

		// row() needs position 2 among the laid-out children, so the list is scrolled back to the
		// top first.
		list.setSelection(0);
		waitFor(() -> list.getFirstVisiblePosition() == 0);
		list.performItemClick(row(list, 2), 2, 2);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("news", open.getStringExtra("bo_table"));
		assertEquals("1", open.getStringExtra("wr_id"));

		// The id is read before the delete, because row 1 then holds the next scrap.
		int deleted = activity.adapter.getScrapAt(1).id;
		assertTrue(row(list, 1).performLongClick());
		// Item 0 of the long-click menu is delete; the list shrinks from 6 to 5 rows once the
		// server has removed the scrap.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> activity.adapter.getCount() == 5);
		assertFalse(serverScrapIds().contains(deleted));
		assertEquals(serverScrapIds(), rowIds(activity));
	}

	/** A delete on page 1, before page 2 is loaded, moves page 2's first scrap up: scrolling on shows every scrap once. */
	@Test
	public void deleteOnFirstPageKeepsTheNextPageWhole() {
		logInAs("testuser");
		synchronized (server.forum()) {
			// A seventh scrap makes page 2 hold two scraps; deleting one from page 1 shifts the
			// first of them onto page 1 on the server.
			server.forum().addScrap("testuser", "park", 61, "", Forum.now());
		}
		ScrapActivity activity = Robolectric.buildActivity(ScrapActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_articles);
		waitFor(() -> activity.adapter.getCount() == 5);
		row(list, 0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Waiting until the server holds 6 and no request is pending makes sure the delete
		// finished before page 2 is asked for.
		waitFor(() -> serverScrapIds().size() == 6 && activity.getRequestManager().getState() == 0);
		list.setSelection(5);
		waitFor(() -> activity.adapter.getCount() == 6 && activity.getRequestManager().getState() == 0);
		// Equal lists mean the second load neither repeated nor skipped a scrap after the shift.
		assertEquals(serverScrapIds(), rowIds(activity));
	}

	/** A delete the stand-in refuses (the scrap is already gone) shows its alert text and keeps the row. */
	@Test
	public void refusedDeleteShowsAlert() {
		logInAs("testuser");
		ScrapActivity activity = Robolectric.buildActivity(ScrapActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_articles);
		waitFor(() -> activity.adapter.getCount() == 5);
		synchronized (server.forum()) {
			// Removing the scrap on the server first makes the delete fail, so the server's
			// message comes back as a toast.
			server.forum().scraps.removeIf(s -> s.id == activity.adapter.getScrapAt(0).id);
		}
		row(list, 0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> "스크랩이 존재하지 않습니다.".equals(ShadowToast.getTextOfLatestToast()));
		// After a refused delete the row stays, so the count is still 5.
		assertEquals(5, activity.adapter.getCount());
	}
}
