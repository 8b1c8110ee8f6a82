/*
 * Wraps a message name and an optional argument map into one map, serializes it and queues it on a
 * comet session. A null or no longer valid session drops the message silently.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.Serializable;
import java.util.HashMap;
import java.util.logging.Logger;

import net.zschech.gwt.comet.server.CometSession;

public class CometMessages {
    private static final Logger logger = Logger.getLogger(CometMessages.class.getName());

    public static void sendMessage(CometSession cometSession, String name) {
        sendMessage(cometSession, name, null);
    }

    public static void sendMessage(CometSession cometSession, String name, HashMap<String, Serializable> args) {
        if (cometSession == null) {
            return;
        }

        if (!cometSession.isValid()) {
            return;
        }

        // The envelope always carries "name" and carries "args" only when arguments were given, so
        // the one-argument overload sends no "args" entry at all.
        HashMap<String, Serializable> msg = new HashMap<String, Serializable>();
        msg.put("name", name);
        if (args != null) {
            msg.put("args", args);
        }
        cometSession.enqueue(com.evvera.common.data.ServerInfoUtils.serialize(msg));
    }
}
