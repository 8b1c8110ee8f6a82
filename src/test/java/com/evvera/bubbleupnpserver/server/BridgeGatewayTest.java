/*
 * Checks the server's HTTP gateway to LAN devices under /res against a running TestMiniDlna
 * instance. Class setup starts that device and learns its UDN through a short-lived UPnP service.
 * It then starts the server, waits until the server logs the device's interceptor, and builds the
 * ContentDirectory action base URL from the UDN. Every test posts form-encoded arguments to that
 * URL through request and reads back a status line followed by a form-encoded body.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.fourthline.cling.bridge.link.Endpoint;

import org.jupnp.UpnpService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvera.upnp.TestMiniDlna;
import com.evvera.upnp.TestUpnp;

/**
 * The action gateway and the connection test target under /res. Runs inside
 * ../shared/netns-run.sh.
 */
public class BridgeGatewayTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static TestMiniDlna miniDlna;
    static TestServer server;
    static String contentDirectory;

    @BeforeClass
    public static void start() throws Exception {
        miniDlna = new TestMiniDlna(tmp.newFolder());
        UpnpService upnpService = TestUpnp.start();
        // The UDN becomes a path segment of the gateway URL, taken as the identifier string
        // without the "uuid:" prefix.
        String udn = TestUpnp.waitForDevice(upnpService, TestMiniDlna.NAME).getIdentity().getUdn().getIdentifierString();
        upnpService.shutdown();
        server = TestServer.start(tmp.newFolder());
        // Waiting for this log line means the tests run only after the server has registered the
        // device they address.
        server.waitForLog(TestMiniDlna.NAME + ": added interceptor", 20);
        contentDirectory = "http://10.99.0.1:58050/res/dev/" + udn + "/svc/upnp-org/ContentDirectory/action/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        miniDlna.stop();
    }

    /**
     * Sends a request and returns the status, followed by a line with the answer's body.
     */
    static String request(String method, String url, String contentType, String body) throws Exception {
        StringBuilder answer = new StringBuilder();
        // Endpoint.send fills answer with the response body and returns the HTTP status, so a
        // plain success reads "200\nOK".
        int status = Endpoint.send(new Endpoint("test", new URL(url), null).open(method, new URL(url)), contentType, body, answer);
        return status + "\n" + answer;
    }

    static String browse(String action, String objectId, String startingIndex) throws Exception {
        // startingIndex stays a string so a test can send a value that is not a number;
        // RequestedCount is fixed at 10 and SortCriteria is empty.
        return request("POST", contentDirectory + action, "application/x-www-form-urlencoded",
                "ObjectID=" + objectId + "&BrowseFlag=BrowseDirectChildren&Filter=*&StartingIndex=" + startingIndex + "&RequestedCount=10&SortCriteria=");
    }

    @Test
    public void browseThroughTheGateway() throws Exception {
        String answer = browse("Browse", "0", "0");
        // The answer is form-encoded, so the DIDL-Lite XML appears percent-encoded, with "<" as
        // %3C.
        assertTrue(answer, answer.startsWith("200\nResult=%3CDIDL-Lite"));
        assertTrue(answer, answer.contains("%3Cdc%3Atitle%3EMusic%3C%2Fdc%3Atitle%3E"));
        assertTrue(answer, answer.contains("&NumberReturned="));
    }

    @Test
    public void errorsAnswerWithCodeAndDescription() throws Exception {
        assertTrue(browse("NoSuchAction", "0", "0").startsWith("404\nerror-code=401&error-description=no+such+action"));
        // replaceFirst swaps only the UDN segment after dev/, naming a device the server does not
        // know; it gets the same 404 and error code as an unknown action.
        assertTrue(request("POST", contentDirectory.replaceFirst("dev/[^/]*", "dev/no-such-device") + "Browse", "application/x-www-form-urlencoded", "ObjectID=0")
                .startsWith("404\nerror-code=401&"));
        // an argument of the wrong type, and the device's own failure
        assertTrue(browse("Browse", "0", "abc").startsWith("400\nerror-code=402&error-description="));
        // The device's own failure passes through as a 500 that carries the device's code and
        // description.
        assertEquals("500\nerror-code=701&error-description=No+such+object+error", browse("Browse", "no-such-object", "0"));
    }

    @Test
    public void connectionTestTargetAnswers() throws Exception {
        assertEquals("200\nOK", request("GET", "http://10.99.0.1:58050/res/connectiontest", null, null));
    }
}
