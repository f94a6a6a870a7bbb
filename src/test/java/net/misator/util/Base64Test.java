/*
 * Checks Base64.decode on text and raw bytes: padding is optional, characters outside the selected
 * alphabet are skipped, flag 8 selects '-' and '_', and malformed input throws.
 */
package net.misator.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import net.misator.app.clian.ForumTestCase;

import org.junit.Test;

/** The decoder BasePageParser.parseAuthor reads the author's side-view data with. */
public class Base64Test extends ForumTestCase {
    private static String text(String input, int flags) {
        return new String(Base64.decode(input, flags), StandardCharsets.UTF_8);
    }

    @Test
    public void paddingIsOptionalAndForeignCharactersAreSkipped() {
        assertEquals("hello world", text("aGVsbG8gd29ybGQ=", 0));
        assertEquals("hello world", text("aGVsbG8gd29ybGQ", 0));
        assertEquals("hello worl", text("aGVs\nbG8g d29y\r\nbA==", 0));
        assertEquals("", text("", 0));
    }

    @Test
    public void urlSafeFlagSwapsTheLastTwoCharacters() {
        byte[] bytes = { (byte) 0xfb, (byte) 0xff, (byte) 0xbf };
        assertArrayEquals(bytes, Base64.decode("+/+/", 0));
        assertArrayEquals(bytes, Base64.decode("-_-_", 8));
        // With flag 0, '-' and '_' are outside the alphabet and are skipped, so nothing is left to
        // decode.
        assertArrayEquals(new byte[0], Base64.decode("-_-_", 0));
    }

    @Test
    public void badInputThrows() {
        // A lone character, one '=' where two are due, too many '=', data after padding and data
        // after '=' must each throw.
        for (String bad : new String[] { "a", "YQ=", "a===", "YQ==YQ==", "YW=j" }) {
            try {
                Base64.decode(bad, 0);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
