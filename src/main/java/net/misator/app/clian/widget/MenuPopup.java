package net.misator.app.clian.widget;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import net.misator.app.clian.R;
import net.misator.app.clian.ui.BaseActivity;

public class MenuPopup extends BasePopup {

    /**
     * Shadows BasePopup.contentView. setContentLayout passes the same view to setContentView, so
     * both fields refer to one view.
     */
    private View contentView;

    BaseActivity host;

    private LayoutInflater inflater;

    private int visibleCount;

    private ImageView arrowUp;

    private ScrollView scroller;

    private ViewGroup tracks;

    private ImageView arrowDown;

    private int itemCount;

    public MenuPopup(BaseActivity menuactivity) {

        super(menuactivity);
        host = menuactivity;
        // "layout_inflater" is the LayoutInflater service name.
        inflater = (LayoutInflater)mContext.getSystemService("layout_inflater");
        setContentLayout(R.layout.qa_popup);
        visibleCount = 5;
        itemCount = 0;
    }

    /**
     * Shows the arrow for id i and hides the other. j is the anchor's centre measured from the
     * popup's left edge.
     */
    private void positionArrow(int i, int j)
    {
        ImageView imageview;
        if(i == R.id.arrow_up)
            imageview = arrowUp;
        else
            imageview = arrowDown;
        ImageView imageview1;
        if(i == R.id.arrow_up)
            imageview1 = arrowDown;
        else
            imageview1 = arrowUp;
        // The up arrow's width is used for both arrows. For example, j = 120 with width 20 gives
        // leftMargin 110.
        i = arrowUp.getMeasuredWidth();
        imageview.setVisibility(View.VISIBLE);
        ((ViewGroup.MarginLayoutParams)imageview.getLayoutParams()).leftMargin = j - i / 2;
        // INVISIBLE keeps the arrow's space, so the layout height does not change.
        imageview1.setVisibility(View.INVISIBLE);
    }

    /**
     * The arguments are ignored; the same animation style is always used.
     */
    private void setAnimation(int i, int j, boolean flag)
    {
        popup.setAnimationStyle(R.style.Animations_Popup);
    }

    public void setContentLayout(int layoutId)
    {
        contentView = (ViewGroup)inflater.inflate(layoutId, null);
        tracks = (ViewGroup)contentView.findViewById(R.id.tracks);
        arrowDown = (ImageView)contentView.findViewById(R.id.arrow_down);
        arrowUp = (ImageView)contentView.findViewById(R.id.arrow_up);
        scroller = (ScrollView)contentView.findViewById(R.id.scroller);
        setContentView(contentView);
    }

    public void showAt(View view)
    {
        if(view != null)
        {
            // Must run first: it rejects a missing content view and sets size, background and
            // focus.
            prepareWindow();
            int ai[] = new int[2];
            view.getLocationOnScreen(ai);
            Rect rect = new Rect(ai[0], ai[1], ai[0] + view.getWidth(), ai[1] + view.getHeight());
            contentView.setLayoutParams(new android.view.ViewGroup.LayoutParams(-2, -2));
            contentView.measure(-2, -2);
            int i = contentView.getMeasuredHeight();
            int j = contentView.getMeasuredWidth();
            int k = windowManager.getDefaultDisplay().getWidth();
            int l = windowManager.getDefaultDisplay().getHeight();
            int l1;
            // If the popup overflows the right edge, align it to the anchor's right edge. For
            // example, screen 1080, anchor at 900 width 100, popup 300 gives x = 700. Otherwise
            // centre it on a wider anchor, else align left.
            if(rect.left + j > k)
                l1 = rect.left - (j - view.getWidth());
            else
            if(view.getWidth() > j)
                l1 = rect.centerX() - j / 2;
            else
                l1 = rect.left;
            int top = rect.top;
            int spaceBelow = l - rect.bottom;
            boolean flag;
            // The popup opens above the anchor when there is more room above than below.
            if(top > spaceBelow)
                flag = true;
            else
                flag = false;
            int y;
            if(flag)
                if(i > top)
                {
                    // If it is too tall above, the scroller shrinks to fit and the popup is pinned
                    // near the top at y = 15.
                    scroller.getLayoutParams().height = top - view.getHeight();
                    y = 15;
                } else
                {
                    y = rect.top - i;
                }
            else
            {
                y = rect.bottom;
                // Below the anchor, the scroller is capped to the remaining screen height.
                if(i > spaceBelow)
                    scroller.getLayoutParams().height = spaceBelow;
            }
            // Above the anchor, the down arrow points at it; below, the up arrow does. The offset
            // is relative to the popup's left edge.
            positionArrow(((int) (flag ? R.id.arrow_down : R.id.arrow_up)), rect.centerX() - l1);
            setAnimation(k, rect.centerX(), flag);
            // Gravity 0 makes x and y absolute screen coordinates.
            popup.showAtLocation(view, 0, l1, y);
        }
    }

    public void addMenu(Menu menu)
    {
        int si = menu.size();
        for(int i = 0; i < si; i++)
        {
            // Only visible items are added, in menu order.
            if(menu.getItem(i).isVisible())
                addItem(menu.getItem(i));
        }
    }

    public void addItem(MenuItem menuitem)
    {
        // The title must be a String; any other CharSequence type causes a ClassCastException
        // here.
        String s = (String)menuitem.getTitle();
        Drawable drawable = menuitem.getIcon();
        View view = inflater.inflate(R.layout.qa_item, null);
        ImageView imageview = (ImageView)view.findViewById(R.id.iv_icon);
        TextView textview = (TextView)view.findViewById(R.id.tv_title);
        if(drawable != null)
            imageview.setImageDrawable(drawable);
        else
            imageview.setVisibility(View.GONE);
        if(s != null)
            textview.setText(s);
        else
            textview.setVisibility(View.GONE);
        // The click listeners read the MenuItem back from this tag.
        view.setTag(menuitem);
        view.setOnLongClickListener(new MenuItemLongClickListener(this, view));
        view.setOnClickListener(new MenuItemClickListener(this));
        view.setFocusable(true);
        view.setClickable(true);
        // Inserting at itemCount keeps items in the order they were added.
        tracks.addView(view, itemCount);
        itemCount = itemCount + 1;
    }
}
