package org.fourthline.cling.bridge.link;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.Constants;

/**
 * Stand-in for Cling's bridge module: links of peers under /link.
 * <p>
 * A peer links with a form of its callback URL (its own /res), and of the credentials it wants
 * in requests sent to it (auth-key, optional): 201 for a new link, 200 for an update.
 */
@Path("/link")
public class LinkResource {

    @Context
    protected ServletContext context;

    @PUT
    @Path("/{endpointId}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response link(@PathParam("endpointId") String endpointId, MultivaluedMap<String, String> form) {
        URL callback;
        try {
            callback = new URL(form.getFirst("callback"));
        } catch (MalformedURLException e) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        boolean created = getLinkManager().register(new Endpoint(endpointId, callback, form.getFirst("auth-key")));
        return Response.status(created ? Response.Status.CREATED : Response.Status.OK).build();
    }

    @DELETE
    @Path("/{endpointId}")
    public Response unlink(@PathParam("endpointId") String endpointId) {
        return Response.status(getLinkManager().deregister(endpointId) ? Response.Status.OK : Response.Status.NOT_FOUND).build();
    }

    protected LinkManager getLinkManager() {
        return ((BridgeUpnpService) context.getAttribute(Constants.ATTR_UPNP_SERVICE)).getLinkManager();
    }
}
