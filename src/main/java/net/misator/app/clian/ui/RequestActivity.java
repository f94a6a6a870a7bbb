/*
 * Base for screens that send HTTP requests through a NetworkHelper. The helper is created in
 * onCreate and released in onDestroy. executeRequest sends a request and turns on the action bar
 * refresh indicator, and onRequestPrepare turns it off. Any failure shows a short HTTP error
 * toast, and the helper's state is saved and restored with the activity's instance state.
 */
package net.misator.app.clian.ui;

import android.os.Bundle;
import android.widget.Toast;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.R;
import net.misator.app.clian.network.HttpDownloadTask;
import net.misator.app.clian.support.NetworkHelper;
import net.misator.app.clian.support.ResultListener;

import org.apache.http.client.methods.HttpUriRequest;

public abstract class RequestActivity extends BaseActivity implements ResultListener {
    private NetworkHelper requestManager;

    public void onRequestFailed(int requestType, int errorCode) {
        Toast.makeText(this, R.string.error_http, Toast.LENGTH_SHORT).show();
    }

    public boolean executeRequest(int requestType, HttpUriRequest request) {
        requestManager.sendRequest(requestType, this, request);
        optionsMenuHelper.setRefreshing(true);
        // Always returns true; the result does not report whether the send succeeded.
        return true;
    }

    public void onLoginStateChanged(boolean loginState) {
    }

    public void onRequestStart(HttpDownloadTask task) {
    }

    @Override
    public final void onRequestPrepare() {
        optionsMenuHelper.setRefreshing(false);
    }

    public NetworkHelper getRequestManager() {
        return requestManager;
    }

    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Created after super.onCreate, so the helper does not exist yet during BaseActivity's
        // onCreate steps.
        requestManager = new NetworkHelper(this, (AingApplication) getApplication());
    }

    protected void onDestroy() {
        super.onDestroy();

        requestManager.onDestroy();
        requestManager = null;
    }

    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        requestManager.onRestoreInstanceState(state);
    }

    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        requestManager.onSaveInstanceState(state);
    }
}
