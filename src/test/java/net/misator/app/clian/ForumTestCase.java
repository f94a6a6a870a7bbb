package net.misator.app.clian;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import net.misator.stub.forum.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

/**
 * Starts the forum stand-in on an ephemeral loopback port for each test and points the app's HTTP client at it
 * through the JVM proxy properties.
 */
@RunWith(AppTestRunner.class)
public abstract class ForumTestCase {
    protected ForumServer server;

    @Before
    public void startForum() throws Exception {
        server = ForumServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
    }

    @After
    public void stopForum() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's background requests go on. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("condition not reached in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
