/*
 * Represents a discovered remote renderer with its stored OpenHome options and an optional
 * OpenHome device attached to it. Option changes arrive through propertyChange. That method pushes
 * room, name and gapless settings to the OpenHome device when one is attached, then relays the
 * event to this device's own listeners.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.upnp.openhome.OpenHomeDevice;

import java.beans.PropertyChangeEvent;
import java.util.logging.Logger;

import org.jupnp.model.meta.RemoteDevice;

public class RendererClientDevice extends ClientDevice {
    final private static Logger log = Logger.getLogger(RendererClientDevice.class.getName());

    private RendererDeviceOptions _options;

    private OpenHomeDevice _openHomeRenderer;

    private int _version;

    public static RendererClientDevice findRendererClientDevice(String id) {
        return Main.getInstance().getBridge().getDeviceDiscovery().getRendererById(id);
    }


    public RendererClientDevice(RemoteDevice device) {
        super(device);
        // The options come from the shared store keyed by this device, and subscribing to them
        // makes their setters call propertyChange below.
        _options = Main.getInstance().getOptions().getRendererDeviceOptions(device);
        _options.getPropertyChangeSupport().addPropertyChangeListener(this);
    }


    public RendererDeviceOptions getOptions() {
        return _options;
    }

    public void setOpenHomeRenderer(OpenHomeDevice openHomeRenderer) {
        _openHomeRenderer = openHomeRenderer;
    }


    public OpenHomeDevice getOpenHomeRenderer() {
        return _openHomeRenderer;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // With no OpenHome device attached, changes are only relayed and not applied here.
        if (_openHomeRenderer != null) {
            // Only room, name and gapless events are applied; OpenHomeEnable and any other name
            // just fall through to the relay. The gapless value is cast to Boolean, matching what
            // setOpenHomeEnableGapless fires.
            if (evt.getPropertyName().equals("OpenHomeRoom"))
                _openHomeRenderer.setRoom((String) evt.getNewValue());
            else if (evt.getPropertyName().equals("OpenHomeName"))
                _openHomeRenderer.setName((String) evt.getNewValue());
            else if (evt.getPropertyName().equals("OpenHomeEnableGapless"))
                _openHomeRenderer.setGaplessEnabled((Boolean) evt.getNewValue());
        }
        // The relay runs after the OpenHome device is updated, so listeners of this device see the
        // renderer already changed.
        super.propertyChange(evt);
    }


    public boolean isGaplessSupported() {
        // Returns false when no OpenHome device is attached.
        return _openHomeRenderer != null && _openHomeRenderer.isGaplessSupported();
    }
}
