package com.evvera.common.data;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public class ServerInfoUtils {

    /**
     * The message as a JSON object, nested maps as nested objects.
     */
    public static String serialize(Map<String, Serializable> message) {
        return new JSONObject(message).toString();
    }
}
