/*
 * Test that doubles as a launcher. It builds MainActivity through its lifecycle against the local
 * forum server, then prints and dismisses a dialog if one is showing. For each page of the main
 * pager it selects the matching tab, waits until the page's board list has rows, and prints the
 * tab label and one line per row. Text is gathered by a depth-first walk that joins visible
 * TextViews.
 */
package net.misator.app.clian;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import net.misator.app.clian.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The run command (mvn -B test -Dtest=RunApp): starts the forum stand-in, launches MainActivity on the
 * Robolectric host and prints what the screen shows, tab by tab.
 */
public class RunApp extends ForumTestCase {
    @Test
    public void showMainScreen() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getLatestDialog may be null or already closed; only a showing dialog is printed, and it
        // is then dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView(), "  ");
            dialog.dismiss();
        }
        // On the Robolectric host the TabHost keeps its tabs as specs; the pager shows each tab's page.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_main);
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        // The loop pairs tab i with pager page i, taking the count from the pager's adapter.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabHost.setCurrentTab(i);
            // instantiateItem returns the page fragment for position i, so its view and list can
            // be inspected.
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            // Rows may arrive only after background work, so this waits for a non-empty list; a
            // list that stays empty fails the test at the wait's deadline.
            waitFor(() -> page.getView() != null && list(page).getCount() > 0);
            // The label is read from the Robolectric shadow of the current tab spec.
            System.out.println("== tab " + ((ShadowTabHost.ShadowTabSpec) Shadow.extract(((ShadowTabHost) Shadow.extract(tabHost)).getCurrentTabSpec())).getIndicatorLabel() + " ==");
            print(list(page), "  ");
        }
    }

    private static ListView list(Fragment page) {
        return (ListView) page.getView().findViewById(R.id.list_boards);
    }

    private static String describe(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        // Each TextView's text is followed by a space, which trim removes at the end; a view with
        // no visible text gives an empty string.
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        // Visibility is checked only for TextViews, so the children of a hidden ViewGroup are
        // still visited.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            text.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    private static void print(View view, String indent) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                // Each row is built fresh from the adapter with no recycled view, so every row is
                // printed, even one off screen.
                View row = list.getAdapter().getView(i, null, list);
                System.out.println(indent + describe(row));
            }
            return;
        }
        String text = describe(view);
        if (!text.isEmpty())
            System.out.println(indent + text);
    }
}
