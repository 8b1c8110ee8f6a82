/*
 * Builds, once in its constructor, the jUPnP LocalDevice that announces this server: a Basic
 * version 1 device with no services, named by the options' friendly name. Its presentation URI is
 * the web UI on the LAN address, HTTP port and context path. The options are read only at
 * construction, so later changes to them need a new instance.
 */
package com.evvera.bubbleupnpserver.server.device;

import com.evvera.bubbleupnpserver.server.AppConstants;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;

import java.net.URI;
import java.util.Locale;

import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;

/**
 * This server as a plain UPnP device, so that LAN clients find it and its web address.
 */
public class ServerDevice {
    private final LocalDevice device;

    public ServerDevice() throws ValidationException {
        Options options = Main.getInstance().getOptions();
        URI webAddress = URI.create(String.format(Locale.US, "http://%s:%d%s", options.getLANIPAddress(), options.getHttpPort(), options.makeContextPath("/")));
        device = new LocalDevice(
                new DeviceIdentity(UDN.uniqueSystemIdentifier(AppConstants.packageName + ".server")),
                new UDADeviceType("Basic", 1),
                new DeviceDetails(options.getSuperMediaServerFriendlyName(), new ManufacturerDetails("Evvera"), new ModelDetails("Media Server"), webAddress),
                new org.jupnp.model.meta.LocalService[0]);
    }

    public LocalDevice getDevice() {
        return device;
    }
}
