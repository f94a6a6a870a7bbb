/*
 * Downscales an image attachment off the UI thread and writes the outcome into one slot of the
 * compose activity's draft. onPreExecute shows a progress dialog. doInBackground downscales the
 * first Uri against the draft's maxSize. onPostExecute stores the new Uri string and size at
 * index, then dismisses the dialog and refreshes the attachment buttons. The results array carries
 * the size from the background step to the UI step.
 */
package net.misator.app.clian.ui;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import net.misator.app.clian.R;
import net.misator.app.clian.support.AppUtils;

class AttachTask extends AsyncTask /* <Uri, Void, Uri> */ {

	final int index;
	final ComposeActivity activity;
	ProgressDialog progressDialog;

	AttachTask(final ComposeActivity activity, final int index) {
		super();
		this.activity = activity;
		this.index = index;
	}

	// receives the size of the processed attachment
	Long[] results;

	protected Uri downscale(final Uri... uris) {

		// Reset on every run so an earlier size never reaches handleResult; only uris[0] is
		// processed.
		results = new Long[] { 0L };

		return AppUtils.downscaleImage(activity, uris[0], activity.data.maxSize, results);
	}

	protected void handleResult(final Uri result) {

		if (result == null) {
			progressDialog.dismiss();
			return;
		}

		// An oversized result only shows a toast; the slot and its size keep their old values.
		if (activity.data.maxSize < results[0]) {

			Toast.makeText(activity, R.string.msg_attach_size, Toast.LENGTH_SHORT).show();
		}
		else {
			final String strResult = result.toString();

			String currentVal = (String) activity.data.fileSlots.get(index);

			// A leading '*' on the slot's current value is kept: current "*a" with result "b"
			// becomes "*b". Otherwise the plain Uri string is stored.
			if ((currentVal != null) && (currentVal.charAt(0) == '*')) {

				currentVal = "*" + result.toString();
			}
			else {
				currentVal = strResult;
			}

			activity.data.fileSlots.set(index, currentVal);
			activity.data.sizes.set(index, results[0]);
		}

		progressDialog.dismiss();

		activity.refreshAttachmentButtons();
	}

	@Override
	protected Object doInBackground(final Object... params) {

		return downscale((Uri[]) params);
	}

	@Override
	protected void onPostExecute(final Object result) {

		handleResult((Uri) result);
	}

	@Override
	protected void onPreExecute() {

		progressDialog = ProgressDialog.show(activity, "",
			"잠시 기다려주세요.");
	}
}
