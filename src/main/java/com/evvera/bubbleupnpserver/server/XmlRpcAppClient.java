/*
 * Client for a remote XML-RPC service that reports when the app expires and returns its
 * description data. The constructor fixes the endpoint, installs default SSL trust, switches the
 * transport to the JDK HTTP client and sets Basic credentials decrypted from stored bytes. Each
 * query then sends one string parameter and casts the reply.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.model.AppDescription;
import com.evvera.common.rpc.RpcClient;
import com.evvera.common.utils.SslSetup;
import com.evvera.common.utils.crypto.StringDecryptor;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSun14HttpTransportFactory;

public class XmlRpcAppClient extends RpcClient {
    private static final Logger logger = Logger.getLogger(All.class.getName());

    public XmlRpcAppClient() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        super(new URL("https://rpc.example:58052/xmlrpc"));

        // Runs in the constructor, before any request is sent to the HTTPS endpoint.
        SslSetup.installDefaultSslTrust();

        client.setTransportFactory(new XmlRpcSun14HttpTransportFactory(client));

        XmlRpcClientConfigImpl xmlrpcConfig = (XmlRpcClientConfigImpl) client.getClientConfig();
        xmlrpcConfig.setBasicUserName(StringDecryptor.decrypt(AppConstants.secretBytes1));
        xmlrpcConfig.setBasicPassword(StringDecryptor.decrypt(AppConstants.secretBytes2));
    }

    /**
     * Sends the package version id; the reply is cast to Long, so a reply of another type raises
     * ClassCastException.
     */
    public Long getExpirationTs() throws XmlRpcException {
        Vector<String> params = new Vector<String>();
        params.add(AppConstants.packageVersionId);
        return (Long) execute("XMLRPC.getAppExpirationDateTs", params);
    }


    /**
     * Same request shape as getExpirationTs; the reply is cast to Boolean and unboxed, so a null
     * reply raises NullPointerException.
     */
    public boolean hasAppExpired() throws XmlRpcException {
        Vector<String> req = new Vector<String>();
        req.add(AppConstants.packageVersionId);
        return (Boolean) execute("XMLRPC.hasAppExpired", req);
    }

    public AppDescription getAppDescription() throws XmlRpcException {
        Vector<String> req = new Vector<String>();
        req.add(AppConstants.packageName);
        HashMap<String, Object> appDataHash = (HashMap<String, Object>) execute("XMLRPC.getAppDescription", req);
        // A null reply is passed through as null; any other reply map is wrapped in an
        // AppDescription.
        if (appDataHash == null)
            return null;
        return new AppDescription(appDataHash);
    }


}
