package org.fourthline.cling.bridge.link.proxy;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.fourthline.cling.bridge.gateway.ActionResource;
import org.fourthline.cling.bridge.link.Endpoint;
import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionExecutor;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.action.RemoteActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.UDAVersion;
import org.jupnp.model.profile.RemoteClientInfo;
import org.jupnp.model.state.StateVariableAccessor;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDN;

/**
 * Stand-in for Cling's bridge module: a local device whose actions a peer bridge executes.
 * <p>
 * Built by CombinedDescriptorBinder: as the prototype of the device graph it makes each service
 * post its actions, form-encoded, to the service's control URL at the endpoint, and gives each
 * icon the data the document carries for it.
 */
public class ProxyLocalDevice extends LocalDevice {
    private static final Logger log = Logger.getLogger(ProxyLocalDevice.class.getName());

    private final Endpoint endpoint;
    private final Map<String, byte[]> iconData;

    ProxyLocalDevice(DeviceIdentity identity, Endpoint endpoint, Map<String, byte[]> iconData) throws ValidationException {
        super(identity);
        this.endpoint = endpoint;
        this.iconData = iconData;
    }

    private ProxyLocalDevice(DeviceIdentity identity, UDAVersion version, DeviceType type, DeviceDetails details, Icon[] icons,
            LocalService[] services, LocalDevice[] embeddedDevices, Endpoint endpoint) throws ValidationException {
        super(identity, version, type, details, icons, services, embeddedDevices);
        this.endpoint = endpoint;
        this.iconData = null;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    @Override
    public LocalDevice newInstance(UDN udn, UDAVersion version, DeviceType type, DeviceDetails details, Icon[] icons,
            LocalService[] services, List<LocalDevice> embeddedDevices) throws ValidationException {
        List<Icon> described = new ArrayList<Icon>();
        for (int i = 0; icons != null && i < icons.length; i++) {
            String id = CombinedDescriptorBinder.iconId(udn, i);
            if (iconData.get(id) != null)
                described.add(new Icon(icons[i].getMimeType() == null ? null : icons[i].getMimeType().toString(),
                        icons[i].getWidth(), icons[i].getHeight(), icons[i].getDepth(), id, iconData.get(id)));
        }
        return new ProxyLocalDevice(new DeviceIdentity(udn, getIdentity().getMaxAgeSeconds()), version, type, details,
                described.toArray(new Icon[described.size()]), services,
                embeddedDevices.isEmpty() ? null : embeddedDevices.toArray(new LocalDevice[embeddedDevices.size()]), endpoint);
    }

    @Override
    public LocalService newInstance(ServiceType serviceType, ServiceId serviceId, URI descriptorURI, URI controlURI,
            URI eventSubscriptionURI, Action<LocalService>[] actions, StateVariable<LocalService>[] stateVariables) throws ValidationException {
        final URL controlURL;
        try {
            controlURL = new URL(endpoint.getCallback(), controlURI.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException("bad control URL of " + serviceId + ": " + controlURI, e);
        }

        Map<Action, ActionExecutor> executors = new HashMap<Action, ActionExecutor>();
        for (Action<LocalService> action : actions) {
            executors.put(action, new ActionExecutor() {
                public void execute(ActionInvocation<LocalService> invocation) {
                    ProxyLocalDevice.this.execute(invocation, controlURL);
                }
            });
        }
        // the values of the state variables stay at the peer
        Map<StateVariable, StateVariableAccessor> accessors = new HashMap<StateVariable, StateVariableAccessor>();
        for (StateVariable<LocalService> stateVariable : stateVariables)
            accessors.put(stateVariable, null);

        return new LocalService(serviceType, serviceId, executors, accessors, new HashSet<Class>(), false);
    }

    /**
     * Posts the input arguments to the endpoint's gateway and reads its answer: the output
     * arguments, or the error code and description of a failure.
     */
    protected void execute(ActionInvocation<LocalService> invocation, URL controlURL) {
        Map<String, String> input = new HashMap<String, String>();
        for (ActionArgumentValue<LocalService> value : invocation.getInput())
            input.put(value.getArgument().getName(), value.toString());

        try {
            HttpURLConnection connection = endpoint.open("POST", new URL(controlURL + "/" + invocation.getAction().getName()));
            // the client this device serves, for the stream URLs the peer writes into the result
            RemoteClientInfo client = invocation instanceof RemoteActionInvocation ? ((RemoteActionInvocation) invocation).getRemoteClientInfo() : null;
            if (client != null && client.getConnection() != null) {
                if (client.getRequestUserAgent() != null)
                    connection.setRequestProperty("User-Agent", client.getRequestUserAgent());
                String forwardedFor = client.getRequestHeaders().getFirstHeader(ActionResource.HEADER_FORWARDED_FOR);
                connection.setRequestProperty(ActionResource.HEADER_FORWARDED_FOR,
                        forwardedFor != null ? forwardedFor : client.getRemoteAddress().getHostAddress());
            }
            StringBuilder answer = new StringBuilder();
            int status = Endpoint.send(connection, ActionResource.FORM, ActionResource.encode(input), answer);
            Map<String, String> output = ActionResource.decode(answer.toString());

            if (status == HttpURLConnection.HTTP_OK) {
                for (ActionArgument<LocalService> argument : invocation.getAction().getOutputArguments())
                    invocation.setOutput(argument.getName(), output.get(argument.getName()));
            } else if (output.get(ActionResource.ERROR_CODE) != null) {
                invocation.setFailure(new ActionException(Integer.parseInt(output.get(ActionResource.ERROR_CODE)), output.get(ActionResource.ERROR_DESCRIPTION)));
            } else {
                invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "the bridge answered " + status));
            }
        } catch (Exception e) {
            log.warning(String.format("%s at %s failed: %s", invocation.getAction().getName(), controlURL, e));
            invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "the bridge could not execute the action: " + e));
        }
    }
}
