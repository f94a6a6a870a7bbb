/*
 * Handles a swipe-to-refresh pull on the article screen. It stores the current scroll offset in
 * the activity, then reloads the activity's referer URL with request tag 1.
 */
package net.misator.app.clian.ui;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Reloads the article on a pull, like the refresh menu item.
 */
class ArticleRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        final ArticleActivity activity;

        ArticleRefreshListener(ArticleActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onRefresh() {
            // The scroll offset is kept so the reloaded article can return to it.
            activity.scrollPosition = activity.articleView.getScrollY();
            activity.loadUrl(1, activity.referer);
        }
    }
