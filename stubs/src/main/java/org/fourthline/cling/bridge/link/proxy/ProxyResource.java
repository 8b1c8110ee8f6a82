package org.fourthline.cling.bridge.link.proxy;

import javax.ws.rs.Path;

/**
 * Stand-in for Cling's bridge module: devices of peers under /link/{endpointId}/proxy.
 */
@Path("/link/{endpointId}/proxy")
public class ProxyResource {
}
