/*
 * Looks up the device, service and action named in the path, fills an invocation with the form's
 * inputs and the caller's User-Agent and X-Forwarded-For (or remote address), runs it on the
 * request's thread through the control point and form-encodes the outputs in their order. A
 * missing action gives 404, a bad input 400 and a failed invocation 500, each with error fields
 * built by answer; decode inverts encode, giving an empty value for a pair without '='.
 */
package org.fourthline.cling.bridge.gateway;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.Constants;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.profile.ClientInfo;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.InvalidValueException;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.UDN;

/**
 * Stand-in for Cling's bridge module: executes actions of the registry's devices for peers.
 * <p>
 * The input arguments come form-encoded; the answer is the output arguments form-encoded, or,
 * on failure, an error-code and an error-description.
 */
@Path("/dev/{udn}/svc/{serviceIdNamespace}/{serviceId}/action")
public class ActionResource {
    private static final Logger log = Logger.getLogger(ActionResource.class.getName());

    public static final String FORM = "application/x-www-form-urlencoded";
    public static final String ERROR_CODE = "error-code";
    public static final String ERROR_DESCRIPTION = "error-description";
    public static final String HEADER_FORWARDED_FOR = "X-Forwarded-For";

    @Context
    protected ServletContext context;

    @Context
    protected HttpServletRequest request;

    @POST
    @Path("/{actionName}")
    @Consumes(FORM)
    @Produces(FORM)
    public Response execute(@PathParam("udn") String udn, @PathParam("serviceIdNamespace") String serviceIdNamespace,
            @PathParam("serviceId") String serviceId, @PathParam("actionName") String actionName, MultivaluedMap<String, String> form) {
        BridgeUpnpService upnpService = (BridgeUpnpService) context.getAttribute(Constants.ATTR_UPNP_SERVICE);

        Device device = upnpService.getRegistry().getDevice(new UDN(udn), false);
        Service service = device == null ? null : device.findService(new ServiceId(serviceIdNamespace, serviceId));
        Action action = service == null ? null : service.getAction(actionName);
        if (action == null)
            return answer(Response.Status.NOT_FOUND, new ActionException(ErrorCode.INVALID_ACTION, "no such action: " + request.getPathInfo(), false));

        ActionInvocation invocation = new ActionInvocation(action, new ClientInfo());
        // the client this action runs for, where the stream URL interceptor looks for it
        if (request.getHeader("User-Agent") != null)
            invocation.getClientInfo().setRequestUserAgent(request.getHeader("User-Agent"));
        invocation.getClientInfo().getRequestHeaders().add(HEADER_FORWARDED_FOR,
                request.getHeader(HEADER_FORWARDED_FOR) != null ? request.getHeader(HEADER_FORWARDED_FOR) : request.getRemoteAddr());
        try {
            for (ActionArgument argument : action.getInputArguments())
                invocation.setInput(argument.getName(), form.getFirst(argument.getName()));
        } catch (InvalidValueException e) {
            return answer(Response.Status.BAD_REQUEST, new ActionException(ErrorCode.INVALID_ARGS, e.getMessage(), false));
        }

        new ActionCallback.Default(invocation, upnpService.getControlPoint()).run();

        if (invocation.getFailure() != null) {
            log.info(String.format("%s failed: %s", request.getPathInfo(), invocation.getFailure().getMessage()));
            return answer(Response.Status.INTERNAL_SERVER_ERROR, invocation.getFailure());
        }
        Map<String, String> output = new LinkedHashMap<String, String>();
        for (ActionArgumentValue value : invocation.getOutput())
            output.put(value.getArgument().getName(), value.toString());
        return Response.ok(encode(output)).build();
    }

    protected Response answer(Response.Status status, ActionException failure) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put(ERROR_CODE, String.valueOf(failure.getErrorCode()));
        form.put(ERROR_DESCRIPTION, failure.getMessage());
        return Response.status(status).type(FORM).entity(encode(form)).build();
    }

    /**
     * The form encoding of names and values, as a browser sends a form.
     */
    public static String encode(Map<String, String> form) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (s.length() > 0)
                s.append('&');
            s.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=');
            if (entry.getValue() != null)
                s.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return s.toString();
    }

    public static Map<String, String> decode(String s) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : s.split("&")) {
            if (pair.length() == 0)
                continue;
            int i = pair.indexOf('=');
            String name = i < 0 ? pair : pair.substring(0, i);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}
