/*
 * Hosts the home screen's three board-list tabs and switches to shortcut mode when launched to
 * create a shortcut. In that mode the tab fragments get a createShortcut flag, the title changes,
 * and login-dependent menu items and the options menu are suppressed. On creation it shows the
 * privacy policy once on first run, records the installed version code in the default preferences,
 * and offers the site's home address over NFC push on API 14 and later. The static versionChecked
 * flag limits the first-run check to once per process.
 */
package net.misator.app.clian.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import net.misator.app.clian.R;
import net.misator.app.clian.network.HttpDownloadTask;
import net.misator.app.clian.ui.message.MessageActivity;

public class MainActivity extends TabsActivity {
    static boolean versionChecked = false;
    boolean shortcutMode = false;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupNfcPush() {
        // The location is set before the version and adapter checks, so it is recorded on every
        // device.
        getApp().setLocation("http://clien.net/");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter == null) {
            return;
        }

        // Any failure while building or registering the NFC message is ignored, leaving the screen
        // without NFC push.
        try {
            NdefRecord[] records = new NdefRecord[]{
                    createUri("http://clien.net/"),
            };
            NdefMessage message = new NdefMessage(records);
            adapter.setNdefPushMessage(message, this, this);
        } catch (Exception ignored) {
            // nothing to do
        }
    }

    @Override
    public void onLoginStateChanged(boolean connected) {
        // In shortcut mode the login-dependent menu items keep their state.
        if (!shortcutMode) {
            optionsMenuHelper.setMenuItemVisible(R.id.menu_scrap, connected);
            optionsMenuHelper.setMenuItemVisible(R.id.menu_msg_recv, connected);
            refreshOptionsMenu();
        }
    }

    /**
     * The category is passed as a string, and every tab receives the shortcut flag.
     */
    protected Bundle createCategoryArgs(int category) {
        final Bundle args = new Bundle();
        args.putString("category", Integer.toString(category));
        args.putBoolean("createShortcut", shortcutMode);
        return args;
    }

    @Override
    public int onRequestResult(HttpDownloadTask worker) {
        return 0;
    }

    @Override
    public boolean canCreateMenu(Menu menu) {
        menu.setGroupVisible(R.id.menu_group_action, false);
        return true;
    }

    void checkFirstRun() {
        // The static flag means this runs once per process, even if the activity is recreated.
        if (versionChecked) {
            return;
        }
        versionChecked = true;

        final int version;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the flag stays set and nothing is written to
            // preferences.
            return;
        }

        // show the privacy policy on the first run
        if (getUserPrefs().firstRun) {
            WebView web = new WebView(this);
            web.loadUrl("http://developer.example/privacy.html");

            new AlertDialog.Builder(this)
                    .setTitle("개인정보취급방침")
                    .setView(web)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

        // The in-memory flag and the stored preference are both cleared, so the dialog is not
        // shown again after a restart.
        getUserPrefs().firstRun = false;

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        pref.edit().putBoolean("system.firstrun", false).commit();
        pref.edit().putInt("system.version", version).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            shortcutMode = true;
        }

        Bundle args = createCategoryArgs(0);
        // Only the first tab receives the hit flag from the user preferences.
        args.putBoolean("hit", getUserPrefs().hitEnabled);
        addTab("bbs_list", R.string.main_bbs_list, BoardListFragment.class, args);
        addTab("party1_list", R.string.main_party1_list, BoardListFragment.class, createCategoryArgs(1));
        addTab("party2_list", R.string.main_party2_list, BoardListFragment.class, createCategoryArgs(2));

        if (shortcutMode) {
            optionsMenuHelper.setTitle("바로가기 선택");
        } else {
            optionsMenuHelper.setTitle(null);
        }

        checkFirstRun();
        setupNfcPush();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scrap:
                startActivity(new Intent(this, ScrapActivity.class));
                break;
            case R.id.menu_goto:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://clien.net/"));
                startActivity(browserIntent);
                break;
            case R.id.menu_msg_recv:
                startActivity(new Intent(this, MessageActivity.class));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false in shortcut mode keeps the options menu from being shown.
        if (!shortcutMode) {
            final boolean connected = getApp().getRepository().isLoggedIn();
            setMenuItemVisible(menu, R.id.menu_login, !connected);
            setMenuItemVisible(menu, R.id.menu_logout, connected);
            setMenuItemVisible(menu, R.id.menu_memo, connected);
            setMenuItemVisible(menu, R.id.menu_scrap, connected);
            return true;
        }
        return false;
    }
}
