/*
 * Gives callers one set of static calls that reach the running server through
 * `Main.getInstance()`, forwarding to its options, its bridge's device discovery, its web server
 * or its XML-RPC client. It keeps no state of its own. Each call looks up the singleton again.
 * Some setters change both the stored option and the live component, so the change takes effect at
 * once. No setter here calls `save()`; `saveOptions` is the separate call that does.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.model.AppDescription;
import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.evvera.bubbleupnpserver.server.model.RendererClientDevice;
import com.evvera.bubbleupnpserver.server.model.VideoTranscodeProfile;

import java.util.List;
import java.util.logging.Logger;

import org.apache.xmlrpc.XmlRpcException;

public class All {
	/**
	 * Used only by `checkForNewVersion` to record XML-RPC failures.
	 */
	private static final Logger log = Logger.getLogger(All.class.getName());
	
	public static Options getOptions() {
		return Main.getInstance().getOptions();
	}
	
	public static List<MediaServerClientDevice> getMediaServerDevices() {
    	return Main.getInstance().getBridge().getDeviceDiscovery().getMediaServers();
    }
    
	public static List<RendererClientDevice> getRendererDevices() {
    	return Main.getInstance().getBridge().getDeviceDiscovery().getRenderers();
    }
	
	public static List<VideoTranscodeProfile> getVideoTranscodeProfiles() {
		return Main.getInstance().getOptions().getVideoTranscodeProfiles();
	}
	
    public static void saveOptions() {
    	Main.getInstance().getOptions().save();
    }
    
    /**
     * Hands the scheme to the bridge's connection test and returns its text result unchanged.
     */
    public static String doExternalConnectivityTest(String scheme) {
    	return Main.getInstance().getBridge().testConnection(scheme);
    }
    
    /**
     * Returns null in three cases: there is no XML-RPC client, the call fails, or the version is
     * not new. A failed call is logged as a warning rather than thrown, so callers never see the
     * exception.
     */
    public static AppDescription checkForNewVersion() {
    	XmlRpcAppClient xrpcClient = Main.getInstance().getBridge().getXmlRpcHandler();
        if (xrpcClient == null)
            return null;
        
        AppDescription appDesc = null;
        try {
            appDesc = xrpcClient.getAppDescription();
        } catch (XmlRpcException e) {
            log.warning(e.toString());
        }
        
        // only versions with a version code above 34 count as new
        if (appDesc == null || appDesc.getVersionCode() <= 34)
        	return null;
        
        return appDesc;
    }
    
    /**
     * Sets the credentials both in the options and on the running web server, so new logins apply
     * without a restart.
     */
    public static void setCredentials(String username, String password) {
    	Main.getInstance().getOptions().setCredentials(username, password);
    	Main.getInstance().getBridge().getWebServer().setCredentials(username, password);
    }
    
    public static void setFirstRunDone() {
    	Main.getInstance().getOptions().setFirstRun(false);
    }
    
    public static void setSuperServerMaxAudioBitrate(int kbps) {
    	Main.getInstance().getOptions().setSuperServerMaxAudioBitrate(kbps);
    }
    
    public static void setSuperServerMaxAudioBitrateLosslessOnly(boolean enable) {
    	Main.getInstance().getOptions().setSuperServerMaxAudioBitrateLosslessOnly(enable);
    }
    
    public static void setTranscodeHighResAudioToFLAC(boolean enable) {
    	Main.getInstance().getOptions().setTranscodeHighResAudioToFLAC(enable);
    }
    
    public static void setAllowWANConfigurationUI(boolean enable) {
    	Main.getInstance().getOptions().setAllowWANConfigurationUI(enable);
    }
    
    public static void setAllowWANConnections(boolean enable) {
    	Main.getInstance().getOptions().setAllowWANConnections(enable);
    }
    
    /**
     * An empty string becomes null, which clears the hostname. Any other value has its surrounding
     * whitespace trimmed, so " host " is stored as "host".
     */
    public static void setWANHostname(String hostname) {
    	if (hostname.equals(""))
    		hostname = null;
    	if (hostname != null)
    		hostname = hostname.trim();
    	Main.getInstance().getOptions().setWANHostname(hostname);
    }
    
    /**
     * As with credentials, the flag goes to both the options and the live web server.
     */
    public static void setEnableAccessLog(boolean enable) {
    	Main.getInstance().getOptions().setEnableAccessLog(enable);
    	Main.getInstance().getBridge().getWebServer().setAccessLogEnabled(enable);
    }
    
    public static void restart() {
    	Main.getInstance().restart("web restart");
    }
    
    public static void kill() {
    	Main.getInstance().kill();
    }
    
    /**
     * Logging is restarted after the option changes so that the new file setting is picked up.
     */
    public static void setEnableLogToFile(boolean enable) {
    	Main.getInstance().getOptions().setEnableLogToFile(enable);
    	Main.getInstance().restartLogging();
    }
    
    public static void setX264Preset(String preset) {
    	Main.getInstance().getOptions().setX264Preset(preset);
    }
    
    /**
     * The options store the inverse flag, so `enable=true` stores disable=false.
     */
    public static void setEnableAVTranscoding(boolean enable) {
    	Main.getInstance().getOptions().setDisableAudioVideoTranscoding(!enable);
    }
    
    /**
     * Returns false both for an unknown UDN and for a renderer that lacks gapless support.
     */
    public static boolean getRendenderSupportsGapless(String udn) {
    	RendererClientDevice rendererDevice = Main.getInstance().getBridge().getDeviceDiscovery().getRendererById(udn);
    	return rendererDevice != null && rendererDevice.isGaplessSupported();
    }    
}
