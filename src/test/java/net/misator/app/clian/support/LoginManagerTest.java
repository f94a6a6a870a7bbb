/*
 * Drives login and logout end to end against the test forum server. loginFromMenu fills and
 * submits the login dialog of a new MainActivity. settle then polls the LoginManager's private
 * requestState until it is back to 0, because answers are handled asynchronously. The tests then
 * check the manager's state, the member the server ties to the client's session cookie, and which
 * menu items are visible. Remembered credentials are checked by building a second AingApplication
 * over the same storage with startAgain. The last test ties page loads to the memo notification.
 */
package net.misator.app.clian.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDateTime;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.R;
import net.misator.app.clian.ui.MainActivity;
import net.misator.app.clian.ui.TableActivity;
import net.misator.app.clian.ui.message.MessageActivity;
import net.misator.stub.forum.ForumServer;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login / logout through the menus and dlg_login, remember me, the login state and memo icon of pages. */
public class LoginManagerTest extends ForumTestCase {
    /**
     * Kept so the lifecycle test can pause, stop and restart the same MainActivity. Only
     * loginFromMenu sets it and activity, so every helper that goes through activity needs that
     * call first.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    /**
     * Reached through the activity's application, so it is the same manager the login dialog used.
     */
    private LoginManager repository() {
        return activity.getApp().getRepository();
    }

    /** Opens MainActivity, picks "login" from its menu and sends the dialog. */
    private void loginFromMenu(String id, String password, boolean remember) {
        // A new activity on every call. setup runs create, start and resume, so the options menu
        // exists before clickMenuItem.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        shadowOf(activity).clickMenuItem(R.id.menu_login);
        // Relies on the login item having just shown its dialog, so the latest dialog is the login
        // form.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txt_id)).setText(id);
        ((EditText) dialog.findViewById(R.id.txt_pwd)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.chk_save)).setChecked(remember);
        // The positive button submits the form. The request then runs in the background, so
        // callers follow with settle before asserting.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits until the manager's request is over (its answer handled on the main thread). */
    private static void settle(LoginManager manager) {
        // A requestState of 0 is taken to mean that no login or logout request is running and its
        // answer has been applied.
        waitFor(() -> requestState(manager) == 0);
    }

    private static int requestState(LoginManager manager) {
        try {
            // Reads the private field by reflection. If LoginManager renames it, every test fails
            // here with an AssertionError instead of at compile time.
            Field f = LoginManager.class.getDeclaredField("requestState");
            f.setAccessible(true);
            return f.getInt(manager);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private boolean menuVisible(int id) {
        // findItem returns null for an id that is not in the inflated menu, and the following call
        // would then throw.
        return shadowOf(activity).getOptionsMenu().findItem(id).isVisible();
    }

    private void assertMenus(boolean loggedIn) {
        // Only the logout item is polled, since it changes once the answer is handled. The memo
        // and login items are then asserted directly, so they must switch together with it.
        waitFor(() -> menuVisible(R.id.menu_logout) == loggedIn);
        assertEquals(loggedIn, menuVisible(R.id.menu_memo));
        assertEquals(!loggedIn, menuVisible(R.id.menu_login));
    }

    /** The stand-in's member of the client's session cookie, or null. */
    private String sessionMember(GzipHttpClient client) {
        // Finds the session cookie by name. The forum's sessions map turns its value into a member
        // id, so null means either no cookie or a session the server no longer knows.
        for (Cookie c : client.getCookieStore().getCookies())
            if (c.getName().equals(ForumServer.SESSION_COOKIE))
                synchronized (server.forum()) {
                    return server.forum().sessions.get(c.getValue());
                }
        return null;
    }

    /** A new start of the app: a new AingApplication on the same storage, as the process would create it. */
    private static AingApplication startAgain() throws Exception {
        AingApplication app = new AingApplication();
        // attachBaseContext is protected on ContextWrapper, so it is called by reflection. The new
        // app gets the running application's base context and therefore shares its preferences and
        // files.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication().getBaseContext());
        // onCreate may start a login from a remembered password, so the next line waits for that
        // request before the caller checks isLoggedIn.
        app.onCreate();
        settle(app.getRepository());
        return app;
    }

    @Test
    public void loginAndLogoutSwitchTheMenus() {
        loginFromMenu("testuser", "test1234", false);
        settle(repository());
        assertTrue(repository().isLoggedIn());
        assertEquals("testuser", sessionMember(activity.getApp().getClient()));
        assertMenus(true);

        // A board opened from the start screen and left again: the start screen, shown again, hears of the logout.
        main.pause();
        ActivityController<TableActivity> table = Robolectric.buildActivity(TableActivity.class,
                new Intent(activity, TableActivity.class).putExtra("bo_table", "park")).setup();
        // The start screen is stopped only after the board is set up, which is the order Android
        // uses when one activity covers another.
        main.stop();
        // Waits for the board's own page request so that it does not overlap the logout below.
        waitFor(() -> table.get().getRequestManager().getState() == 0);
        table.pause();
        // The start screen resumes before the board is destroyed, again in the platform's order.
        main.restart().start().resume();
        table.stop().destroy();
        // Logout is sent from the resumed start screen. The menu check below shows that it still
        // follows the login state after the pause, stop and restart.
        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        settle(repository());
        assertFalse(repository().isLoggedIn());
        // After logout the client's cookie no longer maps to a member: either the cookie is gone
        // or the server dropped the session.
        assertNull(sessionMember(activity.getApp().getClient()));
        assertMenus(false);
    }

    @Test
    public void wrongPasswordShowsTheSiteAlert() {
        loginFromMenu("testuser", "wrong", false);
        settle(repository());
        // The toast carries the site's own refusal text unchanged, not an app string.
        assertEquals("가입된 회원아이디가 아니거나 패스워드가 틀립니다.\n패스워드는 대소문자를 구분합니다.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(repository().isLoggedIn());
        assertMenus(false);
    }

    @Test
    public void unreachableSiteShowsConnectError() {
        // Points the proxy port at 1 so that the login request cannot connect. The expected result
        // is the app's connect-error toast, not a site message.
        System.setProperty("http.proxyPort", "1");
        loginFromMenu("testuser", "test1234", false);
        settle(repository());
        assertEquals(activity.getString(R.string.dlg_login_connect_error), ShadowToast.getTextOfLatestToast());
        assertFalse(repository().isLoggedIn());
    }

    @Test
    public void rememberedPasswordLogsInAtNextStartUntilLogout() throws Exception {
        loginFromMenu("testuser", "test1234", true);
        settle(repository());
        String stored = AppUtils.getPrefs(activity).getString("mb_password", null);
        // The stored value must differ from the plain password, yet decrypt back to it under a key
        // built from the member id.
        assertNotEquals("test1234", stored);
        assertEquals("test1234", CryptoUtil.decrypt("testuserKEY_SALT_PLACEHOLDER", stored));

        // The second application logs in by itself from the stored id and password, with no
        // dialog.
        AingApplication next = startAgain();
        assertTrue(next.getRepository().isLoggedIn());
        assertEquals("testuser", sessionMember(next.getClient()));

        next.getRepository().logout();
        settle(next.getRepository());
        assertFalse(next.getRepository().isLoggedIn());
        // Logout must also remove the stored password, so that the third start below stays logged
        // out.
        assertFalse(AppUtils.getPrefs(activity).contains("mb_password"));
        assertFalse(startAgain().getRepository().isLoggedIn());
    }

    @Test
    public void pageHeaderGivesLoginStateAndMemoNotification() {
        // Pages fetched by the board carry the login state and the unread memo count. The app
        // turns these into isLoggedIn and a notification.
        logIn("testuser");
        AingApplication app = (AingApplication) RuntimeEnvironment.getApplication();

        TableActivity table = Robolectric.buildActivity(TableActivity.class,
                new Intent(app, TableActivity.class).putExtra("bo_table", "park")).setup().get();
        NotificationManager nm = (NotificationManager) table.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> app.getRepository().isLoggedIn());
        // Exactly one notification is expected, for the unread memos, and the board's request must
        // be finished.
        waitFor(() -> shadowOf(nm).size() == 1 && table.getRequestManager().getState() == 0);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Tapping the notification opens MessageActivity.
        assertEquals(MessageActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        synchronized (server.forum()) {
            // Marks every memo as read on the server, so the refreshed page reports none and the
            // notification must be cancelled.
            server.forum().memos.forEach(m -> m.read = LocalDateTime.now());
        }
        table.onRefresh();
        waitFor(() -> shadowOf(nm).size() == 0);
    }
}
