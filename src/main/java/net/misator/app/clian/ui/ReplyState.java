package net.misator.app.clian.ui;

import net.misator.app.clian.widget.ItemCursor;

/**
 * Tracks the reply mode, the comment it targets and the typed text for the comment bar.
 */
class ReplyState {
        final ArticleActivity activity;
        int mode;
        ItemCursor reply;
        /**
         * The constructor does not set this; it stays null until assigned.
         */
        String text;

        public ReplyState(ArticleActivity activity, int mode, ItemCursor reply) {
            this.activity = activity;
            this.mode = mode;
            this.reply = reply;
        }
    }
