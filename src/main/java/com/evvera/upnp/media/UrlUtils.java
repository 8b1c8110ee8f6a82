package com.evvera.upnp.media;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils {

    /**
     * A URL parameter is either the URL itself or, like the other stream parameters, the hex of
     * the encrypted URL.
     */
    public static String decodeUrlParam(String param) {
        try {
            new URL(param);
            return param;
        } catch (MalformedURLException e) {
            return UrlCodec.decode(param);
        }
    }
}
