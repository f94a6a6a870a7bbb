/*
 * Runnable that only finishes the article screen when it runs, without setting a result.
 */
package net.misator.app.clian.ui;

class IntentFallbackTask implements Runnable {
        final ArticleActivity activity;

        IntentFallbackTask(ArticleActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.finish();
        }
    }
