/*
 * Streaming decoder: decode may be called many times on pieces of input. The partial group is kept
 * in state and value between calls, and output is appended to buffer from length on. Each alphabet
 * byte adds six bits to value, and every fourth character emits three bytes. A final call with
 * finish flushes a group of two or three characters; once input has been bad, every later call
 * returns false.
 */
package net.misator.util;

import java.util.Arrays;

/**
 * Base64 decoder (RFC 2045 alphabet, or the URL-safe one with flag 8). Bytes outside the alphabet
 * (line breaks, spaces, ...) are skipped; missing padding at the end is accepted. Decoded bytes go
 * to buffer, their count to length.
 */
class Base64Decoder extends DecodeBuffer {
    /** Flag: "-" and "_" stand for "+" and "/". */
    private static final int URL_SAFE = 8;

    /**
     * Table marks for bytes outside the alphabet and for the padding sign; both are negative, so
     * any table value of 0 or more is a six-bit digit.
     */
    private static final int SKIP = -1;
    private static final int EQUALS = -2;

    /**
     * Shared 256-entry lookup tables, built once, one per alphabet; they differ only in the
     * characters for 62 and 63.
     */
    private static final int[] DECODE = buildTable("+/");
    private static final int[] DECODE_URL_SAFE = buildTable("-_");

    private final int[] alphabet;

    /**
     * 0-3: characters of the current four seen; 4: one "=" after two characters, a second must
     * follow; 5: padding complete, nothing may follow; 6: bad input.
     */
    private int state = 0;
    /**
     * Bits of the group in progress, six per character seen; kept between calls, so a group may
     * span two chunks of input.
     */
    private int value = 0;

    /**
     * The caller owns output and must size it for the whole result, up to three bytes per four
     * input characters; a write past its end throws ArrayIndexOutOfBoundsException.
     */
    Base64Decoder(int flags, byte[] output) {
        buffer = output;
        alphabet = (flags & URL_SAFE) == 0 ? DECODE : DECODE_URL_SAFE;
    }

    private static int[] buildTable(String last2) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" + last2;
        int[] table = new int[256];
        Arrays.fill(table, SKIP);
        for (int i = 0; i < chars.length(); i++) {
            // Each character's position in the string is its six-bit value, 0 to 63.
            table[chars.charAt(i)] = i;
        }
        table['='] = EQUALS;
        return table;
    }

    /**
     * Decodes len bytes of input from offset. With finish, the input is complete and a last
     * partial group is written out. Returns false on bad input.
     */
    boolean decode(byte[] input, int offset, int len, boolean finish) {
        if (state == 6) {
            return false;
        }

        // The loop works on locals, and state, value and length are written back only at the end;
        // an error return leaves length unchanged, so bytes written by a failing call are not
        // counted.
        int out = length;
        int st = state;
        int v = value;
        final int end = offset + len;

        for (int p = offset; p < end; p++) {
            // Masking with 0xff turns a negative byte into an index from 128 to 255, and all of
            // those map to SKIP.
            int d = alphabet[input[p] & 0xff];
            if (d == SKIP) {
                continue;
            }

            switch (st) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (d >= 0) {
                    v = (v << 6) | d;
                    // Four characters give value 24 bits, which are split high to low into three
                    // bytes; for example, digits 0, 0, 0, 1 give value 1 and the bytes 0, 0, 1.
                    if (++st == 4) {
                        buffer[out++] = (byte) (v >> 16);
                        buffer[out++] = (byte) (v >> 8);
                        buffer[out++] = (byte) v;
                        st = 0;
                        v = 0;
                    }
                } else if (st == 2) {
                    // "xx=": one byte, another "=" expected
                    buffer[out++] = (byte) (v >> 4);
                    st = 4;
                } else if (st == 3) {
                    // "xxx=": two bytes
                    buffer[out++] = (byte) (v >> 10);
                    // Three characters hold 18 bits; shifting by 10 and by 2 takes the top two
                    // bytes and drops the last two padding bits.
                    buffer[out++] = (byte) (v >> 2);
                    st = 5;
                } else {
                    // An = as the first or second character of a group is bad input; state is set
                    // directly because returning here skips the write-back at the end.
                    state = 6;
                    return false;
                }
                break;

            case 4:
                if (d != EQUALS) {
                    state = 6;
                    return false;
                }
                st = 5;
                break;

            default:
                // nothing but skipped bytes may follow the padding
                state = 6;
                return false;
            }
        }

        // Unpadded input is completed here. A single leftover character (six bits) cannot make a
        // byte and is an error, and so is a lone = still waiting for its pair.
        if (finish) {
            switch (st) {
            case 1:
            case 4:
                state = 6;
                return false;
            case 2:
                buffer[out++] = (byte) (v >> 4);
                break;
            case 3:
                buffer[out++] = (byte) (v >> 10);
                buffer[out++] = (byte) (v >> 2);
                break;
            default:
                break;
            }
            // After finish the decoder is back at the start of a group, with no bits pending.
            st = 0;
            v = 0;
        }

        state = st;
        value = v;
        length = out;
        return true;
    }
}
