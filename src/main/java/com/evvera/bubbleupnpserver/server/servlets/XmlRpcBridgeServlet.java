/*
 * XML-RPC servlet that exposes the BridgeXmlRpc handler class under the name "upnpbridge", with a
 * Content-Length always required and keep-alive enabled.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.XmlRpcServlet;

@SuppressWarnings("serial")
public class XmlRpcBridgeServlet extends XmlRpcServlet {

    @Override
    protected XmlRpcHandlerMapping newXmlRpcHandlerMapping()
    throws XmlRpcException {
        
        XmlRpcServerConfigImpl config = (XmlRpcServerConfigImpl) this.getXmlRpcServletServer().getConfig();
        // Requests must carry a Content-Length header, and connections may be reused across calls.
        config.setContentLengthOptional(false);
        config.setKeepAliveEnabled(true);
        PropertyHandlerMapping pm = new PropertyHandlerMapping();
        // PropertyHandlerMapping prefixes method names with the handler name, so clients call
        // "upnpbridge.methodName".
        pm.addHandler("upnpbridge", BridgeXmlRpc.class);
        return pm;
    }
}
