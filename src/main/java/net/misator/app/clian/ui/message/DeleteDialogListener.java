/*
 * Runs a delete of the shown message once the user confirms. The positive button builds a GET to
 * the delete link for the activity's kind and message id, and runs it as request tag 2.
 */
package net.misator.app.clian.ui.message;

import android.content.DialogInterface;

import net.misator.app.clian.R;
import net.misator.app.clian.support.AppUtils;

import org.apache.http.client.methods.HttpGet;

class DeleteDialogListener implements DialogInterface.OnClickListener {
	final MessageDetailActivity activity;

	DeleteDialogListener(MessageDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// For kind "recv" and id "15", the query is "?kind=recv&me_id=15".
		String url = AppUtils.getUrlFromRes(activity, R.string.msgbox_delete_link)
				+ "?kind=" + activity.kind + "&me_id=" + activity.meId;
		HttpGet request = new HttpGet(url);
		activity.executeRequest(2, request);
	}
}
