/*
 * A value copy of the server's Options. Only five properties have setters here: WAN hostname,
 * disabling audio/video transcoding, the x264 preset, high-res audio to FLAC and logging to file.
 * Every other property is read-only in the client.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.Options;
import com.google.web.bindery.requestfactory.shared.ProxyFor;
import com.google.web.bindery.requestfactory.shared.ValueProxy;

/**
 * Read by the admin client; the setters only serve its form: the server never writes them (they are
 * calculated), the All calls do.
 */
@ProxyFor(Options.class)
public interface OptionsProxy extends ValueProxy {

    String getVersion();

    boolean getIsBeta();

    boolean getFirstRun();

    String getLogin();

    String getPassword();

    int getHttpPort();

    int getHttpsPort();

    String getWebContextPath();

    String getLANIPAddress();

    String getLANGatewayIPAddress();

    String getNetmask();

    String getWANHostname();

    void setWANHostname(String value);

    String getWANIPAddress();

    boolean getAllowWANConnections();

    boolean getAllowWANConfigurationUI();

    boolean getHasExpired();

    String getExpirationDate();

    /**
     * Boolean getters named with is are read as properties just like those named with get.
     */
    boolean isTampered();

    int getFFMPEGCapabilities();

    boolean isAudioTranscodingAvailable();

    boolean isOggTranscodingAvailable();

    boolean isMatroskaTranscodingAvailable();

    boolean isVideoTranscodingAvailable();

    boolean getDisableAudioVideoTranscoding();

    void setDisableAudioVideoTranscoding(boolean value);

    boolean getDisableImageTranscoding();

    boolean isWebFileCacheDirExisting();

    String getX264Preset();

    void setX264Preset(String value);

    boolean getTranscodeHighResAudioToFLAC();

    void setTranscodeHighResAudioToFLAC(boolean value);

    int getSuperServerMaxAudioBitrate();

    boolean getSuperServerMaxAudioBitrateLosslessOnly();

    boolean getEnableAccessLog();

    boolean getEnableLogToFile();

    void setEnableLogToFile(boolean value);

    boolean getUseNumericIpInStreamURL();
}
