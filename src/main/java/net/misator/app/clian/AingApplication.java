/*
 * Application object that owns the app-wide singletons. At start it reads preferences into
 * UserSettings, and on first use through any getter it builds the HTTP client, image cache and
 * login manager. The image cache folder depends on settings.cacheLocation, so loadSettings must
 * run before initialize; onCreate makes sure of that, and reloading settings rebuilds the cache.
 * It also keeps a lazily created analytics tracker, whose randomly chosen variant decides which
 * locations setLocation reports.
 */
package net.misator.app.clian;

import a.b.a.a.a.ak;
import a.b.a.a.a.aq;
import a.b.a.a.a.ay;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Random;

import net.misator.app.clian.provider.BoardDbHelper;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.support.GzipHttpClient;
import net.misator.app.clian.support.ImageLoader;
import net.misator.app.clian.support.LoginManager;
import net.misator.app.clian.ui.UserSettings;

public class AingApplication extends Application {
	public UserSettings settings = null;
	private BoardDbHelper provider;

	private GzipHttpClient client;
	private ImageLoader cache;
	private LoginManager repository;

	// analytics
	private ay tracker = null;
	/**
	 * Drawn from 0 to 2 when the tracker is made, so about one process in three gets variant 0.
	 */
	private int trackerVariant;

	/**
	 * Returns the folder for settings.cacheLocation (1 internal, 2 external), and falls back from
	 * external to internal when the external one can't be created. The result is null when
	 * location 1 fails or when cacheLocation has any other value. Settings must already be loaded.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private File prepareCacheDir() {
		File current = null;
		// index 1: internal cache, index 2: external cache
		File[] folders = { null, new File(getCacheDir(), "pants"), null };

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			folders[2] = new File(getExternalCacheDir(), ".pants");
		}
		else {
			folders[2] = new File(Environment.getExternalStorageDirectory(), ".pants");
		}

		// the selected folder keeps files from the last 18 hours, the other is emptied
		long threshold = System.currentTimeMillis() - 18 * 3600 * 1000;
		for (int i = 1; i < folders.length; i++) {
			// The kept folder's cutoff is 18 * 3600 * 1000 = 64,800,000 ms back, which fits in an
			// int; every other folder gets cutoff 0.
			AppUtils.deleteOldFiles(folders[i].getPath(), (i != settings.cacheLocation ? 0 : threshold));

			if (i == settings.cacheLocation) {
				current = folders[i];
				// When mkdirs fails and the folder doesn't already exist, this steps to the
				// previous slot. External (2) falls back to internal (1), which this loop has
				// already swept with cutoff 0 and now recreates. Internal falls back to the null
				// slot 0, which ends the loop.
				while (current != null && !current.mkdirs() && !current.isDirectory()) {
					current = folders[i - 1];
				}
			}
		}

		// File.delete removes a directory only when it is empty, so the unused folder goes once
		// its files are gone.
		for (int i = 1; i < folders.length; i++) {
			if (current != folders[i]) {
				folders[i].delete();
			}
		}

		return current;
	}

	/**
	 * The tracker is created only on Gingerbread or later; below that it stays null and each call
	 * tries again. Variant 0 uses the first tracker ID, and variants 1 and 2 share the second.
	 */
	private synchronized ay getTracker() {
		if (tracker == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			trackerVariant = (new Random()).nextInt(3);
			tracker = ak.z(this).s((trackerVariant == 0 ? "UA-00000000-1" : "UA-00000000-2"));
		}

		return tracker;
	}
	
	/**
	 * Builds a new UserSettings unless settings exist and force is false. The image cache is rebuilt
	 * only when a client exists, since its folder depends on cacheLocation.
	 */
	public void loadSettings(boolean force) {
		if (!force && settings != null) {
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String theme = prefs.getString("design.theme", "0");
		// The stored strings must hold decimal integers, or Integer.parseInt throws
		// NumberFormatException.
		int fontSize = Integer.parseInt(prefs.getString("design.body_size", "0"));
		
		settings = new UserSettings();
		settings.changed = false;
		settings.firstRun = prefs.getBoolean("system.firstrun", true);
		
		try {
			// A missing stored version defaults to versionCode - 1, and a first run adds one back.
			// For example, with versionCode 12 and no stored value, version becomes 11 and then
			// 12.
			settings.version = prefs.getInt("system.version", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode - 1);
			if (settings.firstRun) settings.version++;
		} catch (PackageManager.NameNotFoundException e) {
			settings.version = 0;
		}
		
		settings.hitEnabled = prefs.getBoolean("system.hit", true);
		settings.theme = Integer.parseInt(theme, 10);
		settings.fontSize = AppUtils.getFontSize(this, fontSize);
		settings.showImages = prefs.getBoolean("article.image", true);
		settings.articleStyle = prefs.getBoolean("article.style", true);
		settings.cacheLocation = Integer.parseInt(prefs.getString("cache.nick", "1"));
		
		// Without a client, initialize builds the cache later from these settings.
		if (client != null) {
			cache = new ImageLoader(client, prepareCacheDir());
		}
	}
	
	public void initialize() {
		// A null client marks the first call; later calls reuse the same three objects.
		if (client == null) {
			client = GzipHttpClient.newInstance("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0)", null);
			cache = new ImageLoader(client, prepareCacheDir());
			repository = new LoginManager(this, client);
			repository.handleLoginToggle(false, null);
		}
	}
	
	public GzipHttpClient getClient() {
		initialize();
		return client;
	}
	
	public ImageLoader getCache() {
		initialize();
		return cache;
	}
	
	public LoginManager getRepository() {
		initialize();
		return repository;
	}
	
	/**
	 * Created on first request, independently of initialize.
	 */
	public BoardDbHelper getProvider() {
		if (provider == null) {
			provider = new BoardDbHelper(this);
		}
		return provider;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		loadSettings(false);
	}

	@Override
	public void onLowMemory() {
		// the image cache exists only once a getter has run initialize
		if (cache != null)
			cache.clearCache();
		super.onLowMemory();
	}

	public synchronized void setLocation(String data) {
		ay tracker = getTracker();

		if (tracker != null && (trackerVariant != 0 || data.startsWith("http://"))) {
			tracker.set("&cd", data);
			tracker.g(aq.jg().jf());
		}
	}
}
