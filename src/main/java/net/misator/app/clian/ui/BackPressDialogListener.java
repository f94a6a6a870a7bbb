/*
 * Dialog button handler that clears the comment typed on the article screen and then runs that
 * screen's back navigation.
 */
package net.misator.app.clian.ui;

import android.content.DialogInterface;

class BackPressDialogListener implements DialogInterface.OnClickListener {
        final ArticleActivity activity;

        BackPressDialogListener(ArticleActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.commentInput.setText("");
            activity.onBackPressed();
        }
    }
