/*
 * Starts the credits display. It plays aniLeft on creditLayout and makes the layout visible, so
 * the layout appears as its animation begins. It then sets the scroll position to x=1 and hands
 * over to scrollCredits, whose steps move on from there.
 */
package net.misator.app.clian.ui;

import android.view.View;
import android.view.animation.Animation;

class StartScrollRunnable implements Runnable {

	final Animation aniLeft;

	final CreditActivity activity;

	StartScrollRunnable(final CreditActivity activity,
		final Animation aniLeft) {
		super();
		this.activity = activity;
		this.aniLeft = aniLeft;
	}

	@Override
	public void run() {

		this.activity.creditLayout.startAnimation(this.aniLeft);
		this.activity.creditLayout.setVisibility(View.VISIBLE);

		this.activity.creditScroll.scrollTo(1, 0);
		this.activity.scrollCredits();
	}
}
