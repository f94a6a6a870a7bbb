/*
 * Common base for the app's screens. onCreate applies the theme from user settings, runs the board
 * migration and registers the activity with the app repository. onResume repeats that registration
 * and onDestroy undoes it. The options menu shows login or logout and the memo entry according to
 * the repository's login state. It handles those entries and preferences itself, and passes any
 * other item to the ActionBarHelper and then the framework.
 */
package net.misator.app.clian.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.nfc.NdefRecord;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.R;
import net.misator.app.clian.provider.BoardMigrationTask;
import net.misator.app.clian.support.ActionBarHelper;
import net.misator.app.clian.ui.message.MessageActivity;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {
    protected final ActionBarHelper optionsMenuHelper = ActionBarHelper.create(this);

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static NdefRecord createUri(String data) {
        byte[] type = new byte[] { 0x55 };
        byte[] payload;
        if (data == null) {
            throw new NullPointerException("uri is null");
        } else {
            byte[] dataInBytes = data.substring(7).getBytes();
            payload = new byte[dataInBytes.length + 1];
            // prefix 0x03 means "http://"
            payload[0] = 0x3;
            System.arraycopy(dataInBytes, 0, payload, 1, dataInBytes.length);
        }
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, type, null, payload);
    }

    private void applyTheme() {
        final UserSettings settings = getUserPrefs();
        final int theme;
        // Theme value 1 selects the black theme; any other value falls back to the white theme.
        switch (settings.theme) {
        case 1:
            theme = R.style.Theme_clienBlack;
            break;
        default:
            theme = R.style.Theme_clienWhite;
            break;
        }
        setTheme(theme);
    }

    /**
     * A missing id is ignored, so these helpers work on menus that lack some of the items.
     */
    public void setMenuItemVisible(Menu menu, int resId, boolean visible) {
        final MenuItem item = menu.findItem(resId);
        if (item != null)
            item.setVisible(visible);
    }

    public abstract void onLoginStateChanged(boolean loginState);

    public void setMenuItemEnabled(Menu menu, int resId, boolean enabled) {
        final MenuItem item = menu.findItem(resId);
        if (item != null)
            item.setEnabled(enabled);
    }

    /**
     * Rebuilds the options menu, so stored item states and the login state are applied again.
     */
    public void refreshOptionsMenu() {
        supportInvalidateOptionsMenu();
    }

    public boolean canCreateMenu(Menu menu) {
        return true;
    }

    public boolean handleMenuItem(MenuItem item) {
        return false;
    }

    public AingApplication getApp() {
        return (AingApplication) getApplication();
    }

    public UserSettings getUserPrefs() {
        getApp().loadSettings(false);
        return getApp().settings;
    }

    protected void onCreate(Bundle state) {
        // Runs before super.onCreate so the theme is set before any view is created.
        applyTheme();
        super.onCreate(state);
        new BoardMigrationTask(this).migrate();
        getApp().getRepository().setActivity(this, true);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        // result starts as true, so this method always returns true; both calls still run, so the
        // helper and the framework each get the menu.
        result |= optionsMenuHelper.onCreateOptionsMenu(menu);
        result |= super.onCreateOptionsMenu(menu);
        return result;
    }

    protected void onDestroy() {
        // Unregistered before super.onDestroy, the reverse of the registration in onCreate.
        getApp().getRepository().setActivity(this, false);
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.menu_login:
            getApp().getRepository().handleLoginToggle(true, this);
            break;
        case R.id.menu_logout:
            getApp().getRepository().logout();
            break;

        case R.id.menu_memo:
            startActivity(new Intent(this, MessageActivity.class));
            break;
        case R.id.menu_preferences:
            startActivity(new Intent(this, PrefActivity.class));
            break;

        default:
            // Unhandled ids go to the helper first; the framework sees only items the helper did
            // not consume.
            if (!optionsMenuHelper.onOptionsItemSelected(item))
                result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        setMenuItemVisible(menu, R.id.menu_refresh, true);
        setMenuItemVisible(menu, R.id.menu_preferences, false);

        boolean loggedIn = getApp().getRepository().isLoggedIn();
        setMenuItemVisible(menu, R.id.menu_refresh, true);
        setMenuItemVisible(menu, R.id.menu_preferences, false);
        setMenuItemVisible(menu, R.id.menu_login, !loggedIn);
        setMenuItemVisible(menu, R.id.menu_logout, loggedIn);
        // The memo entry is hidden while logged out and also inside MessageActivity itself, where
        // it would open the same screen again.
        setMenuItemVisible(menu, R.id.menu_memo, loggedIn && !(this instanceof MessageActivity));

        optionsMenuHelper.updateMenu(menu);
        return true;
    }

    protected void onResume() {
        super.onResume();
        // The screen shown is the one the login manager reports to.
        getApp().getRepository().setActivity(this, true);
        // Subclasses receive the current login state on every resume, so a login or logout made on
        // another screen is applied here.
        onLoginStateChanged(getApp().getRepository().isLoggedIn());
    }
}
