/*
 * Builds a popup menu from Android Menu items and shows it next to an anchor view. addItem
 * inflates one row per item, tags it with its MenuItem and wires the click and long-click
 * listeners, which call back into the host activity. showAt measures the content and keeps it
 * within the screen horizontally. It opens above or below the anchor on whichever side has more
 * room, shrinks the scroller when the rows do not fit and points the arrow at the anchor's centre.
 */
package net.misator.app.clian.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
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
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // setContentLayout hands the inflated layout to setContentView, so the base class content
        // check in prepareWindow passes.
        setContentLayout(R.layout.qa_popup);
        visibleCount = 5;
        itemCount = 0;
    }

    /**
     * Shows the arrow for id i and hides the other. anchorX is the anchor's centre measured from
     * the popup's left edge.
     */
    private void positionArrow(int i, int anchorX)
    {
        ImageView shownArrow;
        if(i == R.id.arrow_up)
            shownArrow = arrowUp;
        else
            shownArrow = arrowDown;
        ImageView hiddenArrow;
        if(i == R.id.arrow_up)
            hiddenArrow = arrowDown;
        else
            hiddenArrow = arrowUp;
        // The up arrow's width is used for both arrows. For example, anchorX = 120 with width 20
        // gives leftMargin 110.
        i = arrowUp.getMeasuredWidth();
        shownArrow.setVisibility(View.VISIBLE);
        ((ViewGroup.MarginLayoutParams)shownArrow.getLayoutParams()).leftMargin = anchorX - i / 2;
        // INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
        hiddenArrow.setVisibility(View.INVISIBLE);
    }

    private void setAnimation(int i, int j, boolean flag)
    {
        popup.setAnimationStyle(R.style.Animations_Popup);
    }

    public void setContentLayout(int layoutId)
    {
        contentView = (ViewGroup)inflater.inflate(layoutId, null);
        // Looks up the rows container, both arrows and the scroller, which addItem and showAt use
        // later.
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
            prepareWindow();
            int location[] = new int[2];
            view.getLocationOnScreen(location);
            Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            contentView.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentView.measure(-2, -2);
            int popupHeight = contentView.getMeasuredHeight();
            int popupWidth = contentView.getMeasuredWidth();
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            int x;
            // If the popup's right edge would pass the screen, it is right-aligned with the
            // anchor: a screen of 480, an anchor at 400 with width 60 and a popup of 200 give x =
            // 260 and a right edge at 460. A wider anchor centres the popup; otherwise the popup
            // aligns left.
            if(rect.left + popupWidth > screenWidth)
                x = rect.left - (popupWidth - view.getWidth());
            else
            if(view.getWidth() > popupWidth)
                x = rect.centerX() - popupWidth / 2;
            else
                x = rect.left;
            int top = rect.top;
            int spaceBelow = screenHeight - rect.bottom;
            boolean above;
            // Opens above when the space over the anchor is larger than the space under it; a tie
            // opens below.
            if(top > spaceBelow)
                above = true;
            else
                above = false;
            int y;
            if(above)
                if(popupHeight > top)
                {
                    // When the popup is too tall for the space above, the scroller is cut to that
                    // space minus the anchor height and the popup starts 15 pixels from the top.
                    scroller.getLayoutParams().height = top - view.getHeight();
                    y = 15;
                } else
                {
                    y = rect.top - popupHeight;
                }
            else
            {
                y = rect.bottom;
                // Below the anchor, the scroller is cut to the remaining height when the rows do
                // not fit.
                if(popupHeight > spaceBelow)
                    scroller.getLayoutParams().height = spaceBelow;
            }
            // The down arrow is used above the anchor and the up arrow below it. The offset is
            // relative to the popup, so an anchor centre of 430 with x at 260 gives 170.
            positionArrow(above ? R.id.arrow_down : R.id.arrow_up, rect.centerX() - x);
            setAnimation(screenWidth, rect.centerX(), above);
            // NO_GRAVITY makes x and y absolute screen coordinates.
            popup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
        }
    }

    public void addMenu(Menu menu)
    {
        // Only visible items are added, in menu order.
        int count = menu.size();
        for(int i = 0; i < count; i++)
        {
            if(menu.getItem(i).isVisible())
                addItem(menu.getItem(i));
        }
    }

    public void addItem(MenuItem menuitem)
    {
        String title = (String)menuitem.getTitle();
        Drawable drawable = menuitem.getIcon();
        View view = inflater.inflate(R.layout.qa_item, null);
        ImageView iconView = (ImageView)view.findViewById(R.id.iv_icon);
        TextView titleView = (TextView)view.findViewById(R.id.tv_title);
        // A missing icon or title hides its view, so the row shows only what the item has.
        if(drawable != null)
            iconView.setImageDrawable(drawable);
        else
            iconView.setVisibility(View.GONE);
        if(title != null)
            titleView.setText(title);
        else
            titleView.setVisibility(View.GONE);
        view.setTag(menuitem);
        view.setOnLongClickListener(new MenuItemLongClickListener(this, view));
        view.setOnClickListener(new MenuItemClickListener(this));
        view.setFocusable(true);
        view.setClickable(true);
        // Inserting at itemCount keeps rows in call order, ahead of any children the layout
        // already put in tracks.
        tracks.addView(view, itemCount);
        itemCount = itemCount + 1;
    }
}
