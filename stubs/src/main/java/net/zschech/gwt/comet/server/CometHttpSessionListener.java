package net.zschech.gwt.comet.server;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Stand-in for gwt-comet: follows the HTTP sessions that carry comet sessions.
 */
public class CometHttpSessionListener implements HttpSessionListener {

    public void sessionCreated(HttpSessionEvent se) {
    }

    public void sessionDestroyed(HttpSessionEvent se) {
    }
}
