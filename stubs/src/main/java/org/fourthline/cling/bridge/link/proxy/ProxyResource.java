/*
 * Handles PUT and DELETE at /link/{endpointId}/proxy/{udn}. A PUT from a known endpoint reads the
 * XML into a proxy and registers it, giving 404 for an unknown endpoint and 500 on failure. A
 * DELETE removes only a proxy belonging to that endpoint, otherwise 404.
 */
package org.fourthline.cling.bridge.link.proxy;

import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.Constants;
import org.fourthline.cling.bridge.link.Endpoint;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDN;

/**
 * Stand-in for Cling's bridge module: devices of peers under /link/{endpointId}/proxy.
 * <p>
 * A linked peer puts the combined descriptor of one of its devices, which then appears here as a
 * local device, and deletes it when it goes.
 */
@Path("/link/{endpointId}/proxy")
public class ProxyResource {
    private static final Logger log = Logger.getLogger(ProxyResource.class.getName());

    @Context
    protected ServletContext context;

    @PUT
    @Path("/{udn}")
    @Consumes({MediaType.TEXT_XML, MediaType.APPLICATION_XML})
    public Response put(@PathParam("endpointId") String endpointId, String xml) {
        BridgeUpnpService upnpService = getUpnpService();
        Endpoint endpoint = upnpService.getLinkManager().getEndpoint(endpointId);
        if (endpoint == null)
            return Response.status(Response.Status.NOT_FOUND).build();
        try {
            ProxyLocalDevice proxy = upnpService.getConfiguration().getCombinedDescriptorBinder().read(xml, endpoint);
            upnpService.getRegistry().addDevice(proxy);
            log.info(String.format("added proxy of %s from %s", proxy.getDetails().getFriendlyName(), endpoint.getCallback()));
        } catch (Exception e) {
            log.warning(String.format("cannot add proxy from %s: %s", endpoint.getCallback(), e));
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("cannot add proxy: " + e).build();
        }
        return Response.ok().build();
    }

    @DELETE
    @Path("/{udn}")
    public Response delete(@PathParam("endpointId") String endpointId, @PathParam("udn") String udn) {
        Device proxy = getUpnpService().getRegistry().getLocalDevice(new UDN(udn), true);
        if (!(proxy instanceof ProxyLocalDevice) || !((ProxyLocalDevice) proxy).getEndpoint().getId().equals(endpointId))
            return Response.status(Response.Status.NOT_FOUND).build();
        getUpnpService().getRegistry().removeDevice((ProxyLocalDevice) proxy);
        return Response.ok().build();
    }

    protected BridgeUpnpService getUpnpService() {
        return (BridgeUpnpService) context.getAttribute(Constants.ATTR_UPNP_SERVICE);
    }
}
