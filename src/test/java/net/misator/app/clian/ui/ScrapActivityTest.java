package net.misator.app.clian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.List;
import java.util.stream.Collectors;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.R;
import net.misator.app.clian.model.Comment;
import net.misator.stub.forum.Forum;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScrapActivityTest extends ForumTestCase {

	private void logIn(String member) {
		AingApplication app = (AingApplication) RuntimeEnvironment.getApplication();
		BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", server.login(member));
		cookie.setDomain("clien.net");
		cookie.setPath("/");
		app.getClient().getCookieStore().addCookie(cookie);
		app.getRepository().setLoggedIn(true);
	}

	private List<Integer> serverScrapIds() {
		synchronized (server.forum()) {
			return server.forum().scraps("testuser").stream().map(s -> s.id).collect(Collectors.toList());
		}
	}

	private static List<Integer> rowIds(ScrapActivity activity) {
		List<Integer> ids = new java.util.ArrayList<>();
		for (int i = 0; i < activity.adapter.getCount(); i++)
			ids.add(activity.adapter.getScrapAt(i).id);
		return ids;
	}

	/** Lists the member's scraps over two pages, opens one and deletes one through the context menu. */
	@Test
	public void listsOpensAndDeletes() {
		logIn("testuser");
		ScrapActivity activity = Robolectric.buildActivity(ScrapActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_articles);
		// 6 scraps, 5 a page: the end of the first page loads the second.
		waitFor(() -> { System.out.println("DBG " + rowIds(activity) + activity.adapter.getCount() + " " + activity.getRequestManager().getState() + " " + activity.pageUrl + " " + activity.isFinishing()); return activity.adapter.getCount() == 6 && activity.getRequestManager().getState() == 0; });
		assertEquals(serverScrapIds(), rowIds(activity));
		Comment first = activity.adapter.getScrapAt(0);
		assertEquals("park", first.boardTable);
		assertEquals(62, first.postId);
		assertEquals("업데이트", first.signature.toString());

		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("news", open.getStringExtra("bo_table"));
		assertEquals("1", open.getStringExtra("wr_id"));

		int deleted = activity.adapter.getScrapAt(1).id;
		assertTrue(list.getChildAt(1).performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> activity.adapter.getCount() == 5);
		assertFalse(serverScrapIds().contains(deleted));
		assertEquals(serverScrapIds(), rowIds(activity));
	}
}
