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
        long n = numBytes;
        while (n > 0) {
            long y = in.skip(n);
            if (y == 0) {
                int z = read();
                if (z < 0) {
                    return (numBytes - n);
                } else {
                    y = 1;
                }
            }
            n -= y;
        }
        return numBytes;
    }
}
