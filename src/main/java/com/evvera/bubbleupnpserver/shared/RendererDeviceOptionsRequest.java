/*
 * persist runs on the server-side options object the proxy stands for, after the client's edits
 * are applied.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.google.web.bindery.requestfactory.shared.InstanceRequest;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.Service;

@Service(RendererDeviceOptions.class)
public interface RendererDeviceOptionsRequest extends RequestContext {

    InstanceRequest<RendererDeviceOptionsProxy, Void> persist();
}
