package org.fourthline.cling.bridge.gateway;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * Stand-in for Cling's bridge module: the target of the external connection test.
 */
@Path("/connectiontest")
public class ConnectionTestResource {

    @GET
    @Produces("text/plain")
    public String test() {
        return "OK";
    }
}
