package net.misator.app.clian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.R;
import net.misator.app.clian.model.Post;
import net.misator.app.clian.ui.message.MessageComposeActivity;
import net.misator.stub.forum.Forum;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7, 8: reading an article with its comments, writing comments, the article's actions. */
public class ArticleActivityTest extends ForumTestCase {

	private void logIn(String member) {
		AingApplication app = (AingApplication) RuntimeEnvironment.getApplication();
		BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", server.login(member));
		cookie.setDomain("clien.net");
		cookie.setPath("/");
		app.getClient().getCookieStore().addCookie(cookie);
	}

	/** Opens the article as TableActivity does and waits until it and all its comment pages are shown. */
	private static ArticleActivity open(int id, int comments) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
			.putExtra("bo_table", "park").putExtra("wr_id", Integer.toString(id));
		ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
		settle(a, comments);
		return a;
	}

	private static void settle(ArticleActivity a, int comments) {
		waitFor(() -> a.getRequestManager().getState() == 0 && commentRows(a).size() == comments);
	}

	private <T> T stand(Supplier<T> read) {
		synchronized (server.forum()) {
			return read.get();
		}
	}

	private static ViewGroup container(ArticleActivity a) {
		return (ViewGroup) a.articleView.getChildAt(0);
	}

	/** The comment rows of the article view, in order. */
	private static List<View> commentRows(ArticleActivity a) {
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < container(a).getChildCount(); i++)
			if (container(a).getChildAt(i).getTag() instanceof View)
				rows.add(container(a).getChildAt(i));
		return rows;
	}

	private static List<String> commentTexts(ArticleActivity a) {
		List<String> texts = new ArrayList<>();
		for (View row : commentRows(a))
			texts.add(((TextView) row.findViewById(R.id.list_item_text)).getText().toString());
		return texts;
	}

	/** Picks an item of a comment's "more" popup. */
	private static void commentMenu(ArticleActivity a, int row, int item) {
		((View) commentRows(a).get(row).getTag()).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	private static void send(ArticleActivity a, String text) {
		((EditText) a.findViewById(R.id.txt_body)).setText(text);
		a.findViewById(R.id.btn_reply).performClick();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Job 6: subject, author, body, nested comments, and the second comment page merged into the first. */
	@Test
	public void showsArticleWithCommentPages() {
		synchronized (server.forum()) {
			for (int i = 1; i <= 8; i++) {
				Forum.Comment c = new Forum.Comment("park", 100 + i, 63, 0);
				c.author = "carol";
				c.content = "추가 댓글 " + i;
				c.date = Forum.now();
				server.forum().comments.add(c);
			}
		}
		// 12 comments, 10 a page: only both pages together give 12 rows.
		ArticleActivity a = open(63, 12);
		assertEquals("점심 메뉴 고민", ((TextView) a.findViewById(R.id.action_bar_title)).getText().toString());
		assertEquals("테스터", ((TextView) a.findViewById(R.id.action_bar_subtitle)).getText().toString());
		for (int i = 0; i < container(a).getChildCount(); i++)
			if (container(a).getChildAt(i) instanceof WebView)
				assertTrue(shadowOf((WebView) container(a).getChildAt(i)).getLastLoadDataWithBaseURL().data
					.contains("무엇을 먹을까요?"));
		List<String> texts = commentTexts(a);
		assertEquals("짜장면 어떠세요?", texts.get(0));
		assertEquals("맛있게 드세요.", texts.get(2));
		assertEquals("추가 댓글 8", texts.get(11));
		// The replies (to 64, and to that reply) are indented one level further than top-level comments.
		int top = commentRows(a).get(0).getPaddingLeft();
		assertTrue(commentRows(a).get(1).getPaddingLeft() > top);
		assertEquals(commentRows(a).get(1).getPaddingLeft(), commentRows(a).get(2).getPaddingLeft());
		assertEquals(top, commentRows(a).get(3).getPaddingLeft());
		assertEquals(top, commentRows(a).get(11).getPaddingLeft());
	}

	/** Job 7: a new comment (with the stamp), a reply, an edit, a delete; blank text and the back-press question. */
	@Test
	public void writesRepliesEditsAndDeletesComments() {
		logIn("testuser");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putBoolean("edit.stamp", true).commit();
		ArticleActivity a = open(63, 4);
		Button reply = (Button) a.findViewById(R.id.btn_reply);
		EditText input = (EditText) a.findViewById(R.id.txt_body);

		a.findViewById(R.id.menu_reply).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.comment_bar).getVisibility());
		input.setText("  \n ");
		assertFalse(reply.isEnabled());
		input.setText("긴 댓글을 쓰는 중입니다. 아직 안 보냈어요");
		assertTrue(reply.isEnabled());
		a.onBackPressed();
		assertEquals(a.getString(R.string.msg_confirm_article_back),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(a.isFinishing());

		send(a, "새 댓글입니다");
		settle(a, 5);
		Forum.Comment posted = stand(() -> server.forum().comments.get(server.forum().comments.size() - 1));
		assertEquals("testuser", posted.author);
		assertEquals("새 댓글입니다 ＊", posted.content);
		assertEquals(0, posted.parentId);
		assertEquals("새 댓글입니다 ＊", commentTexts(a).get(4));
		assertEquals("", input.getText().toString());

		// Reply to alice's 64: it goes into 64's thread, after 64's earlier replies.
		commentMenu(a, 0, R.id.menu_reply_r);
		assertEquals(a.getString(R.string.btn_reply_i), reply.getText().toString());
		send(a, "답글입니다");
		settle(a, 6);
		Forum.Comment answer = stand(() -> server.forum().comments.get(server.forum().comments.size() - 1));
		assertEquals(64, answer.parentId);
		assertEquals("답글입니다 ＊", commentTexts(a).get(3));

		// Edit one's own 65: the input starts with its text; an edit gets no second stamp.
		commentMenu(a, 1, R.id.menu_edit_r);
		assertEquals("좋네요!", input.getText().toString());
		send(a, "좋네요! 고쳤어요");
		settle(a, 6);
		waitFor(() -> commentTexts(a).get(1).equals("좋네요! 고쳤어요"));
		assertEquals("좋네요! 고쳤어요", stand(() -> server.forum().comment("park", 65).content));

		// Delete the new top-level comment (row 5, after 67).
		commentMenu(a, 5, R.id.menu_delete_r);
		confirm();
		settle(a, 5);
		assertNull(stand(() -> server.forum().comment("park", posted.id)));
		assertFalse(commentTexts(a).contains("새 댓글입니다 ＊"));
	}

	/** Job 8: recommend, scrap twice, report, search by the author, message the author, share. */
	@Test
	public void recommendsScrapsReportsAndLinks() {
		logIn("testuser");
		ArticleActivity a = open(62, 2);

		shadowOf(a).clickMenuItem(R.id.menu_recommend);
		waitFor(() -> "이 글을 추천하셨습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(6, (int) stand(() -> server.forum().post("park", 62).votes));

		for (int i = 0; i < 2; i++) {
			shadowOf(a).clickMenuItem(R.id.menu_scrap);
			((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_msg)).setText("나중에 읽기");
			confirm();
			String expected = a.getString(i == 0 ? R.string.msg_scrap_ok : R.string.msg_scrap_already);
			waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		}
		assertEquals("나중에 읽기", stand(() -> server.forum().scraps("testuser").get(0).memo));

		shadowOf(a).clickMenuItem(R.id.menu_report);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_reason) != null);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_reason)).setText("광고");
		confirm();
		waitFor(() -> stand(() -> server.forum().reports.size()) == 1);
		Forum.Report report = stand(() -> server.forum().reports.get(0));
		assertEquals("62", report.wrId);
		assertEquals("광고", report.reason);

		shadowOf(a).clickMenuItem(R.id.menu_search_id);
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(TableActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("3bob", search.getDataString());
		assertEquals("park", search.getBundleExtra(SearchManager.APP_DATA).getString("bo_table"));

		shadowOf(a).clickMenuItem(R.id.menu_msg);
		Intent message = shadowOf(a).getNextStartedActivity();
		assertEquals(MessageComposeActivity.class.getName(), message.getComponent().getClassName());
		assertEquals("bob", message.getStringExtra("id"));

		shadowOf(a).clickMenuItem(R.id.menu_share_text);
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("[클량] 안드로이드 업데이트 소식", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("새 버전이 나왔습니다."));
	}

	/** Job 8: deleting one's own article goes back to the board list, which no longer has it. */
	@Test
	public void deletesOwnArticle() {
		logIn("testuser");
		ArticleActivity a = open(59, 0);
		shadowOf(a).clickMenuItem(R.id.menu_delete);
		confirm();
		waitFor(a::isFinishing);
		assertNull(stand(() -> server.forum().post("park", 59)));
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals(TableActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TableActivity table = Robolectric.buildActivity(TableActivity.class, back).setup().get();
		ListView list = (ListView) table.findViewById(R.id.list_articles);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 10);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Post)
				assertTrue(((Post) list.getAdapter().getItem(i)).postId != 59);
		assertEquals(63, ((Post) list.getAdapter().getItem(0)).postId);
	}
}
