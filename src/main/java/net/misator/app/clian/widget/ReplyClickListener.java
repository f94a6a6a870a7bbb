/*
 * Forwards a click on a view to the ArticleView's listener as onReplyAction, passing the view and
 * the ItemCursor stored in its tag.
 */
package net.misator.app.clian.widget;

import android.view.View;

class ReplyClickListener implements View.OnClickListener {
    ReplyClickListener (ArticleView articleView) {
        this.articleView = articleView;
    }

    @Override
    public void onClick(View v) {
        // The clicked view's tag must be an ItemCursor, otherwise this throws ClassCastException.
        ItemCursor itemCursor = (ItemCursor) v.getTag();
        // articleView.listener is read at click time, so it must be set by then, or this throws
        // NullPointerException.
        articleView.listener.onReplyAction(v, itemCursor);
    }

    final ArticleView articleView;
}
