/*
 * Backs a list of Scrap rows, building each row once with a cached holder and rebinding it when
 * the row is reused. Text size is read from shared preferences once, in the constructor. After
 * reset, the first addItems adopts the passed list itself and later calls append to it, so the
 * caller's list is shared and grows. remove deletes a row by position.
 */
package net.misator.app.clian.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.misator.app.clian.R;
import net.misator.app.clian.model.Scrap;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.support.ImageLoader;

/**
 * Adapter for Scrap rows, appended page by page.
 */
public class ScrapListAdapter extends BaseAdapter {
	public ScrapListAdapter(Context ctx, ImageLoader imageLoader) {
		mContext = ctx;
		this.imageLoader = imageLoader;
		inflater = LayoutInflater.from(ctx);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		int listSize = Integer.parseInt(pref.getString("design.list_size", "0"));
		textSize = AppUtils.getFontSize(mContext, listSize);

		reset();
	}

	public void addItems(ArrayList scraps) {
		// An empty list is replaced rather than appended to, so the first batch after reset is the
		// caller's own list object.
		if (items.isEmpty()) {
			items = scraps;
		} else {
			items.addAll(scraps);
		}
	}

	public Scrap getScrapAt(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		// items is set by reset in the constructor, so it is never null here.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getScrapAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = createView(parent);
		} else {
			view = convertView;
		}

		bindItem(view, items.get(position));
		return view;
	}

	private void bindItem (View view, Scrap item) {
		ScrapViewHolder vh = (ScrapViewHolder) view.getTag();

		vh.colorBar.setBackgroundColor(item.color);
		vh.dateView.setText(item.date);
		vh.titleView.setText(item.subject);
		vh.tableView.setText(item.boardName);
		// The alpha is ANDed with 128. For example, 0xFF3366CC gives 0x803366CC, and an alpha
		// below 128 becomes 0.
		vh.tableView.setBackgroundColor(item.color & Color.argb(128, 255, 255, 255));
		vh.memoView.setText(item.memo);

		AppUtils.bindImage(mContext, imageLoader, item.meta.writer, vh.nickView, vh.nickImage);
	}

	private View createView (ViewGroup parent) {
		View view = inflater.inflate(R.layout.list_scrap_item, parent, false);

		ScrapViewHolder vh = new ScrapViewHolder();
		vh.colorBar = view.findViewById(R.id.list_item_color);
		vh.nickView = (TextView) view.findViewById(R.id.list_item_nick);
		vh.nickImage = (ImageView) view.findViewById(R.id.list_item_nick_img);
		vh.dateView = (TextView) view.findViewById(R.id.list_item_date);
		// The date is set 3 smaller than the title, capped at 14. For example, title 20 gives 14
		// and title 16 gives 13.
		vh.dateView.setTextSize(Math.min(textSize - 3, 14f));
		vh.titleView = (TextView) view.findViewById(R.id.list_item_text);
		vh.titleView.setTextSize(textSize);
		vh.tableView = (TextView) view.findViewById(R.id.list_item_table);
		vh.tableView.setTextSize(textSize);
		vh.memoView = (TextView) view.findViewById(R.id.list_item_memo);
		// The memo is set 2 smaller than the title.
		vh.memoView.setTextSize(textSize - 2);

		// scale the nick image with the chosen list text size
		ViewGroup.LayoutParams params = vh.nickImage.getLayoutParams();
		// Width and height scale by textSize over 14, with the cast truncating. For example, 24 px
		// at textSize 21 becomes 36.
		params.width = (int) (params.width * textSize / baseTextSize);
		params.height = (int) (params.height * textSize / baseTextSize);

		view.setTag(vh);

		return view;
	}

	public void reset () {
		items = new ArrayList<>();
	}

	public void remove(int idx) {
		// Later rows shift up one place, and an out-of-range index throws
		// IndexOutOfBoundsException.
		items.remove(idx);
	}

	private final Context mContext;
	private final LayoutInflater inflater;
	private float textSize;
	private static final float baseTextSize = 14f;
	private final ImageLoader imageLoader;
	private ArrayList<Scrap> items;
}
