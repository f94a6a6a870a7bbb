/*
 * Spinner adapter that lists the titles of the given items' board entries. Items whose board is
 * null are skipped, so adapter positions can differ from indexes in the items array. Each
 * drop-down row's enabled state follows isEnabled.
 */
package net.misator.app.clian.spinner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class BoardSpinnerAdapter extends ArrayAdapter<String> {
	public BoardSpinnerAdapter(Context context, SpinnerItem[] items) {
		super(context, android.R.layout.simple_spinner_item);

		for (SpinnerItem item : items) {
			if (item.board != null) {
				add(item.board.getTitle());
			}
		}

		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);
		view.setEnabled(isEnabled(position));
		return view;
	}
}
