/*
 * A client view of a discovered media server, returned by getMediaServerDevices; its options are a
 * separate entity proxy that is edited and saved through MediaServerDeviceOptionsRequest.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.ProxyFor;

@SuppressWarnings("requestfactory")
@ProxyFor(MediaServerClientDevice.class)
public interface MediaServerClientDeviceProxy extends EntityProxy {

    String getId();

    String getUDN();

    String getFriendlyName();

    String getIconURL();

    MediaServerDeviceOptionsProxy getOptions();
}
