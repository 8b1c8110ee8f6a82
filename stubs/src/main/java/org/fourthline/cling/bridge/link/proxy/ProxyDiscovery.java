package org.fourthline.cling.bridge.link.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.link.Endpoint;
import org.jupnp.model.Namespace;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * Stand-in for Cling's bridge module: follows the registry for devices to export to peers.
 */
public class ProxyDiscovery extends DefaultRegistryListener {
    private static final Logger log = Logger.getLogger(ProxyDiscovery.class.getName());

    private final BridgeUpnpService upnpService;

    public ProxyDiscovery(BridgeUpnpService upnpService) {
        this.upnpService = upnpService;
    }

    public BridgeUpnpService getUpnpService() {
        return upnpService;
    }

    @Override
    public void deviceAdded(Registry registry, Device device) {
        for (Endpoint endpoint : upnpService.getLinkManager().getEndpoints()) {
            if (isExported(device))
                putDevice(endpoint, device);
        }
    }

    @Override
    public void deviceRemoved(Registry registry, Device device) {
        for (Endpoint endpoint : upnpService.getLinkManager().getEndpoints()) {
            if (isExported(device))
                send(endpoint, "DELETE", device, null);
        }
    }

    /**
     * Sends every exported device of the registry to a newly linked peer.
     */
    public void putCurrentDevices(Endpoint endpoint) {
        for (Device device : upnpService.getRegistry().getDevices()) {
            if (isExported(device))
                putDevice(endpoint, device);
        }
    }

    /**
     * The combined descriptor of a device of the registry, renamed "friendly name + name" under a
     * UDN of its own, whose actions go to the device through this bridge; null when the device
     * is unknown.
     */
    public String getProxyDeviceDescriptor(String udn, String name) {
        RemoteDevice device = upnpService.getRegistry().getRemoteDevice(new UDN(udn), true);
        if (device == null)
            return null;

        try {
            return upnpService.getConfiguration().getCombinedDescriptorBinder().write(prepare(device, name));
        } catch (Exception e) {
            log.warning(String.format("cannot describe %s: %s", device.getDetails().getFriendlyName(), e));
            return null;
        }
    }

    protected boolean isExported(Device device) {
        return !(device instanceof ProxyLocalDevice) && upnpService.getConfiguration().isBridgedDevice(device);
    }

    protected void putDevice(Endpoint endpoint, Device device) {
        try {
            String descriptor = upnpService.getConfiguration().getCombinedDescriptorBinder().write(
                    device instanceof RemoteDevice ? prepare((RemoteDevice) device, null) : device);
            send(endpoint, "PUT", device, descriptor);
        } catch (Exception e) {
            log.warning(String.format("cannot describe %s: %s", device.getDetails().getFriendlyName(), e));
        }
    }

    protected void send(Endpoint endpoint, String method, Device device, String descriptor) {
        try {
            String path = "/link/" + endpoint.getId() + "/proxy/" + device.getIdentity().getUdn().getIdentifierString();
            int status = Endpoint.send(endpoint.open(method, endpoint.url(path)), "text/xml; charset=UTF-8", descriptor, null);
            log.info(String.format("%s %s to %s: %d", method, device.getDetails().getFriendlyName(), endpoint.getCallback(), status));
        } catch (Exception e) {
            log.warning(String.format("%s %s to %s failed: %s", method, device.getDetails().getFriendlyName(), endpoint.getCallback(), e));
        }
    }

    /**
     * A copy of a LAN device whose services have the bridge's paths, which reach the original
     * device, and whose icons carry their data. With a name, the copy gets it after its friendly
     * name, and a UDN made from the original's and the name.
     */
    protected RemoteDevice prepare(RemoteDevice device, String name) throws Exception {
        Namespace namespace = upnpService.getConfiguration().getNamespace();

        List<RemoteService> services = new ArrayList<RemoteService>();
        for (RemoteService service : device.getServices()) {
            Action[] actions = new Action[service.getActions().length];
            for (int i = 0; i < actions.length; i++)
                actions[i] = service.getActions()[i].deepCopy();
            StateVariable[] stateVariables = new StateVariable[service.getStateVariables().length];
            for (int i = 0; i < stateVariables.length; i++)
                stateVariables[i] = service.getStateVariables()[i].deepCopy();
            services.add(device.newInstance(service.getServiceType(), service.getServiceId(), namespace.getDescriptorPath(service),
                    namespace.getControlPath(service), namespace.getEventSubscriptionPath(service), actions, stateVariables));
        }

        UDN udn = device.getIdentity().getUdn();
        if (name != null)
            udn = new UDN(UUID.nameUUIDFromBytes((udn.getIdentifierString() + name).getBytes(StandardCharsets.UTF_8)));

        List<Icon> icons = new ArrayList<Icon>();
        for (int i = 0; i < device.getIcons().length; i++) {
            Icon icon = device.getIcons()[i];
            try {
                URLConnection connection = device.normalizeURI(icon.getUri()).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    icons.add(new Icon(icon.getMimeType() == null ? null : icon.getMimeType().toString(), icon.getWidth(), icon.getHeight(), icon.getDepth(),
                            CombinedDescriptorBinder.iconId(udn, i), in.readAllBytes()));
                }
            } catch (IOException e) {
                log.warning(String.format("cannot fetch icon %s of %s: %s", icon.getUri(), device.getDetails().getFriendlyName(), e));
            }
        }

        List<RemoteDevice> embeddedDevices = new ArrayList<RemoteDevice>();
        for (RemoteDevice embeddedDevice : device.getEmbeddedDevices())
            embeddedDevices.add(prepare(embeddedDevice, name));

        DeviceDetails details = device.getDetails();
        if (name != null)
            details = new DeviceDetails(null, details.getFriendlyName() + " " + name, details.getManufacturerDetails(), details.getModelDetails(),
                    details.getSerialNumber(), details.getUpc(), details.getPresentationURI(), details.getDlnaDocs(), details.getDlnaCaps(),
                    details.getSecProductCaps());

        return device.newInstance(udn, device.getVersion(), device.getType(), details, icons.toArray(new Icon[icons.size()]),
                services.toArray(new RemoteService[services.size()]), embeddedDevices);
    }
}
