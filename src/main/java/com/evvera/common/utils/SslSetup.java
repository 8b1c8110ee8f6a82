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
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(loadTrustStore());
        TrustManager[] tms = tmf.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tms, null);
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
    
    public static com.evvera.a.a.a.f.b.i createSslClient(com.evvera.a.a.a.i.e params) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        com.evvera.a.a.a.f.b.i httpClient = HttpUtils.createClient(params);

        com.evvera.a.a.a.c.c.g sr = httpClient.a().a();
        
        KeyStore ks = loadTrustStore();
               
        try {
            sr.a(new com.evvera.a.a.a.c.c.f("https", new TrustingSocketFactory(ks), 443));
        } catch (Throwable t) {
            logger.warning("cannot register https scheme with trusted socket factory, fallback to regular factory: "+t);
            com.evvera.a.a.a.c.d.d socketFactory = new com.evvera.a.a.a.c.d.d(ks);
            socketFactory.a(com.evvera.a.a.a.c.d.d.a);
            sr.a(new com.evvera.a.a.a.c.c.f("https", 443, socketFactory));
        }
        return httpClient;
    }

}
