package net.misator.app.clian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1 and 2: the three tabs of boards from R.xml.board, and picking a board for a launcher shortcut. */
public class MainActivityTest extends ForumTestCase {
    /** The board list of tab i, once its loader has delivered. */
    static ListView tab(MainActivity a, int i) {
        a.tabHost.setCurrentTab(i);
        waitFor(() -> {
            android.support.v4.app.Fragment f = a.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager_main + ":" + i);
            return f != null && f.getView() != null
                    && ((ListView) f.getView().findViewById(R.id.list_boards)).getAdapter().getCount() > 0;
        });
        return (ListView) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_main + ":" + i)
                .getView().findViewById(R.id.list_boards);
    }

    /** bo_title of each row (section headers included). */
    static List<String> titles(ListView l) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) l.getAdapter().getItem(i);
            out.add(c.getString(c.getColumnIndex("bo_title")));
        }
        return out;
    }

    /** Clicks a row the way the list does. */
    static void click(ListView l, int position) {
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
    }

    @Test
    public void startShowsThreeTabsOfBoards() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's TabHost keeps the specs itself instead of adding indicator views.
        int[] labels = { R.string.main_bbs_list, R.string.main_party1_list, R.string.main_party2_list };
        String[] tags = { "bbs_list", "party1_list", "party2_list" };
        for (int i = 0; i < 3; i++)
            assertEquals(a.getString(labels[i]), shadowOf(shadowOf(a.tabHost).getSpecByTag(tags[i])).getIndicatorLabel());
        assertEquals(3, a.tabsAdapter.getCount());
        assertEquals(Arrays.asList("모두의공원", "새로운소식", "강좌/사용기", "사진게시판"), titles(tab(a, 0)));
        assertEquals(Arrays.asList("맥당", "자전거당"), titles(tab(a, 1)));
        assertEquals(Arrays.asList("새 소모임"), titles(tab(a, 2)));

        click(tab(a, 1), 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TableActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cm_bike", next.getStringExtra("bo_table"));
    }

    @Test
    public void shortcutModeReturnsIntentOpeningTheBoard() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        click(tab(a, 0), 1);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("새로운소식", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_VIEW, shortcut.getAction());
        TableActivity t = Robolectric.buildActivity(TableActivity.class, shortcut).setup().get();
        waitFor(() -> t.listAdapter.getCount() == 2);
        assertEquals(2, t.listAdapter.getItemAt(0).postId);
        assertEquals("서비스 점검 안내", t.listAdapter.getItemAt(0).content.toString());
    }
}
