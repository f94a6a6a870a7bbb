/*
 * Callback reporting whether an operation is now in progress.
 */
package net.misator.app.clian.widget;

public interface StateListener {
	void onStateChanged (boolean inProgress);
}
