/*
 * Callback for taps on an article row and on a reply inside an article view.
 */
package net.misator.app.clian.widget;

import android.view.View;

import net.misator.app.clian.model.BoardPost;

public interface ArticleActionListener {
    void onArticleAction (View v, BoardPost clickedItem);
    void onReplyAction(View v, ItemCursor reply);
}
