/*
 * Feeds a ListView with rows for Post objects kept in an internal list, which callers fill with
 * addItems and clear with resetItems. Text sizes and title wrapping are read once from the default
 * shared preferences in the constructor and applied when a row is inflated. getView reuses a
 * recycled row when it gets one, and bindView then resets every field through the view holder
 * stored in the row's tag, so nothing carries over between posts.
 */
package net.misator.app.clian.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.misator.app.clian.R;
import net.misator.app.clian.model.Post;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.support.ImageLoader;

public class ArticleAdapter extends BaseAdapter {

    /**
     * Reference size that the reply text scales against in createView.
     */
    private final float baseTextSize = 14.0F;

    private ArrayList items;

    private final boolean multiline;

    private final Context mContext;

    private final float listTextSize;

    private final ImageLoader imageLoader;

    public ArticleAdapter(Context context, ImageLoader imageLoader) {
        mContext = context;
        this.imageLoader = imageLoader;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The list size is stored as a numeric string, and a value Integer.parseInt cannot read
        // throws NumberFormatException here.
        int listSize = Integer.parseInt(prefs.getString("design.list_size", "0"));
        multiline = prefs.getBoolean("design.title_multiline", true);
        listTextSize = AppUtils.getFontSize(mContext, listSize);
        // Creates the backing list, so the adapter starts empty.
        resetItems();
    }

    private void bindView(View view, Post post) {
        // The AND keeps the RGB of post.color and ANDs its alpha byte with viewCount; for example
        // 0xFFFF0000 with viewCount 128 gives 0x80FF0000.
        int color = Color.argb(post.viewCount, 255, 255, 255);
        color = post.color & color;
        ArticleViewHolder holder = (ArticleViewHolder)view.getTag();
        // Flag 0 clears the row background, 1 gives a grey tint and any other value a light green
        // one, both at alpha 32. Each branch sets the background because rows are recycled.
        if (post.flags == 0)
        {
            holder.background.setBackgroundResource(0);
        } else
        {
            view = holder.background;
            int tint;
            if (post.flags == 1)
            {
                tint = Color.argb(32, 200, 200, 200);
            } else
            {
                tint = Color.argb(32, 230, 255, 230);
            }
            view.setBackgroundColor(tint);
        }
        holder.colorBar.setBackgroundColor(color);
        holder.titleView.setText(post.subject);
        holder.dateView.setText(post.date);
        // Visibility is set in both branches so that a recycled row does not keep the reply count
        // of an earlier post.
        if (post.replyCount != null)
        {
            holder.replyView.setVisibility(View.VISIBLE);
            holder.replyView.setText(post.replyCount);
        } else
        {
            holder.replyView.setVisibility(View.GONE);
        }
        AppUtils.bindImage(mContext, imageLoader, post.meta.writer, holder.nickView, holder.nickImage);
    }

    private View createView(ViewGroup viewgroup) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_table_item, viewgroup, false);
        ArticleViewHolder holder = new ArticleViewHolder();
        holder.background = view.findViewById(R.id.list_item_bg);
        holder.colorBar = view.findViewById(R.id.list_item_color);
        holder.titleView = (TextView)view.findViewById(R.id.list_item_text);
        // Single-line titles are cut with an ellipsis at the end, while multiline titles wrap.
        holder.titleView.setSingleLine(!multiline);
        if (!multiline)
        {
            holder.titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        }
        holder.dateView = (TextView)view.findViewById(R.id.list_item_date);
        // Capped at 10.5: a list size of 14 gives 10.5 and 12 gives 9.
        holder.dateView.setTextSize(Math.min(listTextSize - 3F, 10.5F));
        holder.nickView = (TextView)view.findViewById(R.id.list_item_nick);
        holder.nickImage = (ImageView)view.findViewById(R.id.list_item_nick_img);
        holder.replyView = (TextView)view.findViewById(R.id.list_item_reply);
        // Scales 11.5 by listTextSize over 14, so 14 gives 11.5 and 18 gives about 14.8.
        holder.replyView.setTextSize((11.5F * listTextSize) / baseTextSize);
        holder.titleView.setTextSize(listTextSize);
        // bindView reads this holder back from the tag.
        view.setTag(holder);
        return view;
    }

    public void addItems(List list)
    {
       // Appends without notifying observers, so the caller triggers the redraw.
       items.addAll(list);
    }

    public Post getArticle(int i) {
        return (Post)items.get(i);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i)
    {
        return getArticle(i);
    }

    public long getItemId(int i)
    {
        // The position serves as the id.
        return i;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {
        if (view == null)
        {
            view = createView(viewgroup);
        }
        bindView(view, (Post)items.get(i));
        return view;
    }

    public void resetItems()
    {
        items = new ArrayList();
    }
}
