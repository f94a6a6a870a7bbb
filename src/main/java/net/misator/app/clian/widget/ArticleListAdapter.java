/*
 * Backs a list of Post rows, building each row once with a cached view holder and rebinding it
 * when the row is reused. Text size and title wrapping are read from shared preferences once, in
 * the constructor. reset sets the current list aside, so the next setItems replaces the list and
 * flags each post as new or as having a changed reply count against that earlier list. Later
 * setItems calls before another reset merge by postId instead. A SparseIntArray maps each postId
 * to its position for both paths.
 */
package net.misator.app.clian.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.misator.app.clian.R;
import net.misator.app.clian.model.Post;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.support.ImageLoader;

public class ArticleListAdapter extends BaseAdapter {
	public ArticleListAdapter(Context ctx, ImageLoader imageLoader) {
		mContext = ctx;
		this.imageLoader = imageLoader;
		inflater = LayoutInflater.from(ctx);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The size preference is stored as a string; a non-numeric value makes parseInt throw
		// NumberFormatException.
		int listSize = Integer.parseInt(pref.getString("design.list_size", "0"));
		multiline = pref.getBoolean("design.title_multiline", true);
		textSize = AppUtils.getFontSize(mContext, listSize);

		// items is still null here, so reset leaves oldItems null and starts with an empty list.
		reset();
	}

	public void setItems (ArrayList newItems) {
		// An empty list means reset just ran or nothing has loaded yet, so the new list is adopted
		// as it is; the adapter keeps and later appends to the caller's list itself.
		if (items.isEmpty()) {
			items = newItems;

			SparseIntArray oldIdIndex = idIndex;
			idIndex = new SparseIntArray();
			// Null only on the very first load: there is nothing to compare against, so no post
			// gets flagged.
			if (oldIdIndex == null) {
				int idx = 0;

				for (Post p : (ArrayList<Post>) newItems) {
					idIndex.put(p.postId, idx ++);
				}
			} else {
				int idx = 0;

				// flag 1: not in the previous list, flag 2: reply count changed since the previous list
				for (Post p : (ArrayList<Post>) newItems) {
					// Example: the old list holds post 7 with "3" and the new list holds post 7
					// with "5" and post 9, so post 7 gets flags 2 and post 9, which is missing
					// (-1), gets flags 1.
					int oldIdx = oldIdIndex.get(p.postId, -1);
					if (oldIdx == -1) {
						p.flags = 1;
					} else {
						// oldIdx indexes oldItems, the list reset set aside, which is the list
						// this index map was built against.
						Post oldPost = oldItems.get(oldIdx);

						// A null reply count never sets a flag, so the post keeps whatever flags
						// value it already had.
						if (p.replyCount != null) {
							// A missing or empty old count next to a present new count counts as a
							// change.
							if (TextUtils.isEmpty(oldPost.replyCount)) {
								p.flags = 2;
							}
							else if (p.replyCount.equals(oldPost.replyCount) == false)
								p.flags = 2;
						}
					}

					idIndex.put(p.postId, idx ++);
				}
			}

			// The earlier list is needed only for this one comparison.
			oldItems = null;
		} else {
			// Merge path: a post that is already listed replaces the entry at its position, and
			// any other post is appended. No flags are set on this path.
			for (Post p : (ArrayList<Post>) newItems) {
				int idx = idIndex.get(p.postId, -1);
				if (idx != -1) {
					items.set(idx, p);
				} else {
					// The size is read before add, so it equals the new element's position.
					idIndex.put(p.postId, items.size());
					items.add(p);
				}
			}
		}
	}

	public Post getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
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

	private void bindItem (View view, Post item) {
		// viewCount becomes the alpha of the color bar. For example, color 0xFF3366CC with
		// viewCount 128 gives 0x803366CC.
		int color = item.color & Color.argb(item.viewCount, 255, 255, 255);

		ArticleViewHolder vh = (ArticleViewHolder) view.getTag();

		// flags 0 clears the tint. 1 (new) gets grey, and any other value (reply count changed)
		// gets green, both at alpha 32.
		if (item.flags == 0)
			vh.background.setBackgroundResource(0);
		else {
			vh.background.setBackgroundColor(item.flags == 1 ? Color.argb(32, 200, 200, 200) : Color.argb(32, 230, 255, 230));
		}

		vh.colorBar.setBackgroundColor(color);
		vh.titleView.setText(item.subject);
		vh.dateView.setText(item.date);

		// Only null hides the count; an empty string still shows the view.
		if (item.replyCount != null) {
			vh.replyView.setVisibility(View.VISIBLE);
			vh.replyView.setText(item.replyCount);
		} else {
			vh.replyView.setVisibility(View.GONE);
		}

		AppUtils.bindImage(mContext, imageLoader, item.meta.writer, vh.nickView, vh.nickImage);
	}

	/**
	 * The lookups and the size and wrapping settings are applied once per inflated row. The holder
	 * is stored as the tag, and bindItem reads it back from there.
	 */
	private View createView (ViewGroup parent) {
		View view = inflater.inflate(R.layout.list_table_item, parent, false);

		ArticleViewHolder vh = new ArticleViewHolder();
		vh.background = view.findViewById(R.id.list_item_bg);
		vh.colorBar = view.findViewById(R.id.list_item_color);
		vh.titleView = (TextView) view.findViewById(R.id.list_item_text);
		// Titles are single-line with an end ellipsis unless multiline titles are enabled.
		vh.titleView.setSingleLine(!multiline);

		if (!multiline) {
			vh.titleView.setEllipsize(TextUtils.TruncateAt.END);
		}

		vh.dateView = (TextView) view.findViewById(R.id.list_item_date);
		// The date is set 3 smaller than the title, capped at 10.5. For example, title 16 gives
		// 10.5 and title 12 gives 9.
		vh.dateView.setTextSize(Math.min(textSize - 3, 10.5f));

		vh.nickView = (TextView) view.findViewById(R.id.list_item_nick);
		vh.nickImage = (ImageView) view.findViewById(R.id.list_item_nick_img);
		vh.replyView = (TextView) view.findViewById(R.id.list_item_reply);
		// The reply count scales 11.5 by the title's ratio to 14. For example, title 16 gives
		// about 13.14.
		vh.replyView.setTextSize(textSize * 11.5f / baseTextSize);

		vh.titleView.setTextSize(textSize);

		view.setTag(vh);

		return view;
	}

	/**
	 * This makes the next setItems take the replace path and compare against the list moved into
	 * oldItems.
	 */
	public void reset () {
		oldItems = items;
		items = new ArrayList<>();
	}

	private final Context mContext;
	private final ImageLoader imageLoader;
	private final LayoutInflater inflater;
	private boolean multiline;
	private float textSize;
	private final float baseTextSize = 14f;

	private ArrayList<Post> items;
	/**
	 * Maps postId to its position in items. It stays null until the first setItems.
	 */
	private SparseIntArray idIndex;
	private ArrayList<Post> oldItems;
}
