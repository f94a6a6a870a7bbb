/*
 * Runnable that shows the message fixed at construction as a short toast in the compose screen's
 * context when it runs.
 */
package net.misator.app.clian.ui;

import android.widget.Toast;

class ShowToastTask implements Runnable {
        final ComposeActivity activity;
        final String message;

        ShowToastTask(ComposeActivity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }
