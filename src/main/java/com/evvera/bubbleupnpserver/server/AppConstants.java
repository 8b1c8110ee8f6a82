package com.evvera.bubbleupnpserver.server;

/**
 * The app's identity towards the maker's XML-RPC service. The credentials are hidden: zero-filled
 * placeholders here, as in SslSetup.
 */
public class AppConstants {
    public static final byte[] secretBytes1 = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final byte[] secretBytes2 = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final String packageName = AppConstants.class.getPackage().getName();
    public static final String packageVersionId = packageName + ":34";
}
