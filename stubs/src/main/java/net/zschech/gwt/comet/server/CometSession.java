package net.zschech.gwt.comet.server;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

/**
 * Stand-in for gwt-comet: the messages queued for one HTTP session's client.
 */
public interface CometSession {

    void enqueue(Serializable message);

    boolean isValid();

    HttpSession getHttpSession();
}
