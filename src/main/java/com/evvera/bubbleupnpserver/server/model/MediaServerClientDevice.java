/*
 * Represents a discovered remote media server together with its stored export and proxy options
 * and an optional local proxy device. On construction it fetches this device's options from the
 * shared options store and subscribes to them. Option changes then reach listeners of this device
 * through the inherited propertyChange.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;

import java.beans.PropertyChangeEvent;
import java.util.logging.Logger;

import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;

public class MediaServerClientDevice extends ClientDevice {
    final private static Logger log = Logger.getLogger(MediaServerClientDevice.class.getName());

    MediaServerDeviceOptions _options;

    LocalDevice _localProxyDevice;

    /**
     * Looks the server up by id in the bridge's device discovery.
     */
    public static MediaServerClientDevice findMediaServerClientDevice(String id) {
        return Main.getInstance().getBridge().getDeviceDiscovery().getMediaServerById(id);
    }

    public MediaServerClientDevice(RemoteDevice device) {
        super(device);
        _options = Main.getInstance().getOptions().getMediaServerDeviceOptions(device);
        // This subscription is what lets option setters such as setIsExported reach listeners on
        // this client device.
        _options.getPropertyChangeSupport().addPropertyChangeListener(this);

    }

    public MediaServerDeviceOptions getOptions() {
        return _options;
    }

    public LocalDevice getLocalProxyDevice() {
        // Stays null until setLocalProxyDevice is called.
        return _localProxyDevice;

    }

    public void setLocalProxyDevice(LocalDevice localProxyDevice) {
        _localProxyDevice = localProxyDevice;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
    }
}
