/*
 * Subclasses get doComet before the wait and cometTerminated after the answer is written; a
 * waiting request is woken through the queue's monitor by enqueue or invalidate, and the queue is
 * created under a lock on the HTTP session so concurrent requests share one.
 */
package net.zschech.gwt.comet.server;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for gwt-comet: the servlet a client's comet requests go to. A GET is held until the
 * comet session of its HTTP session has messages, or for at most 30 s, and is then answered with
 * the messages as text, one a line. The comet session lives in an attribute of the HTTP session.
 */
public class CometServlet extends HttpServlet {

    static final String AUTO_CREATE_ON_REQUEST = "net.zschech.gwt.comet.server.auto.create.comet.session.on.comet.request";
    static final String AUTO_CREATE_WITH_SESSION = "net.zschech.gwt.comet.server.auto.create.comet.session.with.http.session";
    private static final String ATTRIBUTE = CometSession.class.getName();
    private static final long MAX_WAIT_MS = 30000;

    public static CometSession getCometSession(HttpSession httpSession) {
        return getCometSession(httpSession, true);
    }

    public static CometSession getCometSession(HttpSession httpSession, boolean create) {
        synchronized (httpSession) {
            QueueSession session = (QueueSession) httpSession.getAttribute(ATTRIBUTE);
            if (session == null && create) {
                session = new QueueSession(httpSession);
                httpSession.setAttribute(ATTRIBUTE, session);
            }
            return session;
        }
    }

    @Override
    protected void doGet(final HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (Boolean.parseBoolean(getInitParameter(AUTO_CREATE_ON_REQUEST)))
            getCometSession(request.getSession(true), true);

        CometServletResponse cometResponse = new CometServletResponse() {
            public CometSession getSession(boolean create) {
                HttpSession httpSession = request.getSession(create);
                return httpSession == null ? null : getCometSession(httpSession, create);
            }

            public HttpServletRequest getRequest() {
                return request;
            }
        };
        doComet(cometResponse);

        List<Serializable> messages = new ArrayList<Serializable>();
        QueueSession session = (QueueSession) cometResponse.getSession(false);
        try {
            if (session != null)
                messages = session.take(MAX_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        response.setContentType("text/plain; charset=UTF-8");
        Writer writer = response.getWriter();
        for (Serializable message : messages)
            writer.write(message + "\n");
        writer.flush();
        cometTerminated(cometResponse, true);
    }

    protected void doComet(CometServletResponse cometResponse) {
    }

    public void cometTerminated(CometServletResponse cometResponse, boolean serverInitiated) {
    }

    static class QueueSession implements CometSession {
        private final HttpSession httpSession;
        private final List<Serializable> queue = new ArrayList<Serializable>();
        private boolean valid = true;

        QueueSession(HttpSession httpSession) {
            this.httpSession = httpSession;
        }

        public synchronized void enqueue(Serializable message) {
            queue.add(message);
            notifyAll();
        }

        public synchronized boolean isValid() {
            return valid;
        }

        public HttpSession getHttpSession() {
            return httpSession;
        }

        synchronized void invalidate() {
            valid = false;
            notifyAll();
        }

        /**
         * Waits until a message is queued, the session ends or the time is up, and hands over
         * what is queued.
         */
        synchronized List<Serializable> take(long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            for (long left = timeoutMs; valid && queue.isEmpty() && left > 0; left = end - System.currentTimeMillis())
                wait(left);
            List<Serializable> messages = new ArrayList<Serializable>(queue);
            queue.clear();
            return messages;
        }
    }
}
