/*
 * Dialog fragment that collects a free-text reason and, on OK, builds a form-encoded POST of
 * board, post, parent and reason, then hands it to the host activity's executeRequest. The reason
 * field is captured when the dialog is built and read only on click. Cancel has no listener, so it
 * just closes the dialog and sends nothing.
 */
package net.misator.app.clian.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.misator.app.clian.R;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.ui.RequestActivity;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks for a reason and reports an article or a comment. Arguments: bo_table, wr_id (the reported
 * article or comment) and wr_parent (the open article).
 */
public class ReportFragment extends DialogFragment implements DialogInterface.OnClickListener {
	private EditText reasonInput;

	/**
	 * The arguments go through setArguments, so Android restores them when the fragment is
	 * recreated; the bundle must carry the three string keys read in onClick.
	 */
	public static ReportFragment newInstance(Bundle args) {
		ReportFragment fragment = new ReportFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View layout = View.inflate(getActivity(), R.layout.dlg_report, null);
		reasonInput = (EditText) layout.findViewById(R.id.txt_reason);

		return new AlertDialog.Builder(getActivity()).setTitle(R.string.dlg_report_post)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, this)
			.setNegativeButton(android.R.string.cancel, null).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Bundle args = getArguments();
		ArrayList<NameValuePair> postdata = new ArrayList<>();
		// A missing key gives a null value here rather than an error; getArguments itself must not
		// be null, which holds when the fragment came from newInstance with a non-null bundle.
		postdata.add(new BasicNameValuePair("bo_table", args.getString("bo_table")));
		postdata.add(new BasicNameValuePair("wr_id", args.getString("wr_id")));
		postdata.add(new BasicNameValuePair("wr_parent", args.getString("wr_parent")));
		postdata.add(new BasicNameValuePair("reason", reasonInput.getText().toString().trim()));

		// The target URL comes from a string resource through AppUtils; the host activity must be
		// a RequestActivity, or the cast below throws ClassCastException.
		HttpPost post = new HttpPost(AppUtils.getUrlFromRes(getActivity(), R.string.report_link));
		try {
			// The form is encoded as UTF-8, so a reason in any script keeps its characters.
			post.setEntity(new UrlEncodedFormEntity(postdata, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// 7: report; the host shows the alert text the server answers with.
		((RequestActivity) getActivity()).executeRequest(7, post);
	}
}
