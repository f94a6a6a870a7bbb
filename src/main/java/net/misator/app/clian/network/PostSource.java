package net.misator.app.clian.network;

import net.misator.app.clian.ui.BaseActivity;

/**
 * Contract for a paged post list: neighbouring page URLs, fetching a path, and clearing.
 */
public interface PostSource {
	String getPrevPageUrl();
	
	String getNextPageUrl();
	
	int fetchPage(BaseActivity from, String path);
	
	void clear();
}
