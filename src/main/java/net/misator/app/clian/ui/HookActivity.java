/*
 * Turns an incoming view link into an in-app screen. The bo_table parameter is required, and
 * without it, or without an intent, the activity just finishes. A wr_id opens ArticleActivity.
 * Otherwise TableActivity gets the URL-encoded sca, sfl and stx values as an extra query string.
 * For example, stx "a b" becomes "&stx=a+b". The activity finishes right after forwarding.
 */
package net.misator.app.clian.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String searchKeys[] = {
                "sca", "sfl", "stx",
        };

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        final Uri data = Uri.parse(intent.getDataString());
        final String boTable = data.getQueryParameter("bo_table");
        final String writeId = data.getQueryParameter("wr_id");
        if (boTable == null) {
            finish();
            return;
        }

        final Intent newIntent = new Intent(Intent.ACTION_VIEW);
        newIntent.putExtra("bo_table", boTable);

        if (writeId != null) {
            newIntent.putExtra("wr_id", writeId);
            newIntent.setClass(this, ArticleActivity.class);
        } else {
            String extraQuery = "";
            for (String key : searchKeys) {
                String value = data.getQueryParameter(key);
                if (value != null) {
                    try {
                        value = URLEncoder.encode(value, "utf-8");
                        // A key whose encoding fails is skipped, and the other keys are still
                        // added.
                        extraQuery += "&" + key + "=" + value;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            newIntent.putExtra("extraQuery", extraQuery);
            newIntent.setClass(this, TableActivity.class);
        }
        startActivity(newIntent);
        finish();
    }
}
