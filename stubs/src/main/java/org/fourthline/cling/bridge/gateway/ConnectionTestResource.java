package org.fourthline.cling.bridge.gateway;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

/**
 * Stand-in for Cling's bridge module: the target of the external connection test.
 */
@Path("/connectiontest")
public class ConnectionTestResource {

    @GET
    public String test() {
        return "OK";
    }
}
