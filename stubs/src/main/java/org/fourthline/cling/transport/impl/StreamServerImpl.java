package org.fourthline.cling.transport.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.jupnp.model.message.Connection;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the UPnP stack's HTTP stream server on the JDK's own HTTP server: jUPnP's needs
 * Jetty 9, which cannot sit beside the program's Jetty 7. Each request is handed to the router as
 * one of jUPnP's HttpExchangeUpnpStreams.
 */
public class StreamServerImpl implements StreamServer<StreamServerConfiguration> {
    private final StreamServerConfiguration configuration;
    private HttpServer server;

    /**
     * Takes only the listen port and wraps it in a configuration that gives nothing else, where
     * Cling's constructor takes a whole configuration object.
     */
    public StreamServerImpl(int listenPort) {
        this.configuration = () -> listenPort;
    }

    @Override
    public synchronized void init(InetAddress bindAddress, final Router router) throws InitializationException {
        try {
            // A backlog of 0 lets the JDK pick its default backlog, where Cling's server takes the
            // backlog from its configuration.
            server = HttpServer.create(new InetSocketAddress(bindAddress, configuration.getListenPort()), 0);
        } catch (IOException e) {
            throw new InitializationException("cannot listen on " + bindAddress + ":" + configuration.getListenPort() + ": " + e, e);
        }
        server.createContext("/", exchange -> router.received(new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
            @Override
            protected Connection createConnection() {
                return new ExchangeConnection(exchange);
            }
        }));
    }

    @Override
    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public StreamServerConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public synchronized void run() {
        server.start();
    }

    @Override
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static class ExchangeConnection implements Connection {
        private final HttpExchange exchange;

        ExchangeConnection(HttpExchange exchange) {
            this.exchange = exchange;
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public InetAddress getRemoteAddress() {
            return exchange.getRemoteAddress().getAddress();
        }

        @Override
        public InetAddress getLocalAddress() {
            return exchange.getLocalAddress().getAddress();
        }
    }
}
