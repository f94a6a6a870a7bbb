/*
 * Runs the memo screens under Robolectric against the test forum: MessageActivity lists a box,
 * MessageDetailActivity shows one memo and MessageComposeActivity writes one. Each test checks
 * both the screen and the forum's memo records afterwards. A test builds an activity and polls
 * with waitFor until the expected rows or views appear and its request manager is back at state 0;
 * only then does it assert. Every read or change of the forum holds the lock on server.forum().
 * The counts asserted come from the seed: six memos in testuser's receive box and ten memos in
 * all.
 */
package net.misator.app.clian.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.R;
import net.misator.app.clian.support.LoginManager;
import net.misator.stub.forum.Forum;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Memo boxes, one memo, reply, send, delete and save, logged in as testuser. */
public class MessageTest extends ForumTestCase {
	private AingApplication app;

	@Before
	public void login() {
		app = (AingApplication) RuntimeEnvironment.getApplication();
		// Besides the server login, the app-side LoginManager.userId and the repository's
		// logged-in flag are set directly, so each activity built below starts as testuser without
		// a login screen.
		logIn("testuser");
		LoginManager.userId = "testuser";
		app.getRepository().setLoggedIn(true);
	}

	/**
	 * Reads a member's box straight from the forum in Forum.box order, newest id first, with
	 * deleted memos and memos saved elsewhere left out as the kind requires, for comparison with
	 * what a screen lists.
	 */
	private List<String> subjects(String member, String kind) {
		synchronized (server.forum()) {
			return server.forum().box(member, kind).stream().map(m -> m.subject).collect(Collectors.toList());
		}
	}

	/**
	 * The adapter's subjects in row order, as the screen currently holds them.
	 */
	private static List<String> listed(MessageActivity a) {
		List<String> s = new ArrayList<>();
		for (int i = 0; i < a.adapter.getCount(); i++)
			s.add(a.adapter.getMessage(i).subject.toString());
		return s;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Finds a memo by subject; get() throws when none matches, so a changed seed subject fails the
	 * test here rather than in a later assertion.
	 */
	private Forum.Memo memo(String subject) {
		synchronized (server.forum()) {
			return server.forum().memos.stream().filter(m -> m.subject.equals(subject)).findFirst().get();
		}
	}

	/**
	 * Opens a memo the way a receive-box click does, with kind recv and the id as a string extra,
	 * and returns only when the body layout is visible, which the tests take as the memo being
	 * loaded.
	 */
	private MessageDetailActivity openDetail(Forum.Memo m) {
		Intent intent = new Intent(app, MessageDetailActivity.class).putExtra("kind", "recv")
				.putExtra("me_id", Integer.toString(m.id));
		MessageDetailActivity a = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
		waitFor(() -> a.findViewById(R.id.layout_body).getVisibility() == View.VISIBLE);
		return a;
	}

	@Test
	public void receiveBoxPagesSwitchesBoxesAndClosesOnLogout() {
		MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
		List<String> recv = subjects("testuser", "recv");
		assertEquals(6, recv.size()); // five a page
		// Both conditions are needed: the count shows that page 1 arrived, and state 0 shows that
		// the request manager has settled before the list is scrolled.
		waitFor(() -> a.adapter.getCount() == 5 && a.getRequestManager().getState() == 0);
		ListView lv = (ListView) a.findViewById(R.id.list_articles);
		lv.setSelection(lv.getCount() - 1); // the end of page 1 brings page 2
		waitFor(() -> a.adapter.getCount() == 6 && a.getRequestManager().getState() == 0);
		// Five plus one: both pages together equal the whole box, in the forum's order, with no
		// row repeated or lost.
		assertEquals(recv, listed(a));

		shadowOf(a).clickMenuItem(R.id.menu_msg_save);
		// Switching to the save box replaces the list, and the wait compares it with the forum's
		// save box on every poll.
		waitFor(() -> a.getRequestManager().getState() == 0 && listed(a).equals(subjects("testuser", "save")));
		assertEquals("save", a.kind);

		// Logging out through the repository alone, with no screen involved, must close the open
		// box.
		app.getRepository().logout();
		waitFor(a::isFinishing);
	}

	/** A memo deleted after page 1 was shown leaves no page 2: scrolling on adds no row twice. */
	@Test
	public void pagePastTheEndAddsNothing() {
		MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
		waitFor(() -> a.adapter.getCount() == 5 && a.getRequestManager().getState() == 0);
		// Deleting it for testuser only, by adding the member to its deleted set, takes it out of
		// testuser's boxes while page 1 stays on screen.
		Forum.Memo gone = memo("점심 같이");
		synchronized (server.forum()) {
			gone.deleted.add("testuser");
		}
		ListView lv = (ListView) a.findViewById(R.id.list_articles);
		lv.setSelection(lv.getCount() - 1);
		// A null pageUrl is what the test waits for as the end of the box.
		waitFor(() -> a.pageUrl == null && a.getRequestManager().getState() == 0);
		// Five memos remain and all five are already shown, so the count must not grow.
		assertEquals(5, a.adapter.getCount());
	}

	@Test
	public void memoOpensIsReadAndRepliedTo() {
		Forum.Memo m = memo("회의 일정"); // carol -> testuser, newest of the box
		synchronized (server.forum()) {
			// The memo is made unread first, so the check after opening proves that viewing it set
			// read.
			m.read = null;
		}
		MessageActivity list = Robolectric.buildActivity(MessageActivity.class).setup().get();
		waitFor(() -> list.adapter.getCount() > 0);
		ListView lv = (ListView) list.findViewById(R.id.list_articles);
		// The row is found by subject rather than by a fixed position, and that position is used
		// for both the position and the id of the click.
		int pos = listed(list).indexOf("회의 일정");
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		// Robolectric records the started intent without running it; the detail activity is then
		// built from that intent.
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(MessageDetailActivity.class.getName(), open.getComponent().getClassName());

		MessageDetailActivity a = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();
		waitFor(() -> a.findViewById(R.id.layout_body).getVisibility() == View.VISIBLE);
		View send = a.findViewById(R.id.layout_send);
		// The sender is shown by nick and the date as yyyy-MM-dd HH:mm, followed by the subject
		// and body as seeded.
		assertEquals("캐롤", text(send, R.id.list_item_nick));
		assertEquals("2013-05-02 11:00", text(send, R.id.list_item_date));
		assertEquals("회의 일정", text(a.getWindow().getDecorView(), R.id.list_item_text));
		assertEquals("다음 주 화요일입니다.", text(a.getWindow().getDecorView(), R.id.list_item_body));
		synchronized (server.forum()) {
			// Opening the memo set read on the forum's side.
			assertNotNull(m.read);
		}

		shadowOf(a).clickMenuItem(R.id.menu_write);
		Intent reply = shadowOf(a).getNextStartedActivity();
		MessageComposeActivity c = Robolectric.buildActivity(MessageComposeActivity.class, reply).setup().get();
		// The reply goes to the sender's id, carol, not to the shown nick. The subject gets the
		// prefix "Re) ". The body starts with two empty lines and quotes the original after "> ",
		// with a closing newline.
		assertEquals("carol", c.toField.getText().toString());
		assertEquals("Re) 회의 일정", c.titleField.getText().toString());
		assertEquals("\n\n> 다음 주 화요일입니다.\n", c.bodyField.getText().toString());

		// a memo that could not be read leaves nothing to reply to or share
		MessageDetailActivity gone = Robolectric.buildActivity(MessageDetailActivity.class,
				new Intent(open).putExtra("me_id", "999")).setup().get();
		// No memo has id 999, so loading fails and the activity finishes on its own; the menu
		// clicks after that must start nothing.
		waitFor(gone::isFinishing);
		shadowOf(gone).clickMenuItem(R.id.menu_write);
		shadowOf(gone).clickMenuItem(R.id.menu_share);
		assertNull(shadowOf(gone).getNextStartedActivity());
	}

	@Test
	public void sentMemoReachesRecipientAndSendBoxWithStamp() {
		// commit() writes the preference at once, before the compose screen is built; with
		// edit.stamp on, the sent body gets a stamp, checked below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("edit.stamp", true).commit();
		MessageComposeActivity c = Robolectric.buildActivity(MessageComposeActivity.class).setup().get();
		c.toField.setText("bob");
		c.titleField.setText("새 쪽지");
		c.bodyField.setText("본문입니다.");
		shadowOf(c).clickMenuItem(R.id.menu_send);
		waitFor(c::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("쪽지를 전달하였습니다."));
		// The new memo has the highest id, so it heads bob's receive box.
		assertEquals("새 쪽지", subjects("bob", "recv").get(0));
		// The stamp follows the typed body after one empty line.
		assertEquals("본문입니다.\n\n__withANN＊", memo("새 쪽지").body);

		MessageActivity a = Robolectric.buildActivity(MessageActivity.class,
				new Intent(app, MessageActivity.class).putExtra("kind", "send")).setup().get();
		// The send box must list exactly the forum's send box, newest first, so the new memo comes
		// first.
		waitFor(() -> a.adapter.getCount() > 0 && a.getRequestManager().getState() == 0);
		assertEquals(subjects("testuser", "send"), listed(a));
		assertEquals("새 쪽지", listed(a).get(0));
	}

	@Test
	public void saveAndDeleteCloseTheMemo() {
		Forum.Memo saved = memo("사진 감사"), deleted = memo("점심 같이");
		MessageDetailActivity a = openDetail(saved);
		// Saving moves the memo from the receive box to the save box, because its saved set gets
		// testuser, and then closes the screen.
		shadowOf(a).clickMenuItem(R.id.menu_scrap);
		waitFor(a::isFinishing);
		assertEquals("쪽지를 보관함에 저장하였습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(subjects("testuser", "save").contains("사진 감사"));
		assertFalse(subjects("testuser", "recv").contains("사진 감사"));

		MessageDetailActivity b = openDetail(deleted);
		shadowOf(b).clickMenuItem(R.id.menu_delete);
		// Delete asks first; only the positive button goes on to delete.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(b::isFinishing);
		assertEquals("쪽지를 삭제하였습니다.", ShadowToast.getTextOfLatestToast());
		synchronized (server.forum()) {
			// The memo is deleted for testuser only; it stays in the forum's memo list.
			assertTrue(deleted.deleted.contains("testuser"));
		}
	}

	@Test
	public void unknownRecipientKeepsTheForm() {
		MessageComposeActivity c = Robolectric.buildActivity(MessageComposeActivity.class).setup().get();
		c.toField.setText("nobody");
		c.titleField.setText("제목");
		c.bodyField.setText("내용");
		shadowOf(c).clickMenuItem(R.id.menu_send);
		// Waits for a toast and for a request manager state other than 1, so that the form can
		// then be checked.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && c.getRequestManager().getState() != 1);
		// The server's refusal reaches the user as this toast, with the member id quoted.
		assertEquals("회원아이디 'nobody' 은(는) 존재하지 않는 회원아이디 입니다.\n쪽지를 전송하지 않았습니다.",
				ShadowToast.getTextOfLatestToast());
		// Nothing is cleared or closed: the fields keep their text and stay editable, and send
		// stays enabled, so the user can correct the id.
		assertFalse(c.isFinishing());
		assertTrue(c.bodyField.isEnabled());
		assertEquals("nobody", c.toField.getText().toString());
		assertEquals("내용", c.bodyField.getText().toString());
		assertTrue(sendEnabled(c));
		synchronized (server.forum()) {
			// Still the ten seeded memos, so the refused memo was never stored.
			assertEquals(10, server.forum().memos.size());
		}
	}

	/**
	 * Builds a fresh menu and runs onCreateOptionsMenu and then onPrepareOptionsMenu on it, as the
	 * framework would, to read whether send is enabled for the fields' current text.
	 */
	private static boolean sendEnabled(MessageComposeActivity c) {
		Menu menu = new RoboMenu(c);
		c.onCreateOptionsMenu(menu);
		c.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_send).isEnabled();
	}

	@Test
	public void sendNeedsEveryFieldAndBackAsksFirst() {
		MessageComposeActivity c = Robolectric.buildActivity(MessageComposeActivity.class).setup().get();
		// Send stays disabled while any field is empty.
		assertFalse(sendEnabled(c));
		c.toField.setText("bob");
		c.titleField.setText("제목");
		assertFalse(sendEnabled(c));
		// A body of spaces alone counts as empty.
		c.bodyField.setText("  ");
		assertFalse(sendEnabled(c));
		c.bodyField.setText("내용");
		assertTrue(sendEnabled(c));
		// Clearing the title disables send again.
		c.titleField.setText("");
		assertFalse(sendEnabled(c));

		// With text in the form, back opens a confirmation instead of finishing, and its positive
		// button closes the screen.
		c.onBackPressed();
		assertFalse(c.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(c::isFinishing);
	}
}
