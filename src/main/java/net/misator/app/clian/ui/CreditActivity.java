package net.misator.app.clian.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import net.misator.app.clian.R;

/**
 * Version information with the credits scrolling sideways, 10 pixels a step, until their end.
 * Scrolling stops while the screen is paused and goes on when it resumes.
 */
public class CreditActivity extends BaseActivity {

	/** Delay between two scroll steps, in milliseconds. */
	private static final int STEP_DELAY = 30;

	private final Handler handler = new Handler();
	private Animation aniLeft;
	private boolean started = false;

	HorizontalScrollView creditScroll;
	View creditLayout;

	/**
	 * Schedules the next scroll step unless the credits have reached their end.
	 */
	void scrollCredits() {
		started = true;
		if (creditScroll.getScrollX() < creditLayout.getWidth() - creditScroll.getWidth())
			handler.postDelayed(new ScrollStepRunnable(this), STEP_DELAY);
	}

	@Override
	public void onLoginStateChanged(boolean loginState) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit);
		optionsMenuHelper.setTitle(getString(R.string.act_credit));

		creditScroll = (HorizontalScrollView) findViewById(R.id.credit_scroll);
		creditLayout = findViewById(R.id.credit_layout);
		// The credits come in from the right.
		aniLeft = AnimationUtils.makeInAnimation(this, false);

		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.credit_version)).setText(getString(R.string.app_name) + " "
				+ getString(R.string.credit_version, version));
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.removeCallbacksAndMessages(null);
		if (started)
			scrollCredits();
		else
			handler.postDelayed(new StartScrollRunnable(this, aniLeft), 500);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}
}
