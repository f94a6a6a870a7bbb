/*
 * Runnable that, when run, shows the message as a short toast and then finishes the activity; both
 * fields are fixed at construction, so one instance always closes the same activity with the same
 * message.
 */
package net.misator.app.clian.ui;

import android.widget.Toast;

/**
 * Shows a message and then closes the activity.
 */
class ToastAndFinishTask implements Runnable {
        final ArticleActivity activity;
        final String message;

        ToastAndFinishTask(ArticleActivity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            // The toast is shown before finishing, using the activity as its context.
            activity.finish();
        }
    }
