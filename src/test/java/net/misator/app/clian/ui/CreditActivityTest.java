/*
 * Checks that the credits entry in the settings starts the credits screen, and that its content
 * scrolls over main-looper time. The scroll pauses with the activity, resumes after it and stops
 * at its end. The screen is driven by one ActivityController, so pause and resume run in the real
 * lifecycle order while the looper clock advances in steps.
 */
package net.misator.app.clian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;

import net.misator.app.clian.ForumTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CreditActivityTest extends ForumTestCase {

	/** The credits entry of the settings opens the credits, which scroll to their end, stopping while paused. */
	@Test
	@SuppressWarnings("deprecation")
	public void creditsScroll() {
		// Finds the adapter position whose item is the credit Preference itself, compared by
		// identity, and clicks that row; nothing is clicked if the key is not in the list.
		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class).setup().get();
		ListView prefList = pref.getListView();
		ListAdapter items = prefList.getAdapter();
		Preference credit = pref.findPreference("app.credit");
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i) == credit)
				prefList.performItemClick(items.getView(i, null, prefList), i, i);
		// Robolectric records the started intent instead of launching it, so the credits screen is
		// built from this intent next.
		Intent intent = shadowOf(pref).getNextStartedActivity();
		assertEquals(CreditActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<CreditActivity> controller = Robolectric.buildActivity(CreditActivity.class, intent).setup();
		CreditActivity activity = controller.get();
		// The layout starts invisible and is shown only once a second of main-looper time has
		// passed.
		assertEquals(View.INVISIBLE, activity.creditLayout.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, activity.creditLayout.getVisibility());
		// After one second the scroll offset must already be past 100 pixels, so this holds x for
		// the pause check.
		int x = activity.creditScroll.getScrollX();
		assertTrue("scrolled to " + x, x > 100);

		// While paused, a further second of looper time must leave the offset at x.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(x, activity.creditScroll.getScrollX());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.creditScroll.getScrollX() > x);
		// ... until their end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		// The final offset is the layout width minus the scroller width, which is the largest
		// horizontal offset the scroller can reach.
		assertEquals(activity.creditLayout.getWidth() - activity.creditScroll.getWidth(), activity.creditScroll.getScrollX());
	}
}
