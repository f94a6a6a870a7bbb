/*
 * Runnable that closes the compose screen with RESULT_OK, setting the result before finish so the
 * caller receives it.
 */
package net.misator.app.clian.ui;

class ComposeResultTask implements Runnable {
        final ComposeActivity activity;

        ComposeResultTask(ComposeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.setResult(ComposeActivity.RESULT_OK);
            activity.finish();
        }
    }
