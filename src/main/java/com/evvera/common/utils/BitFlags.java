/*
 * Tests whether every bit of a mask is set in a flag word.
 */
package com.evvera.common.utils;

public class BitFlags {
    public static boolean hasFlag(int flags, int flag) {
        // A zero flag always matches.
        if ((flags & flag) == flag) {
            return true;
        }
        return false;
    }
}
