/*
 * Checks that PerfectSkipStream skips exactly the count asked for over a stream whose own skip is
 * short or returns zero. At end of stream it reports only the bytes that were left.
 */
package com.ralreria.libs.utils.streams;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerfectSkipStreamTest {

    /** Skips at most 2 bytes per call, and none at all on every other call. */
    private static InputStream stingy(int size) {
        // Byte i holds the value i, so each read returns the current position.
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) i;
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            boolean giveUp;
            @Override
            public long skip(long n) throws IOException {
                // giveUp flips on every call, so calls alternate between skipping 0 bytes (first
                // call) and at most 2 bytes (second call).
                giveUp = !giveUp;
                return giveUp ? 0 : super.skip(Math.min(n, 2));
            }
        };
    }

    @Test
    public void skipsExactlyNThroughShortAndZeroSkips() throws IOException {
        InputStream in = new PerfectSkipStream(stingy(20));
        // Skipping 7 from position 0 makes the next read return 7. That read moves to 8, so the
        // following skip of 5 makes the read after it return 13.
        assertEquals(7, in.skip(7));
        assertEquals(7, in.read());
        assertEquals(5, in.skip(5));
        assertEquals(13, in.read());
    }

    @Test
    public void stopsAtEndOfStream() throws IOException {
        InputStream in = new PerfectSkipStream(stingy(10));
        assertEquals(3, in.skip(3));
        // After 3 of 10 bytes only 7 remain, so a skip of 100 returns 7. At the end, read gives -1
        // and a further skip returns 0 instead of looping.
        assertEquals(7, in.skip(100));
        assertEquals(-1, in.read());
        assertEquals(0, in.skip(5));
    }
}
