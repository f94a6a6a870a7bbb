/*
 * Base for tabbed screens. onCreate inflates the tab layout, sets up the TabHost, sets the
 * ViewPager's page margin from a dimension resource and links the two through a TabPagerAdapter.
 * Subclasses must call addTab after super.onCreate, because the adapter exists only from then on.
 */
package net.misator.app.clian.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import net.misator.app.clian.R;

public abstract class TabsActivity extends RequestActivity {
    TabPagerAdapter tabsAdapter;
    TabHost          tabHost;
    ViewPager        viewPager;

    private View createTabIndicator(int stringRes) {
        TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.tab_indicator,
                (ViewGroup) findViewById(android.R.id.tabs), false);
        indicator.setText(stringRes);
        return indicator;
    }

    protected void addTab(String tag, int stringRes, Class<?> clss, Bundle args) {
        // On Honeycomb and later the tab indicator is the plain label string; earlier versions get
        // the custom tab_indicator text view instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tabsAdapter.addTab(tabHost.newTabSpec(tag).setIndicator(
                    getResources().getString(stringRes)), clss, args);
        } else {
            tabsAdapter.addTab(tabHost.newTabSpec(tag).setIndicator(createTabIndicator(stringRes)),
                    clss, args);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before any tab is added, because this TabHost is found by id rather
        // than hosted by a TabActivity.
        tabHost.setup();

        viewPager = (ViewPager) findViewById(R.id.pager_main);
        int pageMargin = getResources().getDimensionPixelSize(R.dimen.page_margin_width);
        viewPager.setPageMargin(pageMargin);

        tabsAdapter = new TabPagerAdapter(this, tabHost, viewPager);
    }
}
