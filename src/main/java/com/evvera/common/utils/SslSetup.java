/*
 * Sets up TLS trust from two JKS files loaded as class resources next to this class. Both are
 * opened with a password that StringDecryptor produces from storePasswordBytes.
 * installDefaultSslTrust changes the process-wide defaults of HttpsURLConnection, while
 * createSslClient configures only the HttpClient it returns. Both paths draw their trust from the
 * same truststore.
 */
package com.evvera.common.utils;

import com.evvera.common.utils.crypto.StringDecryptor;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;

public class SslSetup
{
    private static final Logger logger = Logger.getLogger(SslSetup.class.getName());

    public static final byte[] sslPasswordBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] storePasswordBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
      

    public static void installDefaultSslTrust() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        // Initialised with the bundled truststore alone, so the JVM's default certificate
        // authorities are not part of this trust.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(loadTrustStore());
        TrustManager[] tms = tmf.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so connections made through this context present no client
        // certificate.
        sslContext.init(null, tms, null);
        // Affects every HttpsURLConnection opened later in this process that does not set its own
        // factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier(){
            @Override
            public boolean verify(String arg0, SSLSession arg1) {
                return true;
            }
        });
    }

    public static KeyStore loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        KeyStore ks = KeyStore.getInstance("JKS");
        InputStream in;

        in = SslSetup.class.getResourceAsStream("keystore.jks");
        
        try {
            // A relative resource name resolves inside this class's package. If the resource is
            // missing, the stream is null, and KeyStore.load then creates an empty store instead
            // of failing.
            ks.load(in, StringDecryptor.decrypt(storePasswordBytes).toCharArray());
        } finally {
            IOUtils.closeQuietly(in);
        }
        return ks;
    }

    private static KeyStore loadTrustStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        KeyStore ks = KeyStore.getInstance("JKS");
        InputStream in = SslSetup.class.getResourceAsStream("truststore.jks");
        ks.load(in, StringDecryptor.decrypt(storePasswordBytes).toCharArray());
        IOUtils.closeQuietly(in);
        return ks;
    }
    
    public static org.apache.http.impl.client.DefaultHttpClient createSslClient(org.apache.http.params.HttpParams params) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        // HttpUtils supplies the base client; only its https scheme on port 443 is replaced here.
        org.apache.http.impl.client.DefaultHttpClient httpClient = HttpUtils.createClient(params);

        org.apache.http.conn.scheme.SchemeRegistry sr = httpClient.getConnectionManager().getSchemeRegistry();
        
        KeyStore ks = loadTrustStore();
               
        try {
            sr.register(new org.apache.http.conn.scheme.Scheme("https", new TrustingSocketFactory(ks), 443));
        } catch (Throwable t) {
            // If building the composite-trust factory throws, HttpClient's own SSLSocketFactory is
            // registered instead, with this truststore as its trust material.
            logger.warning("cannot register https scheme with trusted socket factory, fallback to regular factory: "+t);
            org.apache.http.conn.ssl.SSLSocketFactory socketFactory = new org.apache.http.conn.ssl.SSLSocketFactory(ks);
            socketFactory.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            sr.register(new org.apache.http.conn.scheme.Scheme("https", 443, socketFactory));
        }
        return httpClient;
    }

}
