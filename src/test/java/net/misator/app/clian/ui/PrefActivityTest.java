/*
 * Tests the settings screen: preference values set there show on the next article screen, and
 * changing the cache-folder setting moves the image cache. ListPreference.setValue and
 * CheckBoxPreference.setChecked store the value in shared preferences, which the article screen
 * reads when it is built. The article HTML is read back from the WebView shadow's last
 * loadDataWithBaseURL call.
 */
package net.misator.app.clian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.R;
import net.misator.app.clian.support.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PrefActivityTest extends ForumTestCase {

	/**
	 * Depth-first search of the view tree that returns the first WebView found, or null when there
	 * is none.
	 */
	private static WebView findWebView(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}

	/** Black theme, a larger body font and images off, set on the settings screen, show on the article opened next. */
	@Test
	@SuppressWarnings("deprecation")
	public void changesShowOnTheNextScreen() {
		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class).setup().get();
		((ListPreference) pref.findPreference("design.theme")).setValue("1");
		((ListPreference) pref.findPreference("design.body_size")).setValue("2");
		((CheckBoxPreference) pref.findPreference("article.image")).setChecked(false);

		// Opens article 3 of the "image" board, so the body contains images and the image setting
		// has something to act on.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
				.putExtra("bo_table", "image").putExtra("wr_id", "3");
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
		assertEquals(R.style.Theme_clienBlack, (int) shadowOf(article).callGetThemeResId());

		// The WebView and its loaded data appear only after the article loads, so both are polled
		// before the HTML is read.
		waitFor(() -> findWebView(article.articleView) != null
				&& shadowOf(findWebView(article.articleView)).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(findWebView(article.articleView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("color:#dddddd;background-color:#000000;"));
		assertTrue(html, html.contains("font-size:" + AppUtils.getFontSize(article, 2) + "px;"));
		assertTrue(html, html.contains("<img src=\"xaigo://http://clien.net/cs2/data/file/image/"));
		assertTrue(html, html.contains("id='c_bar'><button onclick='showImage();'>"));
	}

	/** Choosing the external cache folder moves the image cache there and empties the internal one. */
	@Test
	@SuppressWarnings("deprecation")
	public void cacheFolderChangeMovesTheImageCache() throws Exception {
		AingApplication app = (AingApplication) RuntimeEnvironment.getApplication();
		File internal = new File(app.getCacheDir(), "pants"), external = new File(app.getExternalCacheDir(), ".pants");
		// getCache() runs before the file is made; createNewFile returns true only when it creates
		// a new file, and it needs the "pants" folder to exist.
		app.getCache();
		assertTrue(new File(internal, "nick.gif").createNewFile());

		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class).setup().get();
		((ListPreference) pref.findPreference("cache.nick")).setValue("2");
		assertFalse(internal.exists());
		assertTrue(external.isDirectory());
	}
}
