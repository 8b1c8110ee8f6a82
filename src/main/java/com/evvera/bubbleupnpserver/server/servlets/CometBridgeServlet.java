/*
 * Passes each comet connection's HTTP session to the bridge held by the Main singleton. doComet
 * registers the session, and cometTerminated removes it again, whichever side ended the
 * connection.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;

import java.util.logging.Logger;

import net.zschech.gwt.comet.server.CometServlet;
import net.zschech.gwt.comet.server.CometServletResponse;
import net.zschech.gwt.comet.server.CometSession;

public class CometBridgeServlet extends CometServlet {

    private static final Logger logger = Logger.getLogger(CometBridgeServlet.class.getName());
    
    @Override
    protected void doComet(CometServletResponse cometResponse) {
        // Passing false means no comet session is created here, so a request without an existing
        // one is only logged and never reaches the bridge.
        CometSession cometSession = cometResponse.getSession(false);
        if (cometSession == null) {
            logger.warning("doComet: no comet session!");
            return;
        }

        Main.getInstance().getBridge().addSession(cometSession.getHttpSession());
    }

    @Override
    public void cometTerminated(CometServletResponse cometResponse, boolean serverInitiated) {
        Main.getInstance().getBridge().removeSession(cometResponse.getRequest().getSession());
    }
}
