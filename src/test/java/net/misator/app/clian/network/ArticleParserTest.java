/*
 * Tests ArticleParser on article pages served by the local forum. Before each test a member is
 * logged in and an ArticleActivity is created for a board post. parse then fetches a post page
 * with the app's HTTP client and parses it with that activity's user preferences. Some tests first
 * edit the server's post data while holding the forum's lock.
 */
package net.misator.app.clian.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.model.BoardPost;
import net.misator.app.clian.model.Reply;
import net.misator.app.clian.ui.ArticleActivity;
import net.misator.stub.forum.Forum;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ArticleParser on the stand-in's article pages: comment nesting and permission flags, the own-post bit, hidden images. */
public class ArticleParserTest extends ForumTestCase {
	private AingApplication app;
	private ArticleActivity activity;

	@Before
	public void logInAndOpen() {
		app = (AingApplication) RuntimeEnvironment.getApplication();
		logIn("testuser");
		// The activity is only created, not started or resumed; the parser uses it as its context
		// and for getUserPrefs.
		activity = Robolectric.buildActivity(ArticleActivity.class, new Intent()
			.putExtra("bo_table", "park").putExtra("wr_id", "57")).create().get();
	}

	private BoardPost parse(int id) throws Exception {
		String html = EntityUtils.toString(app.getClient().execute(
			new HttpGet("http://clien.net/cs2/bbs/board.php?bo_table=park&wr_id=" + id)).getEntity(), "utf-8");
		ArticleParser parser = new ArticleParser("park", Integer.toString(id), activity.getUserPrefs(), 0);
		// A return value of 0 is treated as success, so any other value fails the test before the
		// article is read.
		assertEquals(0, parser.fetchPage(activity, html));
		return parser.getArticle();
	}

	@Test
	public void flagsNestedAndOwnComments() throws Exception {
		BoardPost own = parse(63);
		// Bit 1 of a post's flags marks the logged-in member's own post, and post 63 must have it
		// set.
		assertEquals(1, own.flags & 1);
		int[] ids = {64, 65, 66, 67};
		// 65 (testuser's) may be edited and deleted; 65 and 66 (a reply to a reply) are nested.
		int[] flags = {0, 1 | 2 | 4, 4, 0};
		String[] writers = {"alice", "testuser", "alice", "bob"};
		// Exactly four comments are expected, in page order; each is checked for id, flag bits and
		// writer.
		assertEquals(4, own.comments.size());
		for (int i = 0; i < 4; i++) {
			Reply c = (Reply) own.comments.get(i);
			assertEquals(ids[i], c.postId);
			assertEquals("comment " + ids[i], flags[i], c.flags);
			assertEquals(writers[i], c.meta.memberId);
		}
		assertEquals("2013-05-02 12:05", ((Reply) own.comments.get(1)).date);
		// 0 is expected when there is no further comment page.
		assertEquals(0, own.nextCommentPage);

		BoardPost others = parse(62);
		// A post by another member must have bit 1 clear.
		assertEquals(0, others.flags & 1);
		assertEquals("bob", others.meta.memberId);
		assertEquals(5, others.depth);
	}

	/**
	 * The hdpi qualifier means 240 dpi; 288 is nine tenths of 320 dp, and 162 is 288 × 9 / 16, a
	 * 16:9 frame.
	 */
	@Test
	@Config(qualifiers = "hdpi")
	public void embeddedVideoFitsTheScreenWidthInDips() throws Exception {
		// Post fields are changed while holding the forum object's lock, so the server thread that
		// reads them sees a whole edit.
		synchronized (server.forum()) {
			Forum.Post p = server.forum().post("park", 61);
			p.html = "html1";
			p.content = "<iframe width=\"640\" src=\"https://www.youtube.com/embed/abc\"></iframe>";
		}
		// 480 px at 240 dpi are 320 dp across, of which the video takes nine tenths
		assertTrue(parse(61).body.contains("<iframe width='288' height='162'"));
	}

	@Test
	public void hidesImagesUnlessArticleImageIsOn() throws Exception {
		synchronized (server.forum()) {
			// Adds an 8×8 PNG upload at index 0 to post 61, so its body has one image to show or
			// hide.
			server.forum().addUpload(server.forum().post("park", 61), 0, "photo.png", "image/png", Forum.png(8, 8, "x"));
		}
		// commit writes synchronously and loadSettings(true) reads the preferences into the app
		// again, so the next parse sees the new value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("article.image", false).commit();
		app.loadSettings(true);
		String hidden = parse(61).body;
		// With images off, the image src gets a custom scheme prefix and the page gets an element
		// with id c_bar.
		assertTrue(hidden.contains("src=\"xaigo://http://clien.net/cs2/data/file/park/61_0_"));
		assertTrue(hidden.contains("id='c_bar'"));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("article.image", true).commit();
		app.loadSettings(true);
		String shown = parse(61).body;
		// With images on, the image URL stays plain and the extra element is absent.
		assertTrue(shown.contains("src=\"http://clien.net/cs2/data/file/park/61_0_"));
		assertFalse(shown.contains("src=\"xaigo://"));
		assertFalse(shown.contains("id='c_bar'"));
	}
}
