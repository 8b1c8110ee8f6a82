package com.evvera.common.utils;

import java.util.regex.Pattern;

/**
 * Accepts a dotted-quad IPv4 address: four decimal parts of 0 to 255, nothing around them.
 */
public class IpAddressValidator {
    private static final String PART = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    private final Pattern pattern = Pattern.compile(PART + "(\\." + PART + "){3}");

    public boolean isValid(String ip) {
        return ip != null && pattern.matcher(ip).matches();
    }
}
