package net.misator.app.clian.widget;

/**
 * Single retry callback with no arguments.
 */
public interface RetryListener {
	void onRetry ();
}
