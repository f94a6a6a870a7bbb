package net.misator.app.clian.ui;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives every tab an empty placeholder view; the ViewPager shows the real page.
 */
class DummyTabContentFactory implements TabHost.TabContentFactory {
    private final Context mContext;

    DummyTabContentFactory(Context context) {
        mContext = context;
    }

    @Override
    public View createTabContent(String tag) {
        View v = new View(mContext);
        v.setMinimumWidth(0);
        v.setMinimumHeight(0);
        return v;
    }
}
