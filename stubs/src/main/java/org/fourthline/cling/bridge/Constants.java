package org.fourthline.cling.bridge;

/**
 * Stand-in for Cling's bridge module: the servlet context attributes its resources read.
 */
public class Constants {
    public static final String ATTR_UPNP_SERVICE = "org.fourthline.cling.bridge.upnpService";
    public static final String ATTR_OPTIONS = "org.fourthline.cling.bridge.options";
}
