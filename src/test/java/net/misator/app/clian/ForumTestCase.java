/*
 * Base class for the app's tests. Before each test it resets static flags kept in app classes,
 * starts a local forum server on a free port and routes plain HTTP through it by proxy properties.
 * After each test it removes the properties and stops the server. Subclasses use logIn to plant a
 * session cookie and waitFor to drive the main looper until asynchronous work finishes.
 */
package net.misator.app.clian;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.misator.stub.forum.ForumServer;

import org.apache.http.impl.cookie.BasicClientCookie;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the forum stand-in on an ephemeral loopback port for each test and points the app's HTTP client at it
 * through the JVM proxy properties.
 */
@RunWith(AppTestRunner.class)
public abstract class ForumTestCase {
    protected ForumServer server;

    @Before
    public void startForum() throws Exception {
        // The app's process-wide flags outlive a Robolectric test, while its database does not.
        setStatic("net.misator.app.clian.ui.MainActivity", "versionChecked", false);
        setStatic("net.misator.app.clian.provider.BoardMigrationTask", "migrated", false);
        setStatic("net.misator.app.clian.support.LoginManager", "userId", null);
        server = ForumServer.start(0);
        // Only the http proxy properties are set; https requests are not covered by them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
    }

    @After
    public void stopForum() {
        // The properties are cleared before the server stops, so a later request cannot be sent to
        // a proxy port that is no longer open.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Gives the app the stand-in's session of the member, as a login leaves it in the client's cookie store. */
    protected String logIn(String member) {
        // The server's login gives the session id; the cookie is scoped to the forum's domain and
        // to path /, so it goes with every forum request.
        BasicClientCookie cookie = new BasicClientCookie(ForumServer.SESSION_COOKIE, server.login(member));
        cookie.setDomain("clien.net");
        cookie.setPath("/");
        ((AingApplication) RuntimeEnvironment.getApplication()).getClient().getCookieStore().addCookie(cookie);
        // Returns the session id so a test can look it up in the server's sessions.
        return cookie.getValue();
    }

    private static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Runs the main looper, its clock moving on with the wall clock's, until the condition holds, while the
     * app's background requests go on.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Waits 15 seconds of wall time at most; each round moves the looper's clock on 20 ms and
        // runs due tasks, then sleeps 20 ms so background threads can make progress.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked only after idling, so even one that already holds costs one
            // 20 ms step.
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("condition not reached in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption ends the wait as a test failure and is not swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
