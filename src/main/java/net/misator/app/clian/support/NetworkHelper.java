package net.misator.app.clian.support;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.R;
import net.misator.app.clian.network.HttpDownloadTask;
import net.misator.app.clian.network.TaskListener;

import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;

/**
 * Runs one request at a time. state is 0 idle, 1 busy, 2 failed.
 */
public class NetworkHelper implements TaskListener {
	private HttpDownloadTask currentTask;
	private GzipHttpClient httpClient;
	private Context mContext;
	private ImageLoader imageLoader;
	private int state;// 0 idle 1 busy 2 request failed
	// The state a finished task leaves: worked out on the download thread, taken over on the main thread.
	private int finishedState;
	private ResultListener listener;

	public NetworkHelper(Context context, AingApplication application) {

		mContext = context;
		httpClient = application.getClient();
		imageLoader = application.getCache();
		state = 0;
	}

	@Override
	public void onTaskResult(HttpDownloadTask task) {
		// Always signals prepare. In the failed state, it reports the failure and starts no
		// thread.
		state = finishedState;
		listener.onRequestPrepare();
		if (state == 2) {
			listener.onRequestFailed(task.getTag(), task.getResultCode());
			return;
		}
		listener.onRequestStart(task);

		Thread thread = new Thread(new ResourceReleaser(this, task));

		thread.start();

	}

	public boolean sendRequest(int network_tag, ResultListener listener,
			HttpUriRequest request) {

		// While busy, a new request is refused with a toast. A failed helper accepts one.
		if (state == 1) {
			Toast.makeText(mContext, R.string.wait_a_moment, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		state = 1;

		this.listener = listener;

		currentTask = new HttpDownloadTask(httpClient, this, network_tag,
				request);
		currentTask.execute();

		return true;
	}

	@Override
	public void onTaskFinish(HttpDownloadTask result) {
		if (result.getResultCode() != HttpStatus.SC_OK) {
			finishedState = 2;
		} else {
			// The listener's return value becomes the new state once the main thread gets the
			// task, so it must be 0, 1 or 2. Returning 1 keeps further sends refused.
			finishedState = listener.onRequestResult(result);
		}

	}

	public int getState() {
		return state;
	}

	public ImageLoader getImageLoader() {

		return this.imageLoader;
	}

	public String getCookieHeader() {
		String cookieHeader = "";
		CookieStore cookieStore = httpClient.getCookieStore();
		List<Cookie> cookies = cookieStore.getCookies();

		// Join all cookies as "name=value; name=value"
		synchronized (cookies) {
			if (cookies.size() != 0) {
				for (Cookie cookie : cookies) {
					cookieHeader += cookie.getName() + "=" + cookie.getValue()
							+ "; ";
				}

				// Trims the trailing "; ", so "a=1; b=2; " becomes "a=1; b=2". An empty store
				// gives "".
				cookieHeader = cookieHeader.substring(0,
						cookieHeader.length() - 2);
			}
		}
		return cookieHeader;
	}

	/**
	 * After this all fields are null, so no other method may be called.
	 */
	public void onDestroy() {

		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		imageLoader = null;
		httpClient = null;
		mContext = null;
		listener = null;
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore cookie store when saved
		Parcelable[] cookies = savedInstanceState
				.getParcelableArray("cookieStore");
		if (cookies != null) {
			CookieStore cookieStore = httpClient.getCookieStore();

			// Collect names of cookies already known
			synchronized (cookieStore) {
				Set<String> cookieNames = new HashSet<String>();
				for (Cookie c : cookieStore.getCookies()) {

					cookieNames.add(c.getName());
				}

				// Add saved cookies when current store does not contain it
				// already
				for (Parcelable parcelable : cookies) {
					ParcelableCookie pc = (ParcelableCookie) parcelable;
					if (!cookieNames.contains(pc.name)) {
						cookieStore.addCookie(pc.toCookie());
					}
				}
			}
		}
	}

	public void onSaveInstanceState(Bundle icicle) {
		// Save contents of current cookie store
		CookieStore cookieStore = httpClient.getCookieStore();
		List<Cookie> cookies = cookieStore.getCookies();

		synchronized (cookies) {
			int numCookies = cookies.size();
			// Nothing is written for an empty store. Restore then reads null and skips.
			if (numCookies != 0) {
				ParcelableCookie[] cookieArray = new ParcelableCookie[numCookies];

				int i = 0;
				for (Cookie c : cookies) {
					cookieArray[i] = new ParcelableCookie(c);
					i++;
				}
				icicle.putParcelableArray("cookieStore", cookieArray);
			}
		}
	}
}
