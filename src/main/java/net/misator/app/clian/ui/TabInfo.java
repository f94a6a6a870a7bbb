package net.misator.app.clian.ui;

import android.os.Bundle;

/**
 * Class holding the information about a tab
 */
final class TabInfo {
    /**
     * Fragment class and arguments used by TabPagerAdapter.getItem to build this tab's page.
     */
    final Class fragmentClass;
    final Bundle  arguments;

    TabInfo(Class fragmentClass, Bundle args) {
        this.fragmentClass = fragmentClass;
        arguments = args;
    }
}
