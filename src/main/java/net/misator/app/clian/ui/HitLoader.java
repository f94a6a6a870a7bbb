package net.misator.app.clian.ui;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import net.misator.app.clian.R;
import net.misator.app.clian.support.AppUtils;

/**
 * Sets up HitActivity for the board in the intent, then shows the cached hit list while it is
 * fresh, or requests it again (tag 0; HitActivity.onRequestStart writes the cache).
 */
class HitLoader implements Runnable {
	final HitActivity activity;
	final Intent intent;

	HitLoader(HitActivity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	/**
	 * Returns null when the file cannot be read.
	 */
	private String readCache(File file) {
		try {
			final StringBuilder builder = new StringBuilder();
			final BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				final char[] buffer = new char[4096];
				int count;
				while ((count = reader.read(buffer)) != -1)
					builder.append(buffer, 0, count);
			} finally {
				reader.close();
			}
			return builder.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void run() {
		if (!activity.prepareFromIntent(intent)) {
			activity.finish();
			return;
		}
		activity.setupListeners();

		// The first (and only) page of the list; menu_refresh reloads it.
		activity.referer = AppUtils.getUrlFromRes(activity, R.string.hit_link) + activity.boardTable;

		if (activity.cacheFresh) {
			final String json = readCache(new File(activity.getCacheDir(), "hit_" + activity.boardTable + ".json"));
			if (json != null && activity.pageParser.fetchPage(activity, json) == 0) {
				// The cached list counts as the referer page, so the list starts at the top.
				activity.currentUrl = activity.referer;
				activity.resetList();
				return;
			}
		}
		activity.loadUrl(0, activity.referer);
	}
}
