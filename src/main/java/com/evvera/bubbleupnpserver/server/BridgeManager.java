/*
 * Runs the bridge side of the server. start stores the options, asks the router to map the HTTP
 * and HTTPS ports, builds a bridge UPnP service whose link manager holds a BridgeDeviceManager,
 * registers local devices, starts the web server, and then begins discovery maintenance. stop
 * takes this down in a fixed order and deletes every port mapping the router confirmed. Port
 * mappings are added asynchronously through the control point, and their success callbacks add to
 * portMappings, which is guarded by its own lock. testConnection posts the login, the password and
 * this host's public connection-test URL to an external test server, and returns the status that
 * server reports or an error message.
 */
package com.evvera.bubbleupnpserver.server;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import com.evvera.bubbleupnpserver.server.device.ServerDevice;
import com.evvera.bubbleupnpserver.server.mediaserver.MediaServerDevice;
import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.evvera.common.utils.ByteEncoder;
import com.evvera.common.utils.UrlResolver;
import com.evvera.jacra.ACRA;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.apache.xmlrpc.XmlRpcException;
import org.jupnp.UpnpService;
import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.BridgeUpnpServiceConfiguration;
import org.fourthline.cling.bridge.link.LinkManager;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.igd.callback.PortMappingAdd;
import org.jupnp.support.igd.callback.PortMappingDelete;
import org.jupnp.support.model.PortMapping;
import org.seamless.util.Exceptions;

public class BridgeManager {

    private static final Logger                      logger = Logger.getLogger(BridgeManager.class.getName());
    protected final UpnpService                      upnpService;
    protected Options                                options;
    protected Service                                connectionService;
    /**
     * Holds only mappings the router accepted. It is filled from control-point callback threads,
     * so every access synchronizes on the list itself.
     */
    protected List<PortMapping>                      portMappings = new ArrayList<PortMapping>();
    /**
     * Created once in the constructor and reset, not replaced, on each stop, so the same instance
     * is handed to every start.
     */
    protected UrlResolver                            urlCache;
    protected BridgeUpnpServiceWrapper               bridgeService;
    protected WebServer                              webServer;
    protected XmlRpcAppClient                        xmlRpcHandler;
    protected MediaServerDevice                      superMediaServer;

    public BridgeManager(UpnpService upnpService) {
        urlCache = new UrlHashCache(new File(Main.getInstance().getUserAppDir(), "urlcache.dat"));

        this.upnpService = upnpService;
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }

    public synchronized Service getConnectionService() {
        return connectionService;
    }

    public synchronized BridgeUpnpService getBridgeService() {
        return bridgeService;
    }

    public synchronized BridgeDeviceManager getDeviceDiscovery() {
        // Valid only while running: bridgeService is null otherwise, and this dereferences it.
        return (BridgeDeviceManager) bridgeService.getLinkManager().getDeviceDiscovery();
    }

    public synchronized WebServer getWebServer() {
        return webServer;
    }

    public synchronized boolean isRunning() {
        // Running means only that bridgeService is set. start sets it partway through, and stop
        // clears it.
        return getBridgeService() != null;
    }

    public String testConnection(final String scheme) {
        // Uses the shared client from Main. runConnectionTest recognizes that client by identity
        // and treats any other client as the fallback.
        return runConnectionTest(scheme, Main.getInstance().getHttpClient());
    }

    /**
     * Builds a client for this one call; its shutdown sits in finally so it runs on every return path.
     */
    private String testConnectionFallback(final String scheme) {
        HttpClient httpClient = new DefaultHttpClient();

        try {
            logger.info("using fallback server for connectivity test");

            return runConnectionTest(scheme, httpClient);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    private String runConnectionTest(final String scheme, HttpClient httpClient) {
        if (options.getWANHostname() == null) {
            return "Not connected to the Internet";
        }

        // Compared by reference: only the exact shared instance counts as primary, and
        // testConnectionFallback always passes a new client.
        boolean isFallback = (httpClient != Main.getInstance().getHttpClient());

        // For HTTPS, a web server SSL error is returned as the result. The primary path also
        // requires Main's client to support TLS, while the fallback path skips that check.
        if ("https".equals(scheme)) {
            if (webServer.getSslError() != null) {
                return webServer.getSslError();
            }

            if (!isFallback) {
                if (!Main.getInstance().isTLSHttpClient()) {
                    return "unable to perform test";
                }
            }
        }

        String requestedUrl = String.format(Locale.US,
                "%s://%s:%d%s",
                scheme,
                options.getWANHostname(),
                scheme.equals("http") ? options.getHttpPort() : options.getHttpsPort(),
                options.makeContextPath("/res/connectiontest"));

        // The primary and fallback paths post to different test endpoints, so a retry through the
        // fallback does not hit the same URL.
        String testServerUrl = isFallback ? "https://fallback-test.example/connectiontest2" : "https://connection-test.example:58052/connectiontest2";

        org.apache.http.client.methods.HttpPost request = new org.apache.http.client.methods.HttpPost(testServerUrl);

        try {
            // The body has three newline-separated lines: the ByteEncoder encodings of the UTF-8
            // bytes of the login, the password and the requested URL, in that order.
            String postBody = String.format("%s\n%s\n%s",
                    ByteEncoder.encode(options.getLogin().getBytes("UTF-8")),
                    ByteEncoder.encode(options.getPassword().getBytes("UTF-8")),
                    ByteEncoder.encode(requestedUrl.getBytes("UTF-8")));
            request.setEntity(new StringEntity(postBody, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // The Java platform must support UTF-8, so this branch is not expected to run.
            return "internal error 3";

        }

        String status = null;

        try {
            // BasicResponseHandler returns the response body as a string and throws
            // HttpResponseException for any status of 300 or above.
            status = httpClient.execute(request, new org.apache.http.impl.client.BasicResponseHandler());

            logger.info(String.format("connection test to %s => %s", requestedUrl, status));

            int code = 0;

            try {
                // The body must be a bare number. A body of 200 logs success and a body of 404
                // logs failure, and both are returned. A body such as "200\n" or "timeout" fails
                // to parse and is returned unchanged.
                code = Integer.parseInt(status);
                if (code == 200) {
                    logger.info(String.format("connection test to %s successful", requestedUrl));
                } else {
                    logger.info(String.format(Locale.US, "connection test to %s failed code=%d", requestedUrl, code));
                }
            } catch (NumberFormatException e) {
                logger.severe(String.format("connection test to %s failed: %s", requestedUrl, status));
                return status;
            }

            // Returns the parsed number rather than the raw body, so a body of "0200" comes back
            // as "200".
            return String.valueOf(code);
        } catch (HttpHostConnectException e) {
            logger.info("error connecting to connection test URL: " + e);

            // Only a refused connection on the primary path triggers a retry through the fallback.
            // A refusal there ends with a message, so there is at most one retry.
            if (!isFallback) {
                return testConnectionFallback(scheme);
            } else {
                return "cannot reach external server to perform test (try again later)";
            }
        } catch (org.apache.http.client.HttpResponseException e) {
            logger.info("error connecting to : " + testServerUrl + ": " + e);
            return "external server performing test returned error: " + e.getMessage();
        } catch (Exception e) {
            logger.info("error connecting to : " + testServerUrl + ": " + e);
            return "cannot reach external server to perform test: " + e;
        } finally {
            // Runs on every return path, including the early returns inside the try, and aborts
            // the request so its connection is not held.
            request.abort();
        }

    }

    /**
     * Throws IllegalStateException if already running. The options and connection service are
     * stored before anything else, because the port mapping and the anonymous classes below read
     * the fields.
     */
    public synchronized void start(final Options options, Service connectionService) throws WrappedException, MalformedURLException {
        if (isRunning()) {
            throw new IllegalStateException("Bridge is already running");
        }

        this.options = options;
        this.connectionService = connectionService;

        try {
            // If construction throws, the field keeps its previous value (null on the first start)
            // and start continues; only the expiry lookup below depends on it.
            xmlRpcHandler = new XmlRpcAppClient();
        } catch (Exception e) {
            ACRA.handleSilentException(e);
            logger.warning("cannot initialize XML-RPC handler: " + e);
        }

        // Both requests are only queued on the control point; they may complete after start has
        // returned.
        mapPort(this.options.getLANIPAddress(), options.getHttpPort());
        mapPort(this.options.getLANIPAddress(), options.getHttpsPort());

        try {
            String upnpBaseAddress = "http://" + (this.options.getWANHostname() == null ? this.options.getLANIPAddress() : this.options.getWANHostname()) + ":" + this.options.getHttpPort();
            URL upnpBaseUrl = new URL(upnpBaseAddress);
            bridgeService = new BridgeUpnpServiceWrapper(upnpService, new BridgeUpnpServiceConfiguration(upnpBaseUrl, options.makeContextPath("/res"), null) {
                @Override
                public boolean isBridgedDevice(Device device) {
                    // Bridges only devices that have a ContentDirectory service. A media server
                    // the discovery knows is bridged only if its options mark it as exported; a
                    // device it does not know is always bridged.
                    MediaServerClientDevice server = getDeviceDiscovery().getMediaServerByDevice(device);
                    return device.findService(new UDAServiceType("ContentDirectory")) != null &&
                            (server == null || server.getOptions().getIsExported());
                }
            }) {
                @Override
                protected LinkManager createLinkManager() {
                    // Passes the wrapper as both owner and bridge service, along with a new
                    // BridgeDeviceManager, so the casts in BridgeLinkManager and
                    // getDeviceDiscovery succeed.
                    return new BridgeLinkManager(this, this, new BridgeDeviceManager(this, BridgeManager.this.options, getUrlCache()));
                }
            };

            // Needs getDeviceDiscovery, so it must follow the bridgeService assignment.
            addSuperMediaServerDevice();

            if (options.getEnableChromecast()) {
                addBubbleUpnpServerDevice();
            }

            webServer = new WebServer(options, null, bridgeService, getUrlCache());
            // The first server is built with a null address. If its start throws, a new server
            // bound to the LAN IP is tried once, and a second failure is wrapped and handled by
            // the outer catch.
            try {
                webServer.start();
            } catch (Exception e) {
                logger.warning("error starting Web Server: " + e);
                // try to bind web server with LAN address
                webServer = new WebServer(options, options.getLANIPAddress(), bridgeService, getUrlCache());
                try {
                    webServer.start();
                } catch (Exception e1) {
                    throw new WrappedException(e1);
                }

            }

            if (xmlRpcHandler != null) {
                // The expiry lookup runs on its own thread so that start does not wait for the
                // remote call. If the lookup throws XmlRpcException, the app is marked as not
                // expired.
                Executors.newSingleThreadExecutor().execute(new Runnable() {
                    public void run() {
                        Thread.currentThread().setName("PostStart");

                        try {
                            BridgeManager.this.options.setHasExpired(xmlRpcHandler.hasAppExpired());
                            Long expirationTs = xmlRpcHandler.getExpirationTs();
                            if (expirationTs != null) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(expirationTs);
                                // Formatted in the full date style of the default locale.
                                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
                                BridgeManager.this.options.setExpirationDate(dateFormat.format(cal.getTime()));
                            }
                        } catch (XmlRpcException e) {
                            BridgeManager.this.options.setHasExpired(false);
                        }
                    }
                });
            }

            // Comes last, so maintenance starts only after every earlier step has succeeded.
            getDeviceDiscovery().startDiscoveryMaintenance();
        } catch (Exception e) {
            Exceptions.throwIfNPE(e);

            // Stops the web server on any failure, then the rest of the bridge as stop does, and
            // rethrows the original exception.
            if (webServer != null) {
                try {
                    webServer.stop();
                } catch (Exception e1) {
                    logger.severe("Could not shut down bridge webserver: " + e1.toString());
                }
            }
            // Synchronous, so confirmed mappings are deleted before the original exception leaves
            // start.
            stop(true);
            throw e;
        }
    }

    public void addSuperMediaServerDevice() {
        try {
            // Requires bridgeService to be set, because getDeviceDiscovery dereferences it. A
            // ValidationException is only logged, and start continues without this device.
            superMediaServer = new MediaServerDevice(getDeviceDiscovery(), options.getSuperMediaServerFriendlyName());
            upnpService.getRegistry().addDevice(superMediaServer.getLocalDevice());
            logger.info("created Super Media Server local device");
        } catch (ValidationException e) {
            logger.warning("cannot create Super Media Server local device: " + e);
        }
    }

    public void addBubbleUpnpServerDevice() {
        try {
            // Registered only when start sees Chromecast enabled; a ValidationException is logged
            // and start carries on.
            ServerDevice serverDevice = new ServerDevice();
            upnpService.getRegistry().addDevice(serverDevice.getDevice());
            logger.info("created BubbleUPnP Server local device");
        } catch (ValidationException e) {
            logger.warning("cannot create BubbleUPnP Server local device: " + e);
        }
    }

    /**
     * Order matters: discovery maintenance must stop before bridgeService is cleared, since
     * getDeviceDiscovery dereferences it. With synchronous true, each mapping deletion finishes
     * before this returns.
     */
    public void stop(boolean synchronous) {
        // Runs before anything that can throw, so the cache is cleared on every stop.
        urlCache.reset();

        try {
            if (webServer != null) {
                webServer.stop();
                webServer = null;
            }

            if (bridgeService != null) {
                getDeviceDiscovery().stopDiscoveryMaintenance();
                bridgeService.shutdown();
                bridgeService = null;
            }

            // Holding the list lock keeps add callbacks from changing the list during iteration.
            // With synchronous false, deletions are only queued before the list is cleared.
            synchronized (portMappings) {
                for (PortMapping port : portMappings) {
                    removePortMapping(port, synchronous);
                }
                portMappings.clear();
            }
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged, and checked ones are wrapped so that stop
            // declares no checked exceptions.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps the same TCP port number on both sides. For example, port 58050 forwards external 58050
     * to localIPAddr:58050. A lease of 0 asks the router, under the UPnP IGD rules, for a mapping
     * that does not expire.
     */
    protected PortMapping createPortMapping(String localIPAddr, int port) {
        PortMapping ret = new PortMapping();
        ret.setProtocol(PortMapping.Protocol.TCP);
        ret.setEnabled(true);
        ret.setInternalPort(new UnsignedIntegerTwoBytes(port));
        ret.setExternalPort(new UnsignedIntegerTwoBytes(port));
        ret.setInternalClient(localIPAddr);
        ret.setLeaseDurationSeconds(new UnsignedIntegerFourBytes(0));
        ret.setDescription("BubbleUPnP Server");

        return ret;
    }

    protected void mapPort(String localIPAddr, int port) {
        executeAddPortMapping(createPortMapping(localIPAddr, port));
    }

    protected void executeAddPortMapping(final PortMapping portMapping) {
        // With no connection service given to start, no mapping is requested and nothing is
        // recorded.
        if (getConnectionService() == null) {
            return;
        }

        // The mapping enters portMappings only on success, so stop later deletes only mappings the
        // router accepted; failures are just logged.
        getUpnpService().getControlPoint().execute(new PortMappingAdd(getConnectionService(), portMapping) {
            @Override
            public void success(ActionInvocation invocation) {
                synchronized (portMappings) {
                    portMappings.add(portMapping);
                }
                logger.info("Added port mapping: " + portMapping.getProtocol() + "/" + portMapping.getExternalPort());
            }

            @Override
            public void failure(ActionInvocation invocation,
                    UpnpResponse operation, String defaultMsg) {
                logger.warning("Port mapping failed: " + defaultMsg);
            }
        });
    }

    protected void removePortMapping(final PortMapping portMapping, boolean synchronous) {
        if (getConnectionService() == null) {
            return;
        }

        // Deletion success is only logged here. stop clears portMappings itself after the loop,
        // whatever the outcome.
        ActionCallback callback = new PortMappingDelete(getConnectionService(), portMapping) {
            @Override
            public void success(ActionInvocation invocation) {
                logger.info("Removed port mapping: " + portMapping.getProtocol() + "/" + portMapping.getExternalPort());
            }

            @Override
            public void failure(ActionInvocation invocation,
                    UpnpResponse operation, String defaultMsg) {
                if (invocation.getFailure().getErrorCode() == 714) {
                    // not an error, port mapping didn't exist
                    return;
                }
                logger.warning("Port mapping removal failed: " + defaultMsg);
            }
        };

        // Synchronous mode runs the callback on the calling thread after attaching the control
        // point, which execute would otherwise supply.
        if (synchronous) {
            callback.setControlPoint(getUpnpService().getControlPoint());
            callback.run();
        } else {
            getUpnpService().getControlPoint().execute(callback);
        }
    }

    /**
     * Ignored while stopped, since getDeviceDiscovery would fail.
     */
    public void addSession(HttpSession session) {
        if (!isRunning()) {
            return;
        }
        getDeviceDiscovery().addCometSession(session);
    }

    public void removeSession(HttpSession session) {
        // Requires a running bridge, because getDeviceDiscovery dereferences bridgeService.
        getDeviceDiscovery().removeCometSession(session);
    }

    public XmlRpcAppClient getXmlRpcHandler() {
        return xmlRpcHandler;
    }

    public MediaServerDevice getSuperMediaServer() {
        return superMediaServer;
    }

    public UrlResolver getUrlCache() {
        return urlCache;
    }

}
