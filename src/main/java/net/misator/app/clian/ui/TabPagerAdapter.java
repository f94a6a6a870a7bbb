/*
 * Keeps a TabHost and a ViewPager in step and supplies the pager's fragments. addTab stores a
 * TabInfo with the fragment class and its arguments, adds the tab with placeholder content and
 * refreshes the pager count. getItem later builds each fragment from its TabInfo. Tab indexes and
 * page positions match because tabInfos and the TabHost receive tabs in the same order.
 */
package net.misator.app.clian.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import java.util.ArrayList;

public class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
    private final Context         mContext;
    private final TabHost         tabHost;
    private final ViewPager       viewPager;
    private final ArrayList tabInfos = new ArrayList();

    public TabPagerAdapter(android.support.v4.app.FragmentActivity activity, TabHost tabHost, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
        this.tabHost = tabHost;
        this.viewPager = pager;
        // Wiring in both directions: tab changes move the pager, and onPageSelected() moves the tab.
        this.tabHost.setOnTabChangedListener(this);
        this.viewPager.setAdapter(this);
        this.viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // The tab's own content is a placeholder from DummyTabContentFactory; the visible page
        // comes from the pager.
        tabSpec.setContent(new DummyTabContentFactory(mContext));
        TabInfo info = new TabInfo(clss, args);
        tabInfos.add(info);
        tabHost.addTab(tabSpec);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tabInfos.size();
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        TabInfo info = (TabInfo) tabInfos.get(position);
        // Creates the fragment by class name with the stored arguments attached;
        // FragmentPagerAdapter calls getItem only when it has no existing fragment for that
        // position.
        return android.support.v4.app.Fragment.instantiate(mContext, info.fragmentClass.getName(),
                info.arguments);
    }

    public void onTabChanged(String tabId) {
        int position = tabHost.getCurrentTab();
        // The current tab index is used directly as the page position, which works because both
        // were filled in the same order.
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onPageSelected(int position) {
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
