/*
 * Base for per-device option objects held in the application's options store. It keys on the
 * device UDN, counts saves in a version number, and broadcasts setting changes through a
 * PropertyChangeSupport that client devices subscribe to.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;

import java.beans.PropertyChangeSupport;
import java.util.logging.Logger;

import org.jupnp.model.meta.Device;

public class DeviceOptions {

    final protected static Logger log = Logger.getLogger(DeviceOptions.class.getName());

    final protected PropertyChangeSupport _propertyChangeSupport;

    protected Device _device;

    protected int _version = 0;

    /**
     * Calls the no-arg constructor first so that the change support exists before the device is
     * assigned.
     */
    public DeviceOptions(Device device) {
        this();
        setDevice(device);
    }

    public DeviceOptions() {
        _propertyChangeSupport = new PropertyChangeSupport(this);
    }

    /**
     * Needs setDevice or the device constructor first; with no device it throws
     * NullPointerException.
     */
    public String getId() {
        return _device.getIdentity().getUdn().getIdentifierString();
    }

    public Integer getVersion() {
        return _version;
    }

    /**
     * The version is raised before the whole options store is saved, so after two persist calls
     * getVersion reports 2.
     */
    public void persist() {
        _version++;
        Main.getInstance().getOptions().save();
    }

    public void setDevice(Device device) {
        _device = device;
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return _propertyChangeSupport;
    }

    protected void firePropertyChange(String propertyName, Object newValue) {
        log.fine(String.format("%s: %s", propertyName, newValue));
        // Passing null as the old value means PropertyChangeSupport never drops the event as
        // unchanged, so setting the same value twice still notifies listeners.
        _propertyChangeSupport.firePropertyChange(propertyName, null, newValue);
    }

}
