/*
 * Adapts a list of Memo messages into list rows for a message box whose kind ("recv", "send" or
 * anything else) fixes which coloured bar marks a row. Rows are inflated once by createView, which
 * sizes text and the nick image from a preference-driven font size. getView reuses any row it is
 * handed and always rebinds it through bindView. bindView reads the row's child views from a
 * ViewHolder stored as the view's tag. Items start as an empty list; addItems and reset change it,
 * and the adapter never notifies observers itself.
 */
package net.misator.app.clian.ui.message;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.misator.app.clian.R;
import net.misator.app.clian.model.Memo;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.support.ImageLoader;

public class MessageAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final ImageLoader cache;
	private final Context mContext;
	private final String ownerId;
	private final int boxType;
	
	private ArrayList items;
	private final HashMap colorCache;
	private final float baseTextSize = 14f;
	private float textSize;
	
	public MessageAdapter(Context context, ImageLoader imageCache, String userId, String type) {
		colorCache = new HashMap();
		mContext = context;
		cache = imageCache;
		// "recv" maps to 0, "send" to 1 and any other string to 2; a null type throws before any
		// field but colorCache is set.
		boxType = (type.equals("recv") ? 0 : (type.equals("send") ? 1 : 2));
		ownerId = userId;
		inflater = LayoutInflater.from(mContext);
		// The stored preference is a string, parsed as an int; a value that is not a number makes
		// parseInt throw and the adapter is never built.
		textSize = AppUtils.getFontSize(mContext, Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("design.list_size", "0")));
		reset();
	}

	private void bindView(View view, Memo info)
	{
		ViewHolder holder = (ViewHolder) view.getTag();
		// A row counts as unread only when readDate contains a fixed marker string; that same text
		// is also shown as the date.
		boolean isRead = !info.readDate.contains("\uc54a\uc74c");
		// Colours are computed once per sender memberId and then reused, so rows from the same
		// sender always get the same bar colour.
		Integer color = (Integer) this.colorCache.get(info.sender.memberId);
		if(color == null)
		{
			color = AppUtils.nameToColor(info.sender.memberId, 200);
			this.colorCache.put(info.sender.memberId, color);
		}
		
		View colorBar = holder.colorView;
		View hiddenBar = holder.colorViewAlt;
		// The sent box (1) shows its bar in the alternate slot; the other slot is always hidden so
		// a reused row never shows two bars.
		if(boxType == 1)
		{
			colorBar = holder.colorViewAlt;
			hiddenBar = holder.colorView;
		}
		colorBar.setBackgroundColor(color);
		// Box 2 always shows the bar; boxes 0 and 1 show it only while unread.
		colorBar.setVisibility(isRead && boxType != 2 ? View.GONE : View.VISIBLE);
		hiddenBar.setVisibility(View.GONE);
		
		AppUtils.bindImage(mContext, cache, info.sender.writer, holder.nickView, holder.nickImage);
		holder.textView.setText(info.subject);
		holder.dateView.setText(info.readDate);
	}

	private View createView(ViewGroup parent)
	{
		View view = this.inflater.inflate(R.layout.list_msg_item, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.colorView = view.findViewById(R.id.list_item_color);
		holder.colorViewAlt = view.findViewById(R.id.list_item_color1);
		holder.nickView = (TextView) view.findViewById(R.id.list_item_nick);
		holder.nickImage = (ImageView) view.findViewById(R.id.list_item_nick_img);
		holder.dateView = (TextView) view.findViewById(R.id.list_item_date);
		// The date is 3 smaller than the body text but never above 14: textSize 18 gives 14,
		// textSize 12 gives 9.
		holder.dateView.setTextSize(Math.min(textSize - 3, baseTextSize));
		holder.textView = (TextView) view.findViewById(R.id.list_item_text);
		holder.textView.setTextSize(textSize);
		ViewGroup.LayoutParams params = holder.nickImage.getLayoutParams();
		// The nick image scales with the text size: a width of 40 at textSize 21 becomes 40 * 21 /
		// 14 = 60.
		params.width = (int) (params.width * textSize / baseTextSize);
		params.height = (int) (params.height * textSize / baseTextSize);

		view.setTag(holder);
		return view;
	}
	
	public void addItems(ArrayList items) {
		// When the current list is empty the given list itself is kept, not copied; otherwise its
		// items are appended.
		if (this.items.isEmpty())
			this.items = items;
		else
			this.items.addAll(items);
	}
	
	public Memo getMessage(int position) {
		return ((Memo) items.get(position));
	}
	
    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createView(parent);
        }
        bindView(view, (Memo) items.get(position));
        return view;
    }
    
    public void reset() {
    	items = new ArrayList();
    }
}
