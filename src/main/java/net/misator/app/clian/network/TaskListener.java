package net.misator.app.clian.network;

/**
 * onTaskFinish runs on the background thread, before onPostExecute; onTaskResult runs on the main
 * thread after it.
 */
public interface TaskListener {
	public void onTaskResult(HttpDownloadTask task);
	public void onTaskFinish(HttpDownloadTask task);
}
