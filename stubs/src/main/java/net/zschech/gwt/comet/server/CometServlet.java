package net.zschech.gwt.comet.server;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for gwt-comet: the servlet a client's comet requests go to.
 */
public class CometServlet extends HttpServlet {

    public static CometSession getCometSession(HttpSession httpSession) {
        return getCometSession(httpSession, true);
    }

    public static CometSession getCometSession(HttpSession httpSession, boolean create) {
        return null;
    }

    protected void doComet(CometServletResponse cometResponse) {
    }

    public void cometTerminated(CometServletResponse cometResponse, boolean serverInitiated) {
    }
}
