/*
 * Input stream whose skip() keeps going until the full count is consumed, reading a single byte
 * whenever the wrapped stream skips none.
 */
package net.misator.app.clian.support;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class SkippingInputStream extends FilterInputStream {
    public SkippingInputStream(InputStream in) {
        super(in);
    }
    public long skip(long numBytes) throws IOException {
        if (numBytes <= 0) {
            return 0;
        }
        long remaining = numBytes;
        while (remaining > 0) {
            long skipped = in.skip(remaining);
            // For skip(5) where the underlying skip returns 0, one byte is read and 4 remain; only
            // end of stream stops early, returning the bytes actually skipped.
            if (skipped == 0) {
                int nextByte = read();
                if (nextByte < 0) {
                    return (numBytes - remaining);
                } else {
                    skipped = 1;
                }
            }
            remaining -= skipped;
        }
        return numBytes;
    }
}
