/*
 * List adapter for category names. Each row shows a colour swatch and the category text, and an
 * empty name is shown as "전체". Rows are inflated once and reused.
 */
package net.misator.app.clian.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.misator.app.clian.R;
import net.misator.app.clian.support.AppUtils;

class CategoryAdapter extends ArrayAdapter<String> {
    final CategoryActivity activity;

    private LayoutInflater inflater;

    public CategoryAdapter(CategoryActivity activity, Context context, int resource,
            ArrayList<String> objects) {
        super(context, resource, objects);

        this.activity = activity;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private String getItemText(int position) {
        String text = getItem(position);
        // Applies to both null and empty strings, since TextUtils.isEmpty covers both.
        if (TextUtils.isEmpty(text))
            text = "전체";
        return text;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(R.layout.list_category_item, null);

        final String category = getItem(position);
        if (category != null) {
            // The colour index follows the row position, shifted by one in MODE_DEFAULT. Example:
            // position 0 uses colour 1 in MODE_DEFAULT and colour 0 in any other mode.
            int index = position;
            if (activity.mode == CategoryActivity.MODE_DEFAULT)
                index++;
            int color = AppUtils.getColorFromArray(parent.getContext(), index);
            view.findViewById(R.id.list_item_color).setBackgroundColor(color);
            ((TextView) view.findViewById(R.id.list_item_text)).setText(getItemText(position));
        }
        return view;
    }
}
