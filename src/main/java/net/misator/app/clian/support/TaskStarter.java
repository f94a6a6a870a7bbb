package net.misator.app.clian.support;

import net.misator.app.clian.network.HttpDownloadTask;

/**
 * Runs on the thread started in onTaskStart. It only releases the task's resources.
 */
class TaskStarter implements Runnable{

	final NetworkHelper manager;
	final HttpDownloadTask task;

	TaskStarter(NetworkHelper manager, HttpDownloadTask task) {
		this.manager = manager;
		this.task = task;
	}

	@Override
	public void run() {

			task.releaseResources();

		}

	}
