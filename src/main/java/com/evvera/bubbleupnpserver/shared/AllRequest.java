/*
 * Declares the admin client's calls that are not tied to one entity. RequestFactory serves each by
 * the static method of All with the same name and parameter types. A Request is sent when the
 * client fires it, and the value comes back as the proxy type or a plain value. Calls returning
 * Void report only success or failure.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.All;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.Service;

import java.util.List;

@Service(All.class)
public interface AllRequest extends RequestContext {

    Request<OptionsProxy> getOptions();

    Request<List<MediaServerClientDeviceProxy>> getMediaServerDevices();

    Request<List<RendererClientDeviceProxy>> getRendererDevices();

    Request<List<VideoTranscodeProfileProxy>> getVideoTranscodeProfiles();

    Request<Void> saveOptions();

    Request<String> doExternalConnectivityTest(String scheme);

    Request<AppDescriptionProxy> checkForNewVersion();

    Request<Void> setCredentials(String username, String password);

    Request<Void> setFirstRunDone();

    Request<Void> setSuperServerMaxAudioBitrate(int kbps);

    Request<Void> setSuperServerMaxAudioBitrateLosslessOnly(boolean enable);

    Request<Void> setTranscodeHighResAudioToFLAC(boolean enable);

    Request<Void> setAllowWANConfigurationUI(boolean enable);

    Request<Void> setAllowWANConnections(boolean enable);

    Request<Void> setWANHostname(String hostname);

    Request<Void> setEnableAccessLog(boolean enable);

    Request<Void> restart();

    Request<Void> kill();

    Request<Void> setEnableLogToFile(boolean enable);

    Request<Void> setX264Preset(String preset);

    Request<Void> setEnableAVTranscoding(boolean enable);

    /**
     * RequestFactory matches by exact name, so this method keeps its spelling as it stands in All.
     */
    Request<Boolean> getRendenderSupportsGapless(String udn);
}
