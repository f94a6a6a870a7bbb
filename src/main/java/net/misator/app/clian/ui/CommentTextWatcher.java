/*
 * Watches the comment input and has the activity re-check the reply button after each edit. The
 * before and during callbacks stay empty because only the text after the change is needed.
 */
package net.misator.app.clian.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables the reply button only while the comment input holds text.
 */
class CommentTextWatcher implements TextWatcher {
        final ArticleActivity activity;

        CommentTextWatcher(ArticleActivity activity) {
            this.activity = activity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Also runs after setText, so clearing the field updates the button too.
            activity.updateSubmitButton();
        }
    }
