package com.ralreria.libs.utils.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * skip(n) skips exactly n bytes unless the stream ends first: where the wrapped skip gives up
 * early, a byte is read instead.
 */
public class PerfectSkipStream extends FilterInputStream {

    public PerfectSkipStream(InputStream in) {
        super(in);
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n) {
            long step = in.skip(n - skipped);
            if (step <= 0) {
                if (in.read() < 0) break; // end of stream
                step = 1;
            }
            skipped += step;
        }
        return skipped;
    }
}
