package com.twmacinta.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for FastMD5's MD5 class (not served by any registry), over the JDK's MessageDigest.
 */
public class MD5 {
    private final MessageDigest digest = newDigest();

    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * There is no native code here: the JDK's digest is always used.
     */
    public static boolean initNativeLibrary(boolean disallowLibLoading) {
        return false;
    }

    /**
     * Adds the string's bytes in the given charset, or the platform's when it is null.
     */
    public void Update(String s, String charsetName) throws UnsupportedEncodingException {
        digest.update(charsetName == null ? s.getBytes() : s.getBytes(charsetName));
    }

    public String asHex() {
        return asHex(digest.digest());
    }

    public static String asHex(byte[] hash) {
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
