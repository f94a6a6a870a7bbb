/*
 * Dialog button handler that deletes an article or a comment. It builds a GET URL from the
 * matching delete link resource, the board table and the target id. It then passes that URL to the
 * article screen's executeRequest, with a request type that tells articles and comments apart.
 */
package net.misator.app.clian.ui;

import android.content.DialogInterface;

import net.misator.app.clian.R;
import net.misator.app.clian.support.AppUtils;

import org.apache.http.client.methods.HttpGet;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
        final ArticleActivity activity;
        final boolean isArticle;
        final int targetId;

        DeleteConfirmListener(ArticleActivity activity, boolean isArticle, int targetId) {
            this.activity = activity;
            this.isArticle = isArticle;
            this.targetId = targetId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String url = AppUtils.getUrlFromRes(activity, isArticle ? R.string.delete_link :
                    R.string.delete_comment_link) + activity.boardTable;

            // Example: targetId 42 as an article adds "&wr_id=42"; as a comment it adds
            // "&comment_id=42".
            if (isArticle)
                url += "&wr_id=" + targetId;
            else
                url += "&comment_id=" + targetId;

            // The delete is sent as a plain GET with no body and no extra headers.
            HttpGet request = new HttpGet(url);
            // 4: delete article, 5: delete comment
            int requestType = 4;
            if (!isArticle)
                requestType = 5;
            activity.executeRequest(requestType, request);
        }
    }
