/*
 * Wraps one download task so that its releaseResources call can be handed to a thread as a
 * Runnable.
 */
package net.misator.app.clian.support;

import net.misator.app.clian.network.HttpDownloadTask;

/**
 * Runs on the thread started in onTaskResult. It only releases the task's resources.
 */
class ResourceReleaser implements Runnable{

	final NetworkHelper manager;
	final HttpDownloadTask task;

	ResourceReleaser(NetworkHelper manager, HttpDownloadTask task) {
		this.manager = manager;
		this.task = task;
	}

	@Override
	public void run() {

			task.releaseResources();

		}

	}
