/*
 * Builds and configures an embedded Jetty server with several parts: plain HTTP connectors on the
 * configured host and on loopback, an HTTPS connector if it can be built, and servlet contexts for
 * the web UI, device description, development pages, REST bridge resources, media streams and,
 * optionally, Chromecast. The secured contexts share one HashLoginService, and setCredentials
 * replaces its single user. Each secured context wraps its content in a constraint handler that
 * uses either Digest or Basic authentication. Stream requests pass through a RequestLogHandler
 * whose log setAccessLogEnabled can swap at runtime. Stopping the server also shuts down the UPnP
 * bridge service.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.model.CalculatedField;
import com.evvera.bubbleupnpserver.server.servlets.CometBridgeServlet;
import com.evvera.bubbleupnpserver.server.servlets.ExpirationFilter;
import com.evvera.bubbleupnpserver.server.servlets.MediaStreamServlet;
import com.evvera.bubbleupnpserver.server.servlets.ProbeResultServlet;
import com.evvera.bubbleupnpserver.server.servlets.RemoteAccessFilter;
import com.evvera.bubbleupnpserver.server.servlets.ResourceAuthFilter;
import com.evvera.bubbleupnpserver.server.servlets.ScaledImageServlet;
import com.evvera.bubbleupnpserver.server.servlets.StreamProxyLogFilter;
import com.evvera.bubbleupnpserver.server.servlets.StreamStatsServlet;
import com.evvera.bubbleupnpserver.server.servlets.SubtitleExtractServlet;
import com.evvera.bubbleupnpserver.server.servlets.SubtitleStreamServlet;
import com.evvera.bubbleupnpserver.server.servlets.SuperMediaServerServlet;
import com.evvera.bubbleupnpserver.server.servlets.TranscodeStreamServlet;
import com.evvera.bubbleupnpserver.server.servlets.UserAgentFilter;
import com.evvera.bubbleupnpserver.server.servlets.WanConfigurationFilter;
import com.evvera.bubbleupnpserver.server.servlets.XmlRpcBridgeServlet;
import com.evvera.common.utils.SslSetup;
import com.evvera.common.utils.UrlResolver;
import com.evvera.common.utils.crypto.StringDecryptor;
import com.google.web.bindery.requestfactory.server.DefaultExceptionHandler;
import com.google.web.bindery.requestfactory.server.RequestFactoryServlet;
import com.google.web.bindery.requestfactory.server.ServiceLayerDecorator;

import java.io.File;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import net.zschech.gwt.comet.server.CometHttpSessionListener;
import net.zschech.gwt.comet.server.CometServlet;

import org.eclipse.jetty.rewrite.handler.RedirectPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.DigestAuthenticator;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.GzipFilter;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.Constants;
import org.fourthline.cling.bridge.gateway.ActionResource;
import org.fourthline.cling.bridge.gateway.ConnectionTestResource;
import org.fourthline.cling.bridge.gateway.GatewayFilter;
import org.fourthline.cling.bridge.link.LinkResource;
import org.fourthline.cling.bridge.link.proxy.ProxyResource;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

public class WebServer extends Server {

    private static Logger logger = Logger.getLogger(WebServer.class.getName());

    /**
     * Returns the text of the exception that prevented the HTTPS connector from being created, or
     * null when that connector was added during construction.
     */
    public String getSslError() {
        return sslError;
    }

    private String sslError;


    /**
     * Kept so that doStop can shut it down after Jetty stops; it is also published to the /res
     * context for the REST resources.
     */
    protected final BridgeUpnpService upnpService;
    /**
     * Wraps only the /stream context, so the access log never sees requests made to any other
     * context.
     */
    protected final RequestLogHandler requestLogHandler;
    /**
     * One login service is shared by every secured context, so a single setCredentials call
     * changes the accepted user for all of them at once.
     */
    private HashLoginService loginService;

    static class CalculatedFieldDecorator extends ServiceLayerDecorator {
        @Override
        public void setProperty(Object domainObject, String propertyName, Class<?> expectedType, Object value) {
            // The getter is looked up on the runtime class of the domain object; only when the
            // annotation is absent does the write go to the default behaviour.
            if (!getGetter(domainObject.getClass(), propertyName).isAnnotationPresent(CalculatedField.class)) {
                super.setProperty(domainObject, propertyName, expectedType, value);
            }
        }
    }

    /**
     * A no-argument servlet that can be instantiated directly and plugs the default exception
     * handler and the calculated-field decorator into RequestFactory.
     */
    static class DefaultRequestFactoryServlet extends RequestFactoryServlet {
        public DefaultRequestFactoryServlet() {
            super(new DefaultExceptionHandler(), new CalculatedFieldDecorator());
        }
    }

    /**
     * Protects pathSpec with a constraint that requires authentication and the "User" role, which
     * is the only role setCredentials grants.
     */
    static class BasicConstraintSecurityHandler extends ConstraintSecurityHandler {
        public BasicConstraintSecurityHandler(Authenticator authenticator, LoginService loginService, String pathSpec) {
            setAuthenticator(authenticator);
            setLoginService(loginService);

            Constraint constraint = new Constraint("Secure", "User");
            constraint.setAuthenticate(true);
            
            ConstraintMapping constraintMapping = new ConstraintMapping();
            constraintMapping.setConstraint(constraint);
            constraintMapping.setPathSpec(pathSpec);

            setConstraintMappings(Collections.singletonList(constraintMapping));
            // Sessions are not renewed when a user authenticates, so the session id a client
            // already holds stays valid after login.
            setSessionRenewedOnAuthentication(false);
        }

        @Override
        protected boolean checkSecurity(Request request) {
            // basic auth is always checked, otherwise only requests from remote addresses
            if (getAuthenticator() instanceof BasicAuthenticator)
                return true;

            // For Digest contexts, a request from an address that Options does not count as remote
            // leaves this false, so it is served without any login prompt. For example, a LAN
            // browser gets in directly, while a request from outside must pass Digest
            // authentication.
            boolean authorized = false;
            if (Main.getInstance().getOptions().isRemoteIPAddress(request.getRemoteAddr()))
                authorized = super.checkSecurity(request);

            return authorized;
        }
    }

    /**
     * A servlet context that always has a security handler, because SECURITY is OR-ed into the
     * flags, and builds that handler from the stored authenticator, login service and path spec.
     */
    static class SecureContextHandler extends ServletContextHandler {
        Authenticator authenticator;
        LoginService loginService;
        String pathSpec;

        public SecureContextHandler(int servletCtxFlags, Authenticator authenticator, LoginService loginService, String defaultPathSpec) {
            super(servletCtxFlags | SECURITY);
            this.authenticator = authenticator;
            this.loginService = loginService;

            pathSpec = defaultPathSpec;

        }

        /**
         * The override cannot throw checked exceptions, so any failure while building the handler
         * is rethrown wrapped in IllegalStateException.
         */
        @Override
        protected SecurityHandler newSecurityHandler() {
            try {
                return new BasicConstraintSecurityHandler(authenticator, loginService, pathSpec);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Order matters: connectors come first, then the login service (setCredentials needs it), then
     * the contexts. requestLogHandler must be assigned before setAccessLogEnabled is called, and
     * the root collection is set last.
     */
    public WebServer(Options options, String localIP, final BridgeUpnpService upnpService, UrlResolver urlResolver) {
        this.upnpService = upnpService;

        SocketConnector connector = new SocketConnector();
        connector.setReuseAddress(true);

        connector.setHost(localIP);
        connector.setPort(options.getHttpPort());
        // Doubles whatever default request header limit the connector reports, so larger headers
        // are accepted before a request is rejected.
        connector.setRequestHeaderSize(2 * connector.getRequestHeaderSize());
        addConnector(connector);


        // if bound to a specific interface, also listen on loopback

        if (localIP != null && !localIP.equals("0.0.0.0") && !localIP.equals("127.0.0.1")) {
            SocketConnector localConnector = new SocketConnector();
            localConnector.setReuseAddress(true);
            localConnector.setHost("127.0.0.1");
            localConnector.setPort(options.getHttpPort());
            localConnector.setRequestHeaderSize(2 * localConnector.getRequestHeaderSize());
            addConnector(localConnector);
        }

        // Any failure here, whether loading the key store, decrypting the password or building the
        // connector, is caught. The server then runs on HTTP only, and sslError holds the reason.
        try {
            // Setup SSL
            KeyStore keyStore = SslSetup.loadKeyStore();

            SslContextFactory sslContextFactory = new SslContextFactory();
            sslContextFactory.setKeyStore(keyStore);
            sslContextFactory.setKeyManagerPassword(StringDecryptor.decrypt(SslSetup.sslPasswordBytes));

            SslSocketConnector sslConnector = new SslSocketConnector(sslContextFactory);
            sslConnector.setReuseAddress(true);
            sslConnector.setHost(localIP);
            sslConnector.setPort(options.getHttpsPort());
            sslConnector.setRequestHeaderSize(2 * sslConnector.getRequestHeaderSize());
            addConnector(sslConnector);
            // A null value tells getSslError callers that the HTTPS connector was added.
            sslError = null;
        } catch (Exception e) {
            logger.warning("cannot create SSL connector: " + e);
            e.printStackTrace();
            sslError = e.toString();
        }


        logger.info("web app root: " + options.getWebRootDir());

        // This single holder, created by class, is shared by the web, SuperMediaServer, dev and
        // res contexts.
        FilterHolder remoteAccessFilterHolder = new FilterHolder(RemoteAccessFilter.class);

        FilterHolder userAgentFilterHolder = new FilterHolder(new UserAgentFilter("foobar2000"));

        loginService = new HashLoginService("User");
        // Must come after loginService is created, because setCredentials clears and refills its
        // user table.
        setCredentials(options.getLogin(), options.getObfuscatedPassword());


        // Root UI context with Digest authentication over the whole context;
        // BasicConstraintSecurityHandler enforces it only for remote addresses.
        ServletContextHandler webContextHandler = new SecureContextHandler(ServletContextHandler.SESSIONS, new DigestAuthenticator(), loginService, "/*");
        webContextHandler.setContextPath(options.makeContextPath("/"));
        webContextHandler.setResourceBase(options.getWebRootDir());
        webContextHandler.setInitParameter("gzip", "true");
        webContextHandler.setInitParameter("dirAllowed", "false"); // disable directory listing

        ServletHolder defaultServletHolder = new ServletHolder(new DefaultServlet());
        defaultServletHolder.setInitParameter("gzip", "true");
        defaultServletHolder.setInitParameter("dirAllowed", "false"); // disable directory listing

        webContextHandler.addServlet(defaultServletHolder, "/");

        // GWT RequestFactory endpoint, using the decorator that drops writes to calculated fields.
        webContextHandler.addServlet(new ServletHolder(new DefaultRequestFactoryServlet()), "/gwtRequest");

        webContextHandler.addServlet(new ServletHolder(new StreamStatsServlet()), "/stats");
        webContextHandler.addServlet(new ServletHolder(new SubtitleStreamServlet()), "/extractsub");
        webContextHandler.addServlet(new ServletHolder(new SubtitleExtractServlet()), "/extractallsubs");

        webContextHandler.addServlet(new ServletHolder(new ProbeResultServlet()), "/ffprobe");

        ServletHolder bridgeServletHolder = new ServletHolder(new CometBridgeServlet());

        // Lets a request to /comet create a Comet session when none exists yet.
        bridgeServletHolder.setInitParameter("net.zschech.gwt.comet.server.auto.create.comet.session.on.comet.request", "true");

        // create a Comet session along with each HTTP session
        webContextHandler.setInitParameter("net.zschech.gwt.comet.server.auto.create.comet.session.with.http.session", "true");

        webContextHandler.addServlet(bridgeServletHolder, "/comet");
        webContextHandler.addServlet(new ServletHolder(new XmlRpcBridgeServlet()), "/xmlrpc");
        // add mime mappings for HLS playlist + file
        webContextHandler.getMimeTypes().addMimeMapping("m3u8", "application/x-mpegURL");
        webContextHandler.getMimeTypes().addMimeMapping("ts", "video/MP2T");


        // Comet-related listeners
        webContextHandler.getSessionHandler().addEventListener(new CometHttpSessionListener() {

            @Override
            public void sessionCreated(HttpSessionEvent se) {
                super.sessionCreated(se);

                HttpSession session = se.getSession();
                // super.sessionCreated runs first so that, with auto-creation on, the Comet
                // session already exists here. Passing false only looks the session up and never
                // creates one, so only HTTP sessions that have one are registered with the bridge.
                if (CometServlet.getCometSession(session, false) != null) {
                    Main.getInstance().getBridge().addSession(session);
                }
            }

            @Override
            public void sessionDestroyed(HttpSessionEvent se) {
                super.sessionDestroyed(se);

                // Removal is unconditional: the bridge is told about every destroyed session,
                // including ones it never registered.
                Main.getInstance().getBridge().removeSession(se.getSession());
            }
        });

        webContextHandler.getSessionHandler().addEventListener(new CometHttpSessionListener());

        FilterHolder wanConfigurationFilterHolder = new FilterHolder(WanConfigurationFilter.class);

        // Applies to every path in the root context.
        webContextHandler.addFilter(remoteAccessFilterHolder, "/*", 1);

        // WanConfigurationFilter sees only the root page, whether it is requested as "/" or as
        // "/index.html".
        webContextHandler.addFilter(wanConfigurationFilterHolder, "/", 1);
        webContextHandler.addFilter(wanConfigurationFilterHolder, "/index.html", 1);

        // Makes the Options available to this context's servlets through a servlet context
        // attribute.
        webContextHandler.getServletContext().setAttribute(Constants.ATTR_OPTIONS, options);

        // Added first to the root collection, so the redirect is applied before the contexts
        // handle the request.
        RewriteHandler rewriteHandler = new RewriteHandler();

        RedirectPatternRule rule = new RedirectPatternRule();

        // redirect the root device description to the SuperMediaServer one
        rule.setPattern(options.makeContextPath("/DeviceDescription.xml"));
        rule.setLocation(options.makeContextPath("/SuperMediaServer/DeviceDescription.xml"));
        rewriteHandler.addRule(rule);


        // The device description context uses Basic authentication, which
        // BasicConstraintSecurityHandler enforces for every client address, local ones included.
        ServletContextHandler superMediaServerHandler = new SecureContextHandler(ServletContextHandler.SESSIONS, new BasicAuthenticator(), loginService, "/*");
        superMediaServerHandler.setContextPath(options.makeContextPath("/SuperMediaServer"));
        superMediaServerHandler.addFilter(remoteAccessFilterHolder, "/*", 1);
        superMediaServerHandler.addFilter(userAgentFilterHolder, "/*", 1);
        superMediaServerHandler.addServlet(new ServletHolder(new SuperMediaServerServlet(options.getWebContextPath())), "/DeviceDescription.xml");


        // Set up like the SuperMediaServer context, except that its servlet serves every path
        // under /dev and replies are gzipped.
        ServletContextHandler devHandler = new SecureContextHandler(ServletContextHandler.SESSIONS, new BasicAuthenticator(), loginService, "/*");
        devHandler.setContextPath(options.makeContextPath("/dev"));
        devHandler.addFilter(remoteAccessFilterHolder, "/*", 1);
        devHandler.addFilter(userAgentFilterHolder, "/*", 1);
        devHandler.addFilter(new FilterHolder(new GzipFilter()), "/*", 1);
        devHandler.addServlet(new ServletHolder(new SuperMediaServerServlet(options.getWebContextPath())), "/*");

        // RESTEasy resources
        ServletContextHandler resHandler = new SecureContextHandler(ServletContextHandler.SECURITY, new DigestAuthenticator(), loginService, "/*");
        resHandler.setContextPath(options.makeContextPath("/res"));

        // Filters mapped to the same path run in the order they were added: remote access,
        // expiration, resource auth, gateway and then gzip, all ahead of the RESTEasy dispatcher.
        resHandler.addFilter(remoteAccessFilterHolder, "/*", 1);

        resHandler.addFilter(new FilterHolder(ExpirationFilter.class), "/*", 1);
        resHandler.addFilter(new FilterHolder(ResourceAuthFilter.class), "/*", 1);

        // The service is published both as a servlet context attribute and as a handler attribute,
        // so code reading either one finds it.
        resHandler.getServletContext().setAttribute(Constants.ATTR_UPNP_SERVICE, upnpService);
        resHandler.setAttribute(Constants.ATTR_UPNP_SERVICE, upnpService);

        ServletHolder restEasyServletHolder = new ServletHolder(new HttpServletDispatcher());
        // Init order 1 makes the dispatcher load when the context starts rather than on the first
        // request.
        restEasyServletHolder.setInitOrder(1);

        // RESTEasy reads this comma-separated list of resource class names.
        restEasyServletHolder.setInitParameter("resteasy.resources",
                ConnectionTestResource.class.getName() + "," +
                        ActionResource.class.getName() + "," +
                        LinkResource.class.getName() + "," +
                        ProxyResource.class.getName());

        resHandler.addServlet(restEasyServletHolder, "/*");

        resHandler.addFilter(new FilterHolder(new GatewayFilter()), "/*", 1);

        // gzip RESTEasy replies
        resHandler.addFilter(new FilterHolder(new GzipFilter()), "/*", 1);

        // The stream context has no sessions and no authentication.
        ServletContextHandler streamHandler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        streamHandler.setContextPath(options.makeContextPath("/stream"));

        if (options.getEnableStreamProxyRequestLog())
            streamHandler.addFilter(StreamProxyLogFilter.class, "/*", 1);

        File webFileCacheDir = Main.getInstance().getWebFileCacheDir();
        if (webFileCacheDir == null) {
            logger.warning("no file cache directory - image transcoding disabled");
        } else {
            // The resource base is the user app directory, so /stream/cache/x is served from the
            // file cache/x there, with directory listings and gzip turned off.
            streamHandler.setResourceBase(Main.getInstance().getUserAppDir().getAbsolutePath());

            ServletHolder cacheholder = new ServletHolder(new DefaultServlet());
            cacheholder.setInitParameter("dirAllowed", "false");
            cacheholder.setInitParameter("gzip", "false");
            streamHandler.addServlet(cacheholder, "/cache/*");

            ServletHolder imageTransHolder = new ServletHolder(new ScaledImageServlet(urlResolver, webFileCacheDir));
            streamHandler.addServlet(imageTransHolder, "/imagetrans/*");
        }

        TranscodeStreamServlet transcodeStreamServlet = new TranscodeStreamServlet(options.getWebContextPath(), urlResolver);


        // 12 hour timeout
        ServletHolder transcodeStreamServletHolder = new ServletHolder(transcodeStreamServlet);
        // 12 × 60 × 60 × 1000 = 43,200,000 ms, passed to the servlet as a string init parameter.
        transcodeStreamServletHolder.setInitParameter("timeout", String.valueOf(12 * 60 * 60 * 1000));

        transcodeStreamServletHolder.setInitOrder(1);

        streamHandler.addServlet(transcodeStreamServletHolder, "/*");


        // Stays null when Chromecast is disabled, and is then left out of the root collection.
        ServletContextHandler chromecastHandler = null;
        if (options.getEnableChromecast()) {
            chromecastHandler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            chromecastHandler.setContextPath(options.makeContextPath("/chromecast"));

            if (options.getEnableStreamProxyRequestLog())
                chromecastHandler.addFilter(StreamProxyLogFilter.class, "/*", 1);

            MediaStreamServlet mediaStreamServlet = new MediaStreamServlet();
            ServletHolder mediaStreamServletHolder = new ServletHolder(mediaStreamServlet);
            mediaStreamServletHolder.setInitOrder(1);

            // Only the /transcode path is mapped in this context.
            chromecastHandler.addServlet(mediaStreamServletHolder, "/transcode");
        }

        requestLogHandler = new RequestLogHandler();
        requestLogHandler.setHandler(streamHandler);


        // Called after requestLogHandler is assigned, because setAccessLogEnabled writes to it.
        setAccessLogEnabled(options.getEnableAccessLog());

        // HandlerCollection passes each request to its handlers in the order they were added; the
        // root web context, whose path is the widest, comes last.
        HandlerCollection rootHandlerCollection = new HandlerCollection();

        rootHandlerCollection.addHandler(rewriteHandler);
        rootHandlerCollection.addHandler(superMediaServerHandler);
        rootHandlerCollection.addHandler(devHandler);
        rootHandlerCollection.addHandler(resHandler);
        if (chromecastHandler != null)
            rootHandlerCollection.addHandler(chromecastHandler);
        rootHandlerCollection.addHandler(requestLogHandler);
        rootHandlerCollection.addHandler(webContextHandler);

        setHandler(rootHandlerCollection);

        // When the server stops, it waits up to 1000 ms for active requests.
        setGracefulShutdown(1000);
    }


    @Override
    protected void doStop() throws Exception {
        super.doStop();
        // The UPnP service is shut down only after Jetty's own stop has returned.
        upnpService.shutdown();
    }

    /**
     * Replaces the whole user table with one user holding the "User" role, which every constraint
     * requires. A running service is stopped around the change and restarted afterwards, and a
     * stopped one is started. During construction the new service is stopped, so this call also
     * starts it. Failures are only logged.
     */
    public void setCredentials(String user, String password) {
        if (loginService.isRunning()) {
            try {
                loginService.stop();
            } catch (Exception e) {
                logger.severe("cannot stop logging service: " + e);
            }
        }
        // A new map discards the previous user, so the old login stops working once this runs.
        loginService.setUsers(new HashMap<>());
        loginService.putUser(user, new Password(password), new String[]{"User"});

        if (loginService.isStopped()) {
            try {
                loginService.start();
            } catch (Exception e) {
                logger.severe("cannot start logging service: " + e);
            }
        }
    }

    /**
     * Can be called at runtime; installing null turns request logging off for the handler that
     * wraps /stream.
     */
    public void setAccessLogEnabled(boolean enabled) {
        if (enabled) {
            logger.info("media access log is enabled");
            requestLogHandler.setRequestLog(createAccessLog());
        } else {
            logger.info("media access log is disabled");
            requestLogHandler.setRequestLog(null);
        }
    }

    /**
     * Builds an access log that records only audio and video streams. A URI under the
     * /stream/audio or /stream/video context path is logged, while one such as
     * /stream/imagetrans/... or /stream/cache/... returns early without an entry.
     */
    private RequestLog createAccessLog() {
        NCSARequestLog ncsaRequestLog = new NCSARequestLog() {
            @Override
            public void log(Request request, Response response) {
                // Options are fetched on each request rather than captured when the log is built.
                Options options = Main.getInstance().getOptions();
                if (!(request.getRequestURI().startsWith(options.makeContextPath("/stream/audio"))
                        || request.getRequestURI().startsWith(options.makeContextPath("/stream/video"))))
                    return;
                super.log(request, response);
            }
        };

        // Each entry includes the server name and the request latency, and entries are written to
        // access_log.txt in the user app directory.
        ncsaRequestLog.setLogServer(true);
        ncsaRequestLog.setLogLatency(true);
        ncsaRequestLog.setFilename(new File(Main.getInstance().getUserAppDir(), "access_log.txt").getAbsolutePath());
        return ncsaRequestLog;
    }
}
