package com.evvera.upnp.media;

public class UrlUtils {

    public static String decodeUrlParam(String param) {
        return param;
    }
}
