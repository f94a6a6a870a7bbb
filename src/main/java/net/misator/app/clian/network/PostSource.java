package net.misator.app.clian.network;

import net.misator.app.clian.ui.BaseActivity;

public interface PostSource {
	String getName();
	
	String getPath();
	
	int fetchPage(BaseActivity from, String path);
	
	void clear();
}
