/*
 * Wraps an Apache XML-RPC client bound to one server URL. The constructor fixes the configuration
 * (10 s reply timeout, ISO-8859-1 encoding, extensions and exception passing enabled, Commons HTTP
 * transport), and execute forwards each call unchanged.
 */
package com.evvera.common.rpc;

import java.net.URL;
import java.util.Observable;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;

public class RpcClient extends Observable {
    private static final Logger log = Logger.getLogger(RpcClient.class.getName());
    protected XmlRpcClient client;
    private int timeout = 10000;

    public RpcClient(URL baseUrl) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setEnabledForExceptions(true);
        config.setServerURL(baseUrl);
        // The timeout field is read only here, so the client keeps the value it had at
        // construction.
        config.setReplyTimeout(this.timeout);
        config.setBasicEncoding("ISO-8859-1");
        config.setEnabledForExtensions(true);
        this.client = new XmlRpcClient();
        this.client.setConfig(config);
        this.client.setTransportFactory(new XmlRpcCommonsTransportFactory(this.client));
    }

    public Object execute(String rpcName, Vector<?> params) throws XmlRpcException {
        return this.client.execute(rpcName, params);
    }
}
