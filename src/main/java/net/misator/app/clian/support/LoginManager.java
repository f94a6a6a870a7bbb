/*
 * Keeps the login session with the site. It loads saved credentials at construction, posts the
 * login form or requests logout through HttpDownloadTask, and gets the outcome as that task's
 * listener. requestState allows one request at a time. onTaskFinish reads the response to set
 * loggedIn and then saves or forgets the password, while onTaskResult shows toasts. Login changes
 * reach the focused BaseActivity through LoginStateRunnable on the UI thread, and that same
 * activity is used to post or cancel the new-memo notification.
 */
package net.misator.app.clian.support;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.misator.app.clian.R;
import net.misator.app.clian.network.HttpDownloadTask;
import net.misator.app.clian.network.TaskListener;
import net.misator.app.clian.ui.BaseActivity;
import net.misator.app.clian.ui.message.MessageActivity;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class LoginManager implements TaskListener {
    private final Context mContext;
    private final GzipHttpClient httpClient;
    // 0: 대기, 1: 로그인 요청 중, 2: 로그아웃 요청 중
    private int requestState;
    private boolean loggedIn = false;
    private String loginErrorMessage;
    private boolean notificationShown = false;
    
    /**
     * Plain text in memory; it becomes null after a logout or a rejected login, which makes
     * saveCredentials drop the stored copy.
     */
    String password;

    BaseActivity activity;
    /**
     * Static, so every LoginManager and LoginDialogListener sees the same id; it is also part of
     * the password encryption key.
     */
    public static String userId;
    public boolean showLoginHint = true;
    boolean rememberMe;
    /** Set once the side navigation of the first parsed page has been looked at (BasePageParser). */
    public boolean boardsSeeded;
    
    public LoginManager(Context context, GzipHttpClient client) {
        mContext = context;
        httpClient = client;
        requestState = 0;
        loadCredentials();
    }

    private void showLoginDialog(Context context) {
        // 로그인 창 띄우기
        ScrollView dialogLayout = (ScrollView) View.inflate(context, R.layout.dlg_login, null);
        EditText txtId = (EditText) dialogLayout.findViewById(R.id.txt_id);
        txtId.setText(userId);    // 제일 마지막에 사용한 아이디를 보여준다.
        new AlertDialog.Builder(context)
            .setTitle(R.string.dlg_login_title)
            .setView(dialogLayout)
            .setPositiveButton(android.R.string.ok, new LoginDialogListener(this, dialogLayout))
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * Does nothing while another request runs (isIdle shows a wait toast) or when already logged
     * in.
     */
    final void requestLogin() {
        if (!isIdle() || loggedIn) return;
        
        // 로그인 요청
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mb_id", userId));
        params.add(new BasicNameValuePair("mb_password", password));
        HttpPost req = new HttpPost(mContext.getResources().getString(R.string.login_url));
        try {
            req.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Marks the request as a login so onTaskFinish knows to inspect the response body.
        requestState = 1;
        new HttpDownloadTask(httpClient, this, req).execute();
    }
    
    private void saveCredentials() {
        // 설정에 아이디와 비밀번호를 저장한다.
        try {
            SharedPreferences settings = AppUtils.getPrefs(mContext);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("mb_id", userId);
            // 아이디에 고정 문자열을 더해 암호화 키로 사용한다.
            // a logout or a failed login has dropped the password: it is forgotten here too
            if (rememberMe && password != null) {
                // loadCredentials builds the key the same way, so a password saved under one
                // userId won't decrypt to the original under another.
                String cryptKey = userId + "KEY_SALT_PLACEHOLDER";
                String encrypted = CryptoUtil.encrypt(cryptKey, password);
                editor.putString("mb_password", encrypted);
            } else {
                editor.putString("mb_password", null);
            }
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void loadCredentials() {
        SharedPreferences settings = AppUtils.getPrefs(mContext);
        userId = settings.getString("mb_id", "");
        password = settings.getString("mb_password", "");
        // An empty stored value means nothing was remembered, so decryption is skipped and
        // password stays empty.
        if (!TextUtils.isEmpty(password)) {
            try {
                String cryptKey = userId + "KEY_SALT_PLACEHOLDER";
                password = CryptoUtil.decrypt(cryptKey, password);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private boolean isIdle() {
        // Besides answering, this shows a wait toast whenever a request is pending.
        if (requestState != 0) {
            Toast.makeText(mContext, R.string.wait_a_moment, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onTaskResult(HttpDownloadTask result) {
        int status = result.getResultCode();
        if(status == HttpStatus.SC_OK) {
            // For a login request that left loggedIn false, the alert text taken from the page is
            // shown. A non-200 status gets the connection-error toast instead, and either way the
            // manager becomes idle again.
            if (requestState == 1 && !loggedIn) {
                Toast.makeText(mContext, loginErrorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(mContext, R.string.dlg_login_connect_error, Toast.LENGTH_LONG).show();
        }
        requestState = 0;
    }
    
    public void setActivity(BaseActivity newActivity, boolean focused) {
        // Only the focused activity is kept. One losing focus is cleared only if it is still the
        // current one, so A losing focus after B gained it leaves B in place.
        if (focused) {
            activity = newActivity;
        } else if (newActivity == activity) {
            activity = null;
        }
    }

    public void handleLoginToggle(boolean showDialog, Context context) {
        if (showDialog) {
            showLoginDialog(context);
        } else if (!TextUtils.isEmpty(password)) {
            // 로그인 내용을 그대로 유지한 채로 로그인만 잠시 끊었다가 붙을 수도 있다.
            rememberMe = true;
            requestLogin();
        }
    }

    public void setLoggedIn(boolean newState) {
        // The first change from logged out to logged in turns off the login hint.
        if (newState && !loggedIn) {
            showLoginHint = false;
        }
        loggedIn = newState;

        if (activity != null) {
            // Without a focused activity the UI is not told, though the new state is still stored.
            activity.runOnUiThread(new LoginStateRunnable(this, loggedIn));
        }
    }
    
    public synchronized void setNotification(boolean show) {
        // Acts only on an actual change and with an activity at hand; without one
        // notificationShown stays unchanged, so a later call tries again.
        if (notificationShown != show && activity != null) {
            notificationShown = show;
            // get a reference to the NotificationManager.
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // set up the notification.
            if(show) {
                if (mContext != null) {
                    Intent notificationIntent = new Intent(activity, MessageActivity.class);
                    PendingIntent contentIntent =PendingIntent.getActivity(activity, 0, notificationIntent, 0);
                    
                    String title = activity.getString(R.string.noti_memo);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);
                    builder.setTicker(title)
                        .setSmallIcon(R.drawable.ic_stat_noti)
                        .setContentTitle("CLiANN")
                        .setContentText("새로 도착한 쪽지가 있습니다.")
                        .setContentIntent(contentIntent);
                    // R.string.noti_memo doubles as the notification id, so the cancel below
                    // removes this same notification.
                    notificationManager.notify(R.string.noti_memo, builder.build());
                }
            } else {
                notificationManager.cancel(R.string.noti_memo);
            }
        }
    }
    
    @Override
    public void onTaskFinish(HttpDownloadTask result) {
        int status = result.getResultCode();
        try {
            // Responses other than 200 change neither the login state nor the saved credentials.
            if(status == HttpStatus.SC_OK) {
                if (requestState == 1) {
                    String content = result.readBody();
                    // A login counts as failed when the page contains the login_error text, and
                    // the alert message is pulled from that page for onTaskResult.
                    if (content.contains(mContext.getResources().getText(R.string.login_error))) {
                        // 로그인 에러
                        password = null;
                        loginErrorMessage = AppUtils.extractAlertMessage(content);
                        setLoggedIn(false);
                    } else {
                        setLoggedIn(true);
                    }
                } else {
                    // 로그인 요청이 아닌 경우에는 로그아웃
                    password = null;
                    setLoggedIn(false);
                }
                // Runs after every 200 response, so a forgotten password is removed from settings
                // as well.
                saveCredentials();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public boolean isLoggedIn() {
        return loggedIn;
    }
    
    public void logout() {
        // Ignored while busy or when not logged in.
        if (!isIdle() || !loggedIn) return;
        HttpGet getRequest = new HttpGet(mContext.getResources().getString(R.string.logout_url));
        requestState = 2;
        new HttpDownloadTask(httpClient, this, getRequest).execute();
    }
}
