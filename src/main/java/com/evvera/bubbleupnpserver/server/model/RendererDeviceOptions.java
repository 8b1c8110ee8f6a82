/*
 * Stores the persisted OpenHome settings for one renderer, serialized with Simple XML under a
 * "renderer" element. Every field is optional and keeps its field default when absent. Setters
 * fire named change events that RendererClientDevice applies to its OpenHome device, and the room
 * and name setters substitute defaults for empty input.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.upnp.core.BaseRenderer;

import org.jupnp.model.meta.Device;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "renderer")
public class RendererDeviceOptions extends DeviceOptions {

    @Element(required = false)
    private boolean openHomeEnable = false;

    @Element(required = false)
    private String openHomeRoom;

    @Element(required = false)
    private String openHomeName;

    @Element(required = false)
    private boolean openHomeUseEventing = false;

    /**
     * When the element is missing, the polling interval falls back to BaseRenderer's default.
     */
    @Element(required = false)
    private int openHomeTimeTaskPollingIntervalMs = BaseRenderer.DEFAULT_POLL_INTERVAL;

    @Element(required = false)
    private boolean openHomeEnableGapless = false;

    public static RendererDeviceOptions findRendererDeviceOptions(String id) {
        return Main.getInstance().getOptions().getRendererDeviceOptions(id);
    }

    public boolean getOpenHomeEnable() {
        return openHomeEnable;
    }

    @CalculatedField
    public boolean getOpenHomeUseEventing() {
        return openHomeUseEventing;
    }

    @CalculatedField
    public int getOpenHomeTimeTaskPollingIntervalMs() {
        return openHomeTimeTaskPollingIntervalMs;
    }

    public boolean getOpenHomeEnableGapless() {
        return openHomeEnableGapless;
    }

    public RendererDeviceOptions() {
    }

    /**
     * super must run first because setOpenHomeName reads the device's friendly name. The two null
     * calls store the defaults, and their events reach no one because no listener is registered
     * yet on the newly created change support.
     */
    public RendererDeviceOptions(Device device) {
        super(device);
        setOpenHomeName(null);
        setOpenHomeRoom(null);
    }

    public void setOpenHomeEnable(boolean openHomeEnable) {
        firePropertyChange("OpenHomeEnable", openHomeEnable);
        this.openHomeEnable = openHomeEnable;
    }


    public String getOpenHomeRoom() {
        return openHomeRoom;
    }

    public void setOpenHomeRoom(String openHomeRoom) {
        // Null and empty are treated alike, so setOpenHomeRoom("") stores "Main Room".
        if (openHomeRoom == null || openHomeRoom.length() == 0)
            openHomeRoom = "Main Room";
        firePropertyChange("OpenHomeRoom", openHomeRoom);
        this.openHomeRoom = openHomeRoom;
    }

    public String getOpenHomeName() {
        return openHomeName;
    }

    public void setOpenHomeName(String openHomeName) {
        // The name falls back to the device's friendly name, so a device must be set. With the
        // no-arg constructor, a null or empty name throws NullPointerException.
        if (openHomeName == null || openHomeName.length() == 0)
            openHomeName = _device.getDetails().getFriendlyName();
        // Listeners receive the substituted value rather than the raw argument, so an empty name
        // renames the OpenHome device to the friendly name.
        firePropertyChange("OpenHomeName", openHomeName);
        this.openHomeName = openHomeName;
    }


    public void setOpenHomeEnableGapless(boolean openHomeEnableGapless) {
        firePropertyChange("OpenHomeEnableGapless", openHomeEnableGapless);
        // As with the other setters, the event comes before the assignment, so a listener reading
        // the getter still sees the old value.
        this.openHomeEnableGapless = openHomeEnableGapless;
    }
}
