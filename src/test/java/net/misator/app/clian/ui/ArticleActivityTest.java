/*
 * Exercises ArticleActivity against the test forum. open starts it with the board and article ids,
 * and settle polls until the request manager is idle and the expected number of comment rows are
 * laid out. Comment rows are found as those children of the scroll view's container whose tag is a
 * View, their more button, which commentMenu clicks to reach the popup. Writes made through the UI
 * are checked on the server's forum under its lock through stand. The download test registers the
 * Downloads provider so the completion receiver can resolve the finished file.
 */
package net.misator.app.clian.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.R;
import net.misator.app.clian.ui.message.MessageComposeActivity;
import net.misator.stub.forum.Forum;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7, 8: reading an article with its comments, writing comments, the article's actions. */
public class ArticleActivityTest extends ForumTestCase {

	/** Opens the article as TableActivity does and waits until it and all its comment pages are shown. */
	private static ArticleActivity open(int id, int comments) {
		// The article id goes as a string extra, the form TableActivity sends.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
			.putExtra("bo_table", "park").putExtra("wr_id", Integer.toString(id));
		ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
		// Waits for every comment page, not just the first, so callers pass the article's total
		// comment count.
		settle(a, comments);
		return a;
	}

	private static void settle(ArticleActivity a, int comments) {
		// A matching row count alone could be a stale view during a reload, so the request manager
		// must also be idle.
		waitFor(() -> a.getRequestManager().getState() == 0 && commentRows(a).size() == comments);
	}

	private <T> T stand(Supplier<T> read) {
		// The forum is read under its lock, as all forum accesses in these tests are.
		synchronized (server.forum()) {
			return read.get();
		}
	}

	private static ViewGroup container(ArticleActivity a) {
		// The article view holds one child, the container of the body and the comment rows.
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
		// The popup's item listener is called directly with the item found by id.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	private static WebView body(ArticleActivity a) {
		// Returns the first WebView child, which is the article body.
		for (int i = 0; ; i++)
			if (container(a).getChildAt(i) instanceof WebView)
				return (WebView) container(a).getChildAt(i);
	}

	private static void send(ArticleActivity a, String text) {
		((EditText) a.findViewById(R.id.txt_body)).setText(text);
		// The same button sends a new comment, a reply or an edit, depending on the mode chosen
		// before: menu_reply, menu_reply_r or menu_edit_r.
		a.findViewById(R.id.btn_reply).performClick();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper by the dialog's button, such as starting the
		// request.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system's download provider: the local file of a finished download. */
	public static class Downloads extends ContentProvider {
		/**
		 * Static, because the provider instance is created by the framework. The test sets it
		 * before each completed download.
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Answers every query with one row whose DATA column is the file path, whatever the
			// URI. The receiver reads the local file from it.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { path });
			return c;
		}
		/**
		 * Only query is used; the other operations return empty values.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Subject, author, body, nested comments, and the second comment page merged into the first. */
	@Test
	public void showsArticleWithCommentPages() {
		synchronized (server.forum()) {
			// Adds eight comments by carol to article 63, which takes it from 4 to 12 comments.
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
		// The title and subtitle come from the subject and the author's nick.
		assertEquals("점심 메뉴 고민", ((TextView) a.findViewById(R.id.action_bar_title)).getText().toString());
		assertEquals("테스터", ((TextView) a.findViewById(R.id.action_bar_subtitle)).getText().toString());
		assertTrue(shadowOf(body(a)).getLastLoadDataWithBaseURL().data.contains("무엇을 먹을까요?"));
		List<String> texts = commentTexts(a);
		assertEquals("짜장면 어떠세요?", texts.get(0));
		assertEquals("맛있게 드세요.", texts.get(2));
		// Row 11 is the last comment added above, so it came from the second page.
		assertEquals("추가 댓글 8", texts.get(11));
		// The replies (to 64, and to that reply) are indented one level further than top-level comments.
		int top = commentRows(a).get(0).getPaddingLeft();
		// Row 1 replies to row 0, and row 2 replies to row 1, yet both share one indent, so
		// nesting stops at one level.
		assertTrue(commentRows(a).get(1).getPaddingLeft() > top);
		assertEquals(commentRows(a).get(1).getPaddingLeft(), commentRows(a).get(2).getPaddingLeft());
		assertEquals(top, commentRows(a).get(11).getPaddingLeft());

		// a link to another article reaches the running screen as a new intent
		a.onNewIntent(new Intent(a, ArticleActivity.class).putExtra("bo_table", "park").putExtra("wr_id", "62"));
		// The new article has 2 comments, so settle waits until the old 12 rows are replaced.
		settle(a, 2);
		assertEquals("안드로이드 업데이트 소식", ((TextView) a.findViewById(R.id.action_bar_title)).getText().toString());
	}

	/** A new comment (with the stamp), a reply, an edit, a delete; blank text and the back-press question. */
	@Test
	public void writesRepliesEditsAndDeletesComments() {
		logIn("testuser");
		// With the stamp setting on, a new comment is sent with " ＊" appended.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putBoolean("edit.stamp", true).commit();
		ArticleActivity a = open(63, 4);
		a.articleView.setSmoothScrollingEnabled(false); // no frames are drawn here to run a scroll animation
		Button reply = (Button) a.findViewById(R.id.btn_reply);
		EditText input = (EditText) a.findViewById(R.id.txt_body);

		a.findViewById(R.id.menu_reply).performClick();
		// Whitespace-only text keeps the send button disabled.
		input.setText("  \n ");
		assertFalse(reply.isEnabled());
		input.setText("긴 댓글을 쓰는 중입니다. 아직 안 보냈어요");
		assertTrue(reply.isEnabled());
		// With unsent text, back only asks for confirmation and does not finish.
		a.onBackPressed();
		assertEquals(a.getString(R.string.msg_confirm_article_back),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(a.isFinishing());

		send(a, "새 댓글입니다");
		// The new comment is at the end, row 4 of 5. It has no parent, and the input is cleared
		// after sending.
		settle(a, 5);
		Forum.Comment posted = stand(() -> server.forum().comments.get(server.forum().comments.size() - 1));
		assertEquals("새 댓글입니다 ＊", posted.content);
		assertEquals(0, posted.parentId);
		assertEquals("새 댓글입니다 ＊", commentTexts(a).get(4));
		assertEquals("", input.getText().toString());
		// The new comment, at the bottom, is scrolled into view.
		waitFor(() -> a.articleView.getScrollY() > 0
			&& a.articleView.getScrollY() == a.articleView.getChildAt(0).getHeight() - a.articleView.getHeight());

		// Reply to alice's 64: it goes into 64's thread, after 64's earlier replies; the view comes back to its offset.
		commentMenu(a, 0, R.id.menu_reply_r);
		// Choosing reply on a comment switches the send button's label.
		assertEquals(a.getString(R.string.btn_reply_i), reply.getText().toString());
		// The view is scrolled to 40 before sending. After the reply is posted it must return to
		// that offset, not jump to the end.
		a.articleView.scrollTo(0, 40);
		send(a, "답글입니다");
		settle(a, 6);
		waitFor(() -> a.articleView.getScrollY() == 40);
		Forum.Comment answer = stand(() -> server.forum().comments.get(server.forum().comments.size() - 1));
		// The reply to row 0, comment 64, lands at row 3, after 64's earlier replies in rows 1 and
		// 2.
		assertEquals(64, answer.parentId);
		assertEquals("답글입니다 ＊", commentTexts(a).get(3));

		// Edit one's own 65: the input starts with its text; an edit gets no second stamp.
		commentMenu(a, 1, R.id.menu_edit_r);
		// Editing prefills the input with the comment's current text.
		assertEquals("좋네요!", input.getText().toString());
		send(a, "좋네요! 고쳤어요");
		// An edit keeps the count at 6, so the changed text is awaited separately.
		settle(a, 6);
		waitFor(() -> commentTexts(a).get(1).equals("좋네요! 고쳤어요"));
		// The stored text has no stamp, although the stamp setting is still on.
		assertEquals("좋네요! 고쳤어요", stand(() -> server.forum().comment("park", 65).content));

		// Delete the new top-level comment (row 5, after 67).
		commentMenu(a, 5, R.id.menu_delete_r);
		// Deleting asks first; confirm accepts and runs the posted work.
		confirm();
		settle(a, 5);
		// The comment is gone from the server, and the list drops back to 5 rows.
		assertNull(stand(() -> server.forum().comment("park", posted.id)));
		assertFalse(commentTexts(a).contains("새 댓글입니다 ＊"));
	}

	/** Recommend, scrap twice, report, search by the author, message the author, share. */
	@Test
	public void recommendsScrapsReportsAndLinks() {
		logIn("testuser");
		ArticleActivity a = open(60, 1);
		// alice has a nick image: the subtitle shows her nick
		assertEquals("앨리스", ((TextView) a.findViewById(R.id.action_bar_subtitle)).getText().toString());

		shadowOf(a).clickMenuItem(R.id.menu_recommend);
		waitFor(() -> "이 글을 추천하셨습니다.".equals(ShadowToast.getTextOfLatestToast()));
		// The server's vote count for article 60 reads 4 after the single recommend.
		assertEquals(4, (int) stand(() -> server.forum().post("park", 60).votes));

		for (int i = 0; i < 2; i++) {
			shadowOf(a).clickMenuItem(R.id.menu_scrap);
			((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_msg)).setText("나중에 읽기");
			confirm();
			// The first scrap succeeds, and the second gets the "already scrapped" message.
			String expected = a.getString(i == 0 ? R.string.msg_scrap_ok : R.string.msg_scrap_already);
			waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		}
		// Only the first scrap's memo is stored.
		assertEquals("나중에 읽기", stand(() -> server.forum().scraps("testuser").get(0).memo));

		shadowOf(a).clickMenuItem(R.id.menu_report);
		// The report dialog appears only after something asynchronous, so the test waits for its
		// reason field.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_reason) != null);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_reason)).setText("광고");
		confirm();
		waitFor(() -> stand(() -> server.forum().reports.size()) == 1);
		Forum.Report report = stand(() -> server.forum().reports.get(0));
		assertEquals("60", report.wrId);
		assertEquals("광고", report.reason);

		shadowOf(a).clickMenuItem(R.id.menu_search_id);
		Intent search = shadowOf(a).getNextStartedActivity();
		// Mode 3 with the author id is the member-id search that SearchParams maps to mb_id,1. The
		// board goes in APP_DATA.
		assertEquals("3alice", search.getDataString());
		assertEquals("park", search.getBundleExtra(SearchManager.APP_DATA).getString("bo_table"));

		shadowOf(a).clickMenuItem(R.id.menu_msg);
		Intent message = shadowOf(a).getNextStartedActivity();
		assertEquals(MessageComposeActivity.class.getName(), message.getComponent().getClassName());
		// The compose screen receives the author's member id.
		assertEquals("alice", message.getStringExtra("id"));

		shadowOf(a).clickMenuItem(R.id.menu_share_text);
		// The started intent is a chooser. The actual share intent is its EXTRA_INTENT.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject is the article's subject with a fixed prefix in front.
		assertEquals("[클량] 주말 잘 보내셨나요", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("비가 많이 왔네요."));
	}

	/** Deleting one's own article goes back to the board list, which no longer has it. */
	@Test
	public void deletesOwnArticle() {
		logIn("testuser");
		ArticleActivity a = open(59, 0);
		shadowOf(a).clickMenuItem(R.id.menu_delete);
		confirm();
		// Deleting finishes the article screen once the server has confirmed.
		waitFor(a::isFinishing);
		assertNull(stand(() -> server.forum().post("park", 59)));
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals(TableActivity.class.getName(), back.getComponent().getClassName());
		// CLEAR_TOP lets an existing board screen below be reused rather than stacked again.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TableActivity table = Robolectric.buildActivity(TableActivity.class, back).setup().get();
		// (a list that fits on the screen goes on to load the next pages)
		waitFor(() -> table.listAdapter.getCount() >= 15 && table.getRequestManager().getState() == 0);
		// Article 63 is now first, and 59 appears nowhere in the list.
		assertEquals(63, table.listAdapter.getItemAt(0).postId);
		for (int i = 0; i < table.listAdapter.getCount(); i++)
			assertTrue(table.listAdapter.getItemAt(i).postId != 59);
	}

	/** The attachment link asks for the storage permission, enqueues the download, and the receiver
	 * moves the finished file into Downloads under the first free name. */
	@Test
	public void downloadsAttachment() throws Exception {
		byte[] bytes = "첨부 파일".getBytes(StandardCharsets.UTF_8);
		synchronized (server.forum()) {
			// Gives article 61 a text attachment in slot 0.
			server.forum().addUpload(server.forum().post("park", 61), 0, "note.txt", "text/plain", bytes);
		}
		// logIn returns the session id, which must appear in the download's Cookie header.
		String session = logIn("testuser");
		ArticleActivity a = open(61, 0);
		WebView body = body(a);
		String link = "http://clien.net/cs2/bbs/download.php?bo_table=park&wr_id=61&no=0";
		// Returning true means the app handles the download link itself instead of loading it in
		// the WebView.
		assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, link));
		// A confirmation dialog comes first; accepting it asks for the storage permission.
		confirm();
		String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		// The grant is delivered by calling the result callback directly.
		a.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor queued = dm.query(new DownloadManager.Query());
		queued.moveToFirst();
		long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		assertEquals(link, shadowOf(request).getUri().toString());
		// The session cookie is passed on so the download request is made as the logged-in member.
		assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "PHPSESSID=" + session)));

		// The download manager finished it into its own file; Downloads already holds a note.txt.
		File local = new File(a.getCacheDir(), "note.txt");
		// The file in the cache directory acts as the download manager's own output. The provider
		// registered under the "downloads" authority reports its path.
		Files.write(local.toPath(), bytes);
		Downloads.path = local.getPath();
		Robolectric.setupContentProvider(Downloads.class, "downloads");
		// The destination URI must be on that authority so the receiver's query reaches Downloads.
		request.setDestinationUri(Uri.parse("content://downloads/my_downloads/1"));
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		// A note.txt already in Downloads forces the move to pick the next free name, note_1.txt.
		Files.write(new File(dir, "note.txt").toPath(), new byte[] { 1 });
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// The receiver runs on the main looper, so the looper is idled before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		// The content ends up under note_1.txt, the cache copy is removed, and one completed
		// download is recorded.
		assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "note_1.txt").toPath()));
		assertFalse(local.exists());
		assertEquals(1, shadowOf(dm).getCompletedDownloadsCount());

		// a file name without an extension keeps its name
		File plain = new File(a.getCacheDir(), "README");
		Files.write(plain.toPath(), bytes);
		Downloads.path = plain.getPath();
		completeDownload(a, dm, "content://downloads/my_downloads/2", DownloadManager.STATUS_SUCCESSFUL);
		// With no existing README, the file keeps its exact name, with no number added.
		assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "README").toPath()));
		assertEquals(2, shadowOf(dm).getCompletedDownloadsCount());

		// a failed download whose local file no provider knows moves nothing
		completeDownload(a, dm, "content://nowhere/3", DownloadManager.STATUS_FAILED);
		// A failed download on an unknown provider moves nothing, and the completed count stays at
		// 2.
		assertEquals(2, shadowOf(dm).getCompletedDownloadsCount());
	}

	private static void completeDownload(ArticleActivity a, DownloadManager dm, String local, int status) {
		// The request URL is not checked; the receiver only looks at the destination and the
		// status.
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://clien.net/cs2/bbs/download.php"));
		long id = dm.enqueue(request);
		request.setDestinationUri(Uri.parse(local));
		shadowOf(request).setStatus(status);
		// Sends the same completion broadcast as the system would, then idles the looper so the
		// receiver has finished.
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
