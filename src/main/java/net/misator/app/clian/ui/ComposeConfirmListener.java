/*
 * Dialog button handler that tells the compose screen to cancel and finish; the which argument is
 * ignored, so every button it is attached to does the same.
 */
package net.misator.app.clian.ui;

import android.content.DialogInterface;

class ComposeConfirmListener implements DialogInterface.OnClickListener {
        final ComposeActivity activity;

        ComposeConfirmListener(ComposeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.cancelAndFinish();
        }
    }
