/*
 * Callbacks NetworkHelper makes around a request; the return of onRequestResult, 0, 1 or 2,
 * becomes its state.
 */
package net.misator.app.clian.support;

import net.misator.app.clian.network.HttpDownloadTask;

public interface ResultListener {
	void onRequestPrepare();
	void onRequestStart(HttpDownloadTask httpTask);
	int onRequestResult(HttpDownloadTask httpTask);
	void onRequestFailed(int network_tag , int responseCode);
}
