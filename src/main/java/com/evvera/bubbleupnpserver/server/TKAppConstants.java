package com.evvera.bubbleupnpserver.server;

/**
 * Credentials of the maker's update service: hidden, zero-filled placeholders here, as in SslSetup.
 */
public class TKAppConstants {
    public static final byte[] secretBytes1 = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final byte[] secretBytes2 = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
}
