package com.evvera.common.data;

import java.io.Serializable;
import java.util.Map;

public class ServerInfoUtils {

    public static String serialize(Map<String, Serializable> message) {
        return String.valueOf(message);
    }
}
