/*
 * Black FrameLayout that consumes every touch reaching its own onTouchEvent. Those touches are
 * therefore not passed on to views beneath it.
 */
package net.misator.app.clian.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;

class TouchBlockerLayout extends FrameLayout {
    public TouchBlockerLayout (ArticleView articleView, Context context) {
        super(context);
        this.articleView = articleView;
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    final ArticleView articleView;
}
