package net.zschech.gwt.comet.server;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Stand-in for gwt-comet: follows the HTTP sessions that carry comet sessions. With the context
 * parameter for it, every new HTTP session gets its comet session; an ending HTTP session ends its
 * comet session.
 */
public class CometHttpSessionListener implements HttpSessionListener {

    public void sessionCreated(HttpSessionEvent se) {
        if (Boolean.parseBoolean(se.getSession().getServletContext().getInitParameter(CometServlet.AUTO_CREATE_WITH_SESSION)))
            CometServlet.getCometSession(se.getSession(), true);
    }

    public void sessionDestroyed(HttpSessionEvent se) {
        CometServlet.QueueSession session = (CometServlet.QueueSession) CometServlet.getCometSession(se.getSession(), false);
        if (session != null)
            session.invalidate();
    }
}
