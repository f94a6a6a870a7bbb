package net.misator.app.clian.ui;

import net.misator.app.clian.widget.ItemCursor;

/**
 * Tracks one page and its panel for the reply view.
 */
class ReplyState {
        final ArticleActivity activity;
        int page;
        ItemCursor panel;
        /**
         * The constructor does not set this; it stays null until assigned.
         */
        String pageUrl;

        public ReplyState(ArticleActivity activity, int page, ItemCursor panel) {
            this.activity = activity;
            this.page = page;
            this.panel = panel;
        }
    }
