package net.misator.app.clian.network;

/**
 * onTaskFinish runs on the background thread, before onPostExecute.
 */
public interface TaskListener {
	public void onTaskStart(HttpDownloadTask task);
	public void onTaskFinish(HttpDownloadTask task);
}
