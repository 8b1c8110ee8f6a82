/*
 * Small numeric helpers that use plain Java arithmetic, so int and long overflow wrap silently.
 */
package com.evvera.common.utils;

import java.util.logging.Logger;

public class Arithmetic {
    private static final Logger log = Logger.getLogger(Arithmetic.class.getName());

    /**
     * Integer division truncates; a zero bytesPerSecond throws ArithmeticException.
     */
    public static long durationMillis(long bytes, int bytesPerSecond) {
        // For example, 44100 bytes at 176400 bytes/s gives 250 ms.
        return (1000 * bytes) / bytesPerSecond;
    }

    public static int multiplyAll(int a, int b, int c) {
        return a * b * c;
    }
}
