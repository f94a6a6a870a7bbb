/*
 * Single callback with no arguments, so a listener learns only that loading finished, not what was
 * added.
 */
package net.misator.app.clian.widget;

/**
 * Called once every reply view of the article has been added.
 */
public interface RepliesLoadedListener {
	void onRepliesLoaded ();
}
