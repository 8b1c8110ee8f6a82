/*
 * persist and remove each run on the server-side profile the proxy stands for and send back a
 * profile proxy to the client.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.VideoTranscodeProfile;
import com.google.web.bindery.requestfactory.shared.InstanceRequest;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.Service;

@Service(VideoTranscodeProfile.class)
public interface VideoTranscodeProfileRequest extends RequestContext {

    InstanceRequest<VideoTranscodeProfileProxy, VideoTranscodeProfileProxy> persist();

    InstanceRequest<VideoTranscodeProfileProxy, VideoTranscodeProfileProxy> remove();
}
