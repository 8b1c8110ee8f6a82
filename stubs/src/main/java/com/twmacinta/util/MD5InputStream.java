package com.twmacinta.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Stand-in for FastMD5's MD5InputStream (not served by any registry): hashes what is read through it.
 */
public class MD5InputStream extends FilterInputStream {
    private final MessageDigest digest = MD5.newDigest();

    public MD5InputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int c = in.read();
        if (c != -1) {
            digest.update((byte) c);
        }
        return c;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        int n = in.read(bytes, offset, length);
        if (n > 0) {
            digest.update(bytes, offset, n);
        }
        return n;
    }

    /**
     * The MD5 of every byte read so far.
     */
    public byte[] hash() {
        return digest.digest();
    }
}
