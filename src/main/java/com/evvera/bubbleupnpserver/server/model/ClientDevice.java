/*
 * Wraps a discovered remote UPnP device and exposes its UDN, friendly name and icon URL. It also
 * relays property changes: subclasses register it as a listener on per-device options, and each
 * event it receives is fired again from its own PropertyChangeSupport to whoever listens on the
 * device. Equality and hash code follow the wrapped RemoteDevice.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.upnp.utils.DlnaUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.logging.Logger;

import org.jupnp.model.meta.RemoteDevice;

public class ClientDevice implements PropertyChangeListener {
    final private static Logger log = Logger.getLogger(ClientDevice.class.getName());

    protected final RemoteDevice _remoteDevice;
    protected final PropertyChangeSupport _propertyChangeSupport;
    private String _iconURL;

    /**
     * Leaves the device null, so getId, getFriendlyName, hashCode and equals with another object
     * only work when the device-taking constructor was used.
     */
    public ClientDevice() {
        _remoteDevice = null;
        _propertyChangeSupport = new PropertyChangeSupport(this);
    }

    public ClientDevice(RemoteDevice dev) {
        _remoteDevice = dev;
        _propertyChangeSupport = new PropertyChangeSupport(this);
        // The icon URL is resolved once and cached in this field, and getIconURL returns the
        // cached value.
        _iconURL = DlnaUtils.getIconUrl(dev);
    }

    public String getId() {
        return _remoteDevice.getIdentity().getUdn().getIdentifierString();
    }

    public Integer getVersion() {
        return 0;
    }

    public RemoteDevice getRemoteDevice() {
        return _remoteDevice;
    }

    public String getIconURL() {
        return _iconURL;
    }

    public String getFriendlyName() {
        return _remoteDevice.getDetails().getFriendlyName();
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return _propertyChangeSupport;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        log.fine(String.format("%s got property change name: %s, newValue: %s", this.getClass().getName(), evt.getPropertyName(), evt.getNewValue()));
        // Fires again with the original old and new values, so listeners on this device get the
        // same values the options object produced, with this device as the source.
        _propertyChangeSupport.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes are compared exactly, so a renderer and a media server wrapping the same
        // RemoteDevice are never equal.
        if (o == null || getClass() != o.getClass()) return false;

        ClientDevice that = (ClientDevice) o;

        return _remoteDevice.equals(that.getRemoteDevice());
    }

    @Override
    public int hashCode() {
        return _remoteDevice.hashCode();
    }

    public String getUDN() {
        return getId();
    }

}
