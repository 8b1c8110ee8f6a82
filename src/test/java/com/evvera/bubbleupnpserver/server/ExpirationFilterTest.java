/*
 * Checks ExpirationFilter on its own, in a bare Jetty context at /res whose servlet answers every
 * GET with an empty 200. Requests pass while the options are unexpired and get 412 once the
 * options are marked expired. /connectiontest still passes after expiry.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import com.evvera.bubbleupnpserver.server.servlets.ExpirationFilter;

public class ExpirationFilterTest {

    @SuppressWarnings("serial")
    @Test
    public void expiredOptionsRefuseAllButTheConnectionTest() throws Exception {
        // the options of a running program: nothing but the expiry check marks them expired
        Options options = new Options();
        // The filter reaches the options through Main's static fields, so these are set by
        // reflection and reset to null afterwards to keep them out of other tests.
        Field instance = Main.class.getDeclaredField("_instance");
        Field mainOptions = Main.class.getDeclaredField("_options");
        instance.setAccessible(true);
        mainOptions.setAccessible(true);
        instance.set(null, new Main());
        mainOptions.set(null, options);

        // Port 0 lets the system choose a free port, which is read back from the first connector.
        Server jetty = new Server(0);
        ServletContextHandler res = new ServletContextHandler();
        res.setContextPath("/res");
        res.addFilter(ExpirationFilter.class, "/*", 1);
        res.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            }
        }), "/*");
        jetty.setHandler(res);
        jetty.start();
        try {
            String base = "http://127.0.0.1:" + jetty.getConnectors()[0].getLocalPort() + "/res";
            assertEquals(200, MainTest.status(base + "/links"));
            options.setHasExpired(true);
            assertEquals(412, MainTest.status(base + "/links"));
            assertEquals(200, MainTest.status(base + "/connectiontest"));
        } finally {
            jetty.stop();
            instance.set(null, null);
            mainOptions.set(null, null);
        }
    }
}
