package net.misator.app.clian.ui;

/**
 * Scrolls articleView back to the offset saved before the reload.
 */
class PendingScrollTask implements Runnable {
        final ArticleActivity activity;

        PendingScrollTask(ArticleActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.articleView.scrollTo(0, activity.scrollPosition);
        }
    }
