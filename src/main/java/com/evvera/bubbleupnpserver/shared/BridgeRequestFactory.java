package com.evvera.bubbleupnpserver.shared;

import com.google.web.bindery.requestfactory.shared.RequestFactory;

/**
 * The admin client's entry to the server, served at /gwtRequest.
 */
public interface BridgeRequestFactory extends RequestFactory {

    AllRequest all();

    VideoTranscodeProfileRequest videoTranscodeProfileRequest();

    MediaServerDeviceOptionsRequest mediaServerDeviceOptionsRequest();

    RendererDeviceOptionsRequest rendererDeviceOptionsRequest();
}
