/*
 * A client view of a discovered renderer, returned by getRendererDevices; gapless support is
 * read-only, and its options are saved through RendererDeviceOptionsRequest.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.RendererClientDevice;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.ProxyFor;

@SuppressWarnings("requestfactory")
@ProxyFor(RendererClientDevice.class)
public interface RendererClientDeviceProxy extends EntityProxy {

    String getId();

    String getUDN();

    String getFriendlyName();

    String getIconURL();

    boolean isGaplessSupported();

    RendererDeviceOptionsProxy getOptions();
}
