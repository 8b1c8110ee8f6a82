package com.evvera.bubbleupnpserver.server.servlets;

/**
 * The XML-RPC calls of handler "upnpbridge": each public method is one call.
 */
public class BridgeXmlRpc {
}
