/*
 * Small stand-in for JAI (Java Advanced Imaging), written for this project.
 * JAI is served by no registry; this holds only what org.seltanex.util.image uses.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

/**
 * A SeekableStream that keeps everything read from its source in memory.
 * close() drops the cache and leaves the source open.
 */
public class MemoryCacheSeekableStream extends SeekableStream {

    private final InputStream src;
    private byte[] cache = new byte[8192];
    private int length;
    private long pos;

    public MemoryCacheSeekableStream(InputStream src) {
        this.src = src;
    }

    // reads one more chunk of the source into the cache; false at its end.
    private boolean more() throws IOException {
        if (length == cache.length) {
            byte[] b = new byte[cache.length * 2];
            System.arraycopy(cache, 0, b, 0, length);
            cache = b;
        }
        int n = src.read(cache, length, cache.length - length);
        if (n < 0) {
            return false;
        }
        length += n;
        return true;
    }

    public int read() throws IOException {
        while (pos >= length) {
            if (!more()) {
                return -1;
            }
        }
        return cache[(int)pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (pos >= length) {
            if (!more()) {
                return -1;
            }
        }
        int n = (int)Math.min(len, length - pos);
        System.arraycopy(cache, (int)pos, b, off, n);
        pos += n;
        return n;
    }

    public void seek(long pos) throws IOException {
        if (pos < 0) {
            throw new IOException("negative seek position");
        }
        this.pos = pos;
    }

    public long getFilePointer() {
        return pos;
    }

    public void close() {
        cache = new byte[0];
        length = 0;
        pos = 0;
    }
}
