/*
 * Checks that CryptoUtil.encrypt and decrypt round-trip a mixed-script password under the same
 * key, and that decrypting with another key either throws BadPaddingException or gives different
 * text.
 */
package net.misator.app.clian.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import net.misator.app.clian.ForumTestCase;

import org.junit.Test;

/** The cipher of the remembered password (LoginManager.saveCredentials / loadCredentials). */
public class CryptoUtilTest extends ForumTestCase {
    @Test
    public void roundTripNeedsTheSameKey() throws Exception {
        String stored = CryptoUtil.encrypt("aliceKEY", "비밀pass!");
        assertEquals("비밀pass!", CryptoUtil.decrypt("aliceKEY", stored));
        String other;
        try {
            other = CryptoUtil.decrypt("bobKEY", stored);
        } catch (javax.crypto.BadPaddingException e) {
            // A padding failure counts as a mismatch: null is never equal to the original.
            other = null;
        }
        assertNotEquals("비밀pass!", other);
    }
}
