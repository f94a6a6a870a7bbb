package net.misator.app.clian.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.misator.app.clian.R;
import net.misator.app.clian.support.AppUtils;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Scraps the open article with the memo typed into the dialog.
 */
class ScrapDialogListener implements DialogInterface.OnClickListener {
        final ArticleActivity activity;
        final EditText editText;

        ScrapDialogListener(ArticleActivity activity, EditText editText) {
            this.activity = activity;
            this.editText = editText;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ArrayList<NameValuePair> postdata = new ArrayList<>();
            postdata.add(new BasicNameValuePair("bo_table", activity.boardTable));
            postdata.add(new BasicNameValuePair("wr_id", activity.articleId));
            postdata.add(new BasicNameValuePair("wr_content", editText.getText().toString()));

            HttpPost post = new HttpPost(AppUtils.getUrlFromRes(activity, R.string.scrap_link));
            try {
                post.setEntity(new UrlEncodedFormEntity(postdata, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // 6: scrap; the answer is matched against msg_scrap_ok and msg_scrap_already.
            activity.executeRequest(6, post);
        }
    }
