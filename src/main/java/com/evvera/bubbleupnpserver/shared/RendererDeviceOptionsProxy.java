/*
 * A renderer's OpenHome settings. Enable, room, name and gapless have setters and can be edited in
 * a request context. Eventing and the polling interval have none and are read-only in the client.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.ProxyFor;

@ProxyFor(RendererDeviceOptions.class)
public interface RendererDeviceOptionsProxy extends EntityProxy {

    String getId();

    boolean getOpenHomeEnable();

    void setOpenHomeEnable(boolean openHomeEnable);

    String getOpenHomeRoom();

    void setOpenHomeRoom(String openHomeRoom);

    String getOpenHomeName();

    void setOpenHomeName(String openHomeName);

    boolean getOpenHomeEnableGapless();

    void setOpenHomeEnableGapless(boolean openHomeEnableGapless);

    boolean getOpenHomeUseEventing();

    int getOpenHomeTimeTaskPollingIntervalMs();
}
