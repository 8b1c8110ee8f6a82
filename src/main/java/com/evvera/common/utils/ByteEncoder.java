package com.evvera.common.utils;

import java.util.Base64;

public class ByteEncoder {
    /**
     * Base64 text of the bytes, safe to put on one line of a request body.
     */
    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
