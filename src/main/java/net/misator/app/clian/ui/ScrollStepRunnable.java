/*
 * One step of the credits scroll: moves creditScroll 10 pixels further right with y kept at 0,
 * then calls scrollCredits again.
 */
package net.misator.app.clian.ui;

class ScrollStepRunnable implements Runnable {

	final CreditActivity activity;

	ScrollStepRunnable(final CreditActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {

		this.activity.creditScroll.scrollTo(this.activity.creditScroll.getScrollX() + 10, 0);
		this.activity.scrollCredits();
	}
}
