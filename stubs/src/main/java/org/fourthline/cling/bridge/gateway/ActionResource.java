package org.fourthline.cling.bridge.gateway;

import javax.ws.rs.Path;

/**
 * Stand-in for Cling's bridge module: executes actions of the registry's devices for peers.
 */
@Path("/dev")
public class ActionResource {
}
