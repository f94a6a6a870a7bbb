/*
 * Handles taps in the message list. A tap on the footer view calls the activity's reload, and a
 * tap on any other row opens that message's detail screen, passing the box kind and the message id
 * as a string.
 */
package net.misator.app.clian.ui.message;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import net.misator.app.clian.model.Memo;

class ItemClickListener implements AdapterView.OnItemClickListener {
	final MessageActivity activity;

	ItemClickListener(MessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {

		// The footer is part of the list, so taps on it also arrive here, but no message sits at
		// its position.
		if (view == activity.listController.getView()) {
			activity.reload();
			return;
		}

		Memo memo = activity.adapter.getMessage(position);

		Intent intent = new Intent(activity, MessageDetailActivity.class);
		intent.putExtra("kind", activity.kind);
		intent.putExtra("me_id", Integer.toString(memo.memoId));
		activity.startActivity(intent);
	}
}
