package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;

import java.util.HashMap;

/**
 * The XML-RPC calls of handler "upnpbridge": each public method is one call.
 */
public class BridgeXmlRpc {

    public HashMap<String, Object> getServerInfo() {
        return Main.getInstance().getServerInfo();
    }
}
