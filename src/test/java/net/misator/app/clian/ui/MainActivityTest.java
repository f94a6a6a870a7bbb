/*
 * Tests the main screen: three tabs of board lists read from R.xml.board, and shortcut mode, where
 * picking a board returns a launcher shortcut. The static helpers tab, titles and click are shared
 * with TableActivityTest and HitActivityTest. tab polls until a tab's fragment has a list with the
 * expected row count, because the rows arrive through a loader after the fragment is built.
 */
package net.misator.app.clian.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the three tabs of boards from R.xml.board, and picking a board for a launcher shortcut. */
public class MainActivityTest extends ForumTestCase {
    /** The board list of tab i, once its loader has delivered that many rows. */
    static ListView tab(MainActivity a, int i, int count) {
        // Polls for the page fragment by the tag that FragmentPagerAdapter gives its pages,
        // "android:switcher:<pager id>:<position>"; the one-element array lets the lambda hand the
        // found list out, and the wait ends only when the row count matches exactly.
        a.tabHost.setCurrentTab(i);
        ListView[] l = { null };
        waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_main + ":" + i);
            l[0] = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.list_boards);
            return l[0] != null && l[0].getAdapter().getCount() == count;
        });
        return l[0];
    }

    /**
     * Each row is a Cursor, so titles reads its bo_title column in list order.
     */
    static List<String> titles(ListView l) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) l.getAdapter().getItem(i);
            out.add(c.getString(c.getColumnIndex("bo_title")));
        }
        return out;
    }

    static void click(ListView l, int position) {
        // Builds the row view from the adapter and uses the position as the row id, as the click
        // listeners expect.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
    }

    @Test
    public void startShowsThreeTabsOfBoards() {
        // the system may ask for memory back before any screen has built the image cache
        RuntimeEnvironment.getApplication().onLowMemory();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's TabHost keeps the tab specs instead of adding indicator views.
        assertEquals(3, a.tabsAdapter.getCount());
        // The outer shadowOf wraps the tab spec found by tag, which gives the label it was built
        // with.
        assertEquals(a.getString(R.string.main_party2_list), shadowOf(shadowOf(a.tabHost).getSpecByTag("party2_list")).getIndicatorLabel());
        // The tabs hold 4, 2 and 1 boards, and each tab has to be selected before its list is
        // created.
        assertEquals(Arrays.asList("모두의공원", "새로운소식", "강좌/사용기", "사진게시판"), titles(tab(a, 0, 4)));
        assertEquals(Arrays.asList("맥당", "자전거당"), titles(tab(a, 1, 2)));
        assertEquals(Arrays.asList("새 소모임"), titles(tab(a, 2, 1)));
    }

    @Test
    public void shortcutModeReturnsIntentOpeningTheBoard() {
        // ACTION_CREATE_SHORTCUT puts the screen in shortcut mode, where clicking a board sets a
        // result and finishes instead of opening the board.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        click(tab(a, 0, 4), 1);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("새로운소식", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // The nested shortcut intent is a VIEW intent that must open the picked board by itself,
        // listing 2 posts with post 2 first.
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_VIEW, shortcut.getAction());
        TableActivity t = TableActivityTest.open(shortcut, 2);
        assertEquals(2, t.listAdapter.getItemAt(0).postId);
        assertEquals("서비스 점검 안내", t.listAdapter.getItemAt(0).subject.toString());
    }
}
