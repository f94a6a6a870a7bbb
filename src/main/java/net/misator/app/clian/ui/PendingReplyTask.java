/*
 * Runnable that scrolls the article view to its bottom edge with fullScroll(FOCUS_DOWN) when it
 * runs.
 */
package net.misator.app.clian.ui;

import android.view.View;

class PendingReplyTask implements Runnable {
        final ArticleActivity activity;

        PendingReplyTask(ArticleActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.articleView.fullScroll(View.FOCUS_DOWN);
        }
    }
