/*
 * Gives HttpClient TLS sockets whose server trust combines the JVM's default authorities with a
 * caller-supplied keystore. Sockets come from an SSLContext built around CompositeTrustManager,
 * while connecting and the isSecure check go to HttpClient's default SSLSocketFactory.
 * createSocket with an existing Socket layers TLS over that connection using the same context.
 */
package com.evvera.common.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpParams;

public class TrustingSocketFactory implements LayeredSocketFactory
{
    private static final Logger logger = Logger.getLogger(TrustingSocketFactory.class.getName());

    private SSLSocketFactory socketFactory;
    private org.apache.http.conn.ssl.SSLSocketFactory delegate;

    /**
     * Server chains are first tried against the default trust manager; only when that rejects them
     * is the leaf alone tried against the keystore. Client chains and the accepted-issuer list use
     * the default manager only.
     */
    private static class CompositeTrustManager implements X509TrustManager {
        private X509TrustManager defaultTrustManager;
        private X509TrustManager localTrustManager;
        
        /**
         * Each factory may return several managers, and the first X509 one is kept; the
         * constructor throws if either factory has none. The keystore is handled before the
         * defaults, so the error message shows which one was missing.
         */
        public CompositeTrustManager(KeyStore keyStore) throws Exception {
            
            // and our own just for server certificates

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
            "X509");
            tmf.init(keyStore);
            TrustManager tms [] = tmf.getTrustManagers();
            if (tms != null) {
                for (TrustManager tm : tms) {
                    if (tm instanceof X509TrustManager) {
                        localTrustManager = (X509TrustManager)tm;
                        break;
                    }
                }
            }

            if (localTrustManager == null)
                throw new Exception("could not find local trust manager");
            
            // init standard trust manager with default cacerts

            tmf = TrustManagerFactory.getInstance(
            "X509");
            // A null keystore makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore)null);
            tms = tmf.getTrustManagers();
            
            if (tms != null) {
                for (TrustManager tm : tms) {
                    if (tm instanceof X509TrustManager) {
                        defaultTrustManager = (X509TrustManager)tm;
                        break;
                    }
                }
            }

            if (defaultTrustManager == null)
                throw new Exception("could not find default trust manager");            
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
             defaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                defaultTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException ignored) {
                // Only chain[0] is passed, so a server certificate listed directly in the keystore
                // is accepted even when its issuers are not. For example, a self-signed
                // certificate rejected by the defaults passes here if the keystore contains it. A
                // CertificateException from this second check is what the caller sees.
                localTrustManager.checkServerTrusted(new X509Certificate [] {chain[0]}, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }

    public TrustingSocketFactory(KeyStore keyStore) throws Exception {

        SSLContext sslcontext = SSLContext.getInstance("TLS");
        // The composite manager is the context's only trust manager, and no client keys are
        // supplied.
        sslcontext.init(null, new TrustManager[]{new CompositeTrustManager(keyStore)}, new SecureRandom());
        this.socketFactory = sslcontext.getSocketFactory();
        
        this.delegate = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
        this.delegate.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
    }

    @Override
    public Socket connectSocket(Socket socket, String host, int port,
            InetAddress localAddress, int localPort, HttpParams httpParams)
            throws IOException {
        // Connecting is handed to HttpClient's factory, which works on the socket passed in.
        return delegate.connectSocket(socket, host, port, localAddress, localPort, httpParams);
    }

    @Override
    public Socket createSocket() throws IOException {
        return socketFactory.createSocket();
    }

    @Override
    public boolean isSecure(Socket socket) {
        return delegate.isSecure(socket);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException {
        return socketFactory.createSocket(socket, host, port, autoClose);
    }
}
