/*
 * Checks the link protocol between the server and a peer, played here by an in-process HTTP server
 * that records each request and answers every one with a fixed Browse result. The single test
 * registers the link with PUT and waits for the server to push the TestMiniDlna descriptor to the
 * peer. It then pushes an edited copy back as a new proxy device, invokes Browse on it through a
 * UPnP control point and checks the forwarded POST. Finally it deletes the proxy and stops the
 * server to see the link withdrawn.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.evvera.upnp.TestMiniDlna;
import com.evvera.upnp.TestUpnp;
import com.sun.net.httpserver.HttpServer;

/**
 * A peer linked under /res/link: a small HTTP receiver in the test. Runs inside
 * ../shared/netns-run.sh.
 */
public class BridgeLinkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds &, =, +, a space and a non-ASCII letter, so a wrong encoding or decoding step anywhere
     * on the way changes the Browse output compared against it.
     */
    static final String RESULT = "<DIDL-Lite>a&b=c + d \u00e9</DIDL-Lite>";
    /**
     * Written by the peer's handler threads and read by the test thread; each entry is "METHOD
     * URI", a newline, then the request body.
     */
    final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The first request the peer received that starts with the text, method and path.
     */
    String awaitRequest(String start) throws InterruptedException {
        // Polls at most 80 times, 250 ms apart, about 20 s, before failing with everything
        // received so far.
        for (int i = 0; i < 80; i++, Thread.sleep(250)) {
            // Iterating a synchronized list needs its lock held by hand; otherwise a concurrent
            // add from the peer could break the loop.
            synchronized (received) {
                for (String request : received) {
                    if (request.startsWith(start))
                        return request;
                }
            }
        }
        throw new AssertionError("the peer received no " + start + ": " + received);
    }

    @Test
    public void peerReceivesDevicesPushesOneBackAndIsUnlinkedAtShutdown() throws Exception {
        TestMiniDlna miniDlna = new TestMiniDlna(tmp.newFolder());
        UpnpService upnpService = TestUpnp.start();
        HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every request, whatever its method or path, gets this form-encoded Browse answer,
            // with Result URL-encoded as UTF-8.
            byte[] answer = ("Result=" + URLEncoder.encode(RESULT, StandardCharsets.UTF_8) + "&NumberReturned=1&TotalMatches=1&UpdateID=7").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        peer.start();
        TestServer server = null;
        try {
            String udn = TestUpnp.waitForDevice(upnpService, TestMiniDlna.NAME).getIdentity().getUdn().getIdentifierString();
            server = TestServer.start(tmp.newFolder());
            server.waitForLog(TestMiniDlna.NAME + ": added interceptor", 20);

            String link = "http://10.99.0.1:58050/res/link/peer1";
            String form = "callback=" + URLEncoder.encode("http://127.0.0.1:" + peer.getAddress().getPort() + "/peer", StandardCharsets.UTF_8);
            // The first PUT creates the link and answers 201; repeating the same form for the same
            // link answers 200.
            assertEquals("201\n", BridgeGatewayTest.request("PUT", link, "application/x-www-form-urlencoded", form));
            assertEquals("200\n", BridgeGatewayTest.request("PUT", link, "application/x-www-form-urlencoded", form));

            // the exported media server arrives as a combined descriptor
            String descriptor = awaitRequest("PUT /peer/link/peer1/proxy/" + udn + "\n");
            assertTrue(descriptor, descriptor.contains("<friendlyName>" + TestMiniDlna.NAME + "</friendlyName>"));
            assertTrue(descriptor, descriptor.contains("<actionList>") && descriptor.contains("deviceIcon iconId"));

            // the peer pushes it back as a device of its own, whose actions it executes
            String pushed = UUID.randomUUID().toString();
            String proxy = link + "/proxy/" + pushed;
            // Dropping the recorded first line leaves the descriptor body; a fresh UUID and the
            // friendly name Pushed make it a distinct device.
            assertEquals("200\n", BridgeGatewayTest.request("PUT", proxy, "text/xml", descriptor.substring(descriptor.indexOf('\n') + 1)
                    .replace("<UDN>uuid:" + udn, "<UDN>uuid:" + pushed).replace(">" + TestMiniDlna.NAME + "<", ">Pushed<")));
            Device device = TestUpnp.waitForDevice(upnpService, "Pushed");
            ActionInvocation browse = new ActionInvocation(device.findService(new UDAServiceType("ContentDirectory")).getAction("Browse"));
            browse.setInput("ObjectID", "x&y=z +\u00e9");
            browse.setInput("BrowseFlag", "BrowseDirectChildren");
            new ActionCallback.Default(browse, upnpService.getControlPoint()).run();
            assertNull(browse.getFailure());
            assertEquals(RESULT, browse.getOutput("Result").getValue());
            String post = awaitRequest("POST /res/dev/" + udn + "/svc/upnp-org/ContentDirectory/action/Browse\n");
            // Decoding the forwarded body shows that the ObjectID, with its &, =, + and é, arrived
            // as one argument value.
            assertTrue(post, URLDecoder.decode(post, StandardCharsets.UTF_8).contains("ObjectID=x&y=z +\u00e9&"));

            assertEquals("200\n", BridgeGatewayTest.request("DELETE", proxy, null, null));
            // A second DELETE of the same proxy finds nothing and answers 404.
            assertTrue(BridgeGatewayTest.request("DELETE", proxy, null, null).startsWith("404"));
            // Waits at most 40 times 250 ms, about 10 s, for the client registry to drop the
            // pushed device.
            for (int i = 0; i < 40 && upnpService.getRegistry().getDevice(new UDN(pushed), true) != null; i++)
                Thread.sleep(250);
            assertNull(upnpService.getRegistry().getDevice(new UDN(pushed), true));

            // shutdown withdraws the link at the peer
            server.stop();
            // Cleared so the finally block does not stop the server a second time.
            server = null;
            awaitRequest("DELETE /peer/link/peer1\n");
        } finally {
            if (server != null)
                server.stop();
            peer.stop(0);
            upnpService.shutdown();
            miniDlna.stop();
        }
    }
}
