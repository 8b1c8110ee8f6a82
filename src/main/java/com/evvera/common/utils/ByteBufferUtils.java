/*
 * Writes the low 16 or 32 bits of an int or long through the buffer's signed put calls, so 65535
 * lands as bytes FF FF.
 */
package com.evvera.common.utils;

import java.nio.ByteBuffer;

public class ByteBufferUtils {
    
    public static void putUnsignedShort(ByteBuffer buf, int n) {
        buf.putShort((short)(n&0xffff));
    }

    public static void putUnsignedInt(ByteBuffer buf, long n) {
        buf.putInt((int)(n&0xffffffffL));
    }

}
