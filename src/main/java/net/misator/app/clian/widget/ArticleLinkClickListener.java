/*
 * Forwards a click to the article view's listener. It passes the clicked view and the BoardPost
 * stored as that view's tag, so the tag must hold a BoardPost or the cast throws.
 */
package net.misator.app.clian.widget;

import android.view.View;

import net.misator.app.clian.model.BoardPost;

class ArticleLinkClickListener implements View.OnClickListener {
    ArticleLinkClickListener (ArticleView articleView) {
        this.articleView = articleView;
    }

    @Override
    public void onClick(View v) {
        BoardPost post = (BoardPost) v.getTag();
        articleView.listener.onArticleAction(v, post);
    }

    final ArticleView articleView;
}
