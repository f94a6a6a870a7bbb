/*
 * Click handler for action-bar title views that asks the shared ActionBarHelper to go back.
 */
package net.misator.app.clian.support;

import android.view.View;

class ActionBarClickListener implements View.OnClickListener {

	final ActionBarHelper helper;

	ActionBarClickListener(ActionBarHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onClick(View v) {
		this.helper.goBack();
	}

}
