/*
 * Stores the persisted options for one media server, serialized with Simple XML as a "device"
 * element. The element carries the UDN as an attribute and optional "exported" and "proxified"
 * child elements. Each setter fires a named change event that the owning MediaServerClientDevice
 * relays.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;

import org.jupnp.model.meta.Device;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "device")
public class MediaServerDeviceOptions extends DeviceOptions {
    @Attribute
    private String udn;

    /**
     * When the element is absent from the XML, the field keeps its default: exported is true and
     * proxified is false.
     */
    @Element(name = "exported", required = false)
    private boolean _isExported = true;

    @Element(name = "proxified", required = false)
    private boolean _isProxyfied = false;

    public static MediaServerDeviceOptions findMediaServerDeviceOptions(String udn) {
        return Main.getInstance().getOptions().getMediaServerDeviceOptions(udn);
    }

    /**
     * Leaves udn and the device unset.
     */
    public MediaServerDeviceOptions() {
    }

    public MediaServerDeviceOptions(Device device) {
        super(device);
        udn = device.getIdentity().getUdn().getIdentifierString();
    }

    public String getUdn() {
        return udn;
    }

    public boolean getIsExported() {
        return _isExported;
    }

    public void setIsExported(boolean isExported) {
        // The event fires before the field is assigned, so a listener that reads getIsExported
        // while handling it still sees the previous value.
        firePropertyChange("MediaServerExported", isExported);
        _isExported = isExported;
    }

    public boolean getIsProxyfied() {
        return _isProxyfied;
    }

    public void setIsProxyfied(boolean isProxyfied) {
        // Uses the same order as setIsExported: listeners are notified before the new value is
        // stored.
        firePropertyChange("MediaServerProxyfied", isProxyfied);
        _isProxyfied = isProxyfied;
    }
}
