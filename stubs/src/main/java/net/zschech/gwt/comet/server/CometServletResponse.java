package net.zschech.gwt.comet.server;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for gwt-comet: one pending comet request of a client.
 */
public interface CometServletResponse {

    CometSession getSession(boolean create);

    HttpServletRequest getRequest();
}
