/*
 * Tests two behaviours of GzipHttpClient. getUngzippedContent unpacks an entity marked gzip and
 * passes other entities through unchanged. A client built before a proxy change sends its next
 * request through the proxy set at that moment. The second test logs in on a second local server
 * and checks in which server's session table the cookie's id appears.
 */
package net.misator.app.clian.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.misator.app.clian.ForumTestCase;
import net.misator.stub.forum.ForumServer;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class GzipHttpClientTest extends ForumTestCase {
    /**
     * Builds an in-memory entity with the given Content-Encoding; null leaves the header unset.
     */
    private static BasicHttpEntity entity(byte[] body, String encoding) {
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(new ByteArrayInputStream(body));
        entity.setContentEncoding(encoding);
        return entity;
    }

    @Test
    public void gzipBodiesAreUnpackedOthersPassThrough() throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which writes the gzip trailer; without the close
        // the packed bytes would be incomplete.
        try (GZIPOutputStream gz = new GZIPOutputStream(packed)) {
            gz.write("목록 <!-- list begin -->".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("목록 <!-- list begin -->", new String(
                GzipHttpClient.getUngzippedContent(entity(packed.toByteArray(), "gzip")).readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("plain", new String(
                GzipHttpClient.getUngzippedContent(entity("plain".getBytes(), null)).readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The proxy properties count as they are when a request is made, not when the client was built. */
    @Test
    public void requestsFollowTheProxyPropertiesOfTheMoment() throws Exception {
        // The client exists before the port changes, so only a proxy lookup made at request time
        // can reach the second server.
        GzipHttpClient client = GzipHttpClient.newInstance("test", null);
        ForumServer other = ForumServer.start(0);
        try {
            // Only the port changes; the host set by the base class still points at the loopback.
            System.setProperty("http.proxyPort", Integer.toString(other.getPort()));
            HttpPost login = new HttpPost("http://clien.net/cs2/bbs/login_check.php");
            login.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("mb_id", "bob"),
                    new BasicNameValuePair("mb_password", "bob1234"))));
            // The body is consumed so the connection is released; the session cookie comes from
            // this response.
            EntityUtils.consume(client.execute(login).getEntity());
            String sid = client.getCookieStore().getCookies().get(0).getValue();
            // The session must exist on the second server and not on the first.
            assertEquals("bob", other.forum().sessions.get(sid));
            assertNull(server.forum().sessions.get(sid));
        } finally {
            // The second server is stopped even if an assertion fails; the changed http.proxyPort
            // is cleared by the base class teardown.
            other.stop();
        }
    }
}
