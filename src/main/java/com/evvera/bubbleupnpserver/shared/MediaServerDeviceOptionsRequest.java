/*
 * persist runs on the server-side options object the proxy stands for, after the client's edits
 * are applied, and returns nothing.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.MediaServerDeviceOptions;
import com.google.web.bindery.requestfactory.shared.InstanceRequest;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.Service;

@Service(MediaServerDeviceOptions.class)
public interface MediaServerDeviceOptionsRequest extends RequestContext {

    InstanceRequest<MediaServerDeviceOptionsProxy, Void> persist();
}
