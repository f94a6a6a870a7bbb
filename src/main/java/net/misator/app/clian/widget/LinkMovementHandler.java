/*
 * Movement method that fires a ClickableSpan when a touch is released over it and leaves every
 * other touch to arrow-key movement handling.
 */
package net.misator.app.clian.widget;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

class LinkMovementHandler extends ArrowKeyMovementMethod {
    LinkMovementHandler (ArticleView articleView) {
        this.articleView = articleView;
    }

    @Override
    public boolean onTouchEvent (TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // The touch point is turned into text-layout coordinates by removing padding and
            // adding scroll, so it maps to the right character offset.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();

            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                // A down over a link still goes to the superclass. Only the up fires the first
                // span at that offset and consumes the event.
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    final ArticleView articleView;
}
