/*
 * Builds and caches DLNA protocol-info entries keyed by content type, picks a remote device's icon
 * URL, and logs a device's descriptive details. The static initializer fills the cache through
 * registerProfile and createProtocolInfo before any lookup. getProtocolInfo reads that cache and
 * creates a generic entry on a miss. For Xbox 360 requests it returns a wildcard copy instead. The
 * icon and logging helpers share only the logger.
 */
package com.evvera.upnp.utils;

import com.evvera.bubbleupnpserver.server.ServerProtocolFactory;
import com.evvera.common.utils.NetworkUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.dlna.DLNAAttribute;
import org.jupnp.support.model.dlna.DLNAFlags;
import org.jupnp.support.model.dlna.DLNAFlagsAttribute;
import org.jupnp.support.model.dlna.DLNAOperations;
import org.jupnp.support.model.dlna.DLNAOperationsAttribute;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.util.MimeType;

public class DlnaUtils {
	private static final Logger logger = Logger.getLogger(DlnaUtils.class.getName());
	
	public static final MimeType LPCM_MIME_TYPE = MimeType.valueOf("audio/L16");
	public static final MimeType WAV_MIME_TYPE = MimeType.valueOf("audio/wav");

	/**
	 * Keys are matched exactly and case-sensitively, so each spelling of a content type needs its
	 * own entry; a put for an existing key replaces the earlier entry.
	 */
	protected static Map<String, ProtocolInfo> protocolInfoCache = Collections.synchronizedMap(new HashMap<String, ProtocolInfo>());

	static {
		registerProfile(DLNAProfiles.JPEG_LRG);
		registerProfile(DLNAProfiles.PNG_LRG);	
		registerProfile(DLNAProfiles.LPCM);
		// Adds a lowercase alias for the LPCM profile beside whatever key registerProfile gave it
		// from the profile's own content format.
		createProtocolInfo("audio/l16", DLNAProfiles.LPCM);
		
		registerProfile(DLNAProfiles.THREE_GPP);
		registerProfile(DLNAProfiles.MP3);
		registerProfile(DLNAProfiles.AAC_ISO);
		registerProfile(DLNAProfiles.WMABASE);		
		
		// These two calls map extra content types onto existing profiles: the first onto AAC and
		// the second onto an MPEG-4 profile.
		createProtocolInfo("audio/aacp", DLNAProfiles.AAC_ISO);		
		createProtocolInfo("video/3gpp", DLNAProfiles.MPEG4_P2_MP4_SP_AAC);

		registerProfile(DLNAProfiles.AVI);
		registerProfile(DLNAProfiles.AVI_XMS);
		registerProfile(DLNAProfiles.DIVX);
		registerProfile(DLNAProfiles.AVC_MP4_BL_L3L_SD_AAC);
		registerProfile(DLNAProfiles.MPEG1);
		registerProfile(DLNAProfiles.WMVMED_FULL);
	}	

    /**
     * Keys the entry by the profile's own content format string.
     */
    private static void registerProfile(DLNAProfiles profile) {
    	createProtocolInfo(profile.getContentFormat(), profile);
    }
    
    /**
     * Every entry gets the same flags (streaming, background, stall, DLNA 1.5) and range-seek
     * operation, whatever the content type.
     */
    private static ProtocolInfo createProtocolInfo(String contentType, DLNAProfiles profile)
    {
        Map<DLNAAttribute.Type, DLNAAttribute<?>> supportedAttributes = new EnumMap<DLNAAttribute.Type, DLNAAttribute<?>>(DLNAAttribute.Type.class);
        supportedAttributes.put(DLNAAttribute.Type.DLNA_ORG_FLAGS, new DLNAFlagsAttribute(DLNAFlags.STREAMING_TRANSFER_MODE,
                                                                                             DLNAFlags.CONNECTION_STALL,
                                                                                             DLNAFlags.BACKGROUND_TRANSFERT_MODE,
                                                                                             DLNAFlags.DLNA_V15
                                                                                             ));
        supportedAttributes.put(DLNAAttribute.Type.DLNA_ORG_OP, new DLNAOperationsAttribute(DLNAOperations.RANGE));
        
        DLNAProtocolInfo protocolInfo;
        // A null profile produces a generic HTTP GET entry with a wildcard network;
        // getProtocolInfo relies on this for types it has not seen.
        if (profile == null) 
        	protocolInfo = new DLNAProtocolInfo(Protocol.HTTP_GET, "*", contentType, supportedAttributes);
        else
        	protocolInfo = new DLNAProtocolInfo(profile, supportedAttributes);
        
        protocolInfoCache.put(contentType, protocolInfo);
        return protocolInfo;
    }
    
	public static ProtocolInfo getProtocolInfo(String contentType) {
		ProtocolInfo protocolInfo = protocolInfoCache.get(contentType);

		// A miss both creates and caches the generic entry, so each new content type queried adds
		// one map entry and later calls hit the cache.
		if (protocolInfo == null) 
			protocolInfo = createProtocolInfo(contentType, null);

		// Xbox 360: use a wildcard for the additional info
		if (ServerProtocolFactory.isXbox360Action())
			protocolInfo = new ProtocolInfo(protocolInfo.getProtocol(), protocolInfo.getNetwork(), protocolInfo.getContentFormat(), "*");
		
		// The Xbox 360 variant is built fresh on each call and never stored, so the cached entry
		// keeps its DLNA attributes for other clients.
		return protocolInfo;
	}

	public static String getIconUrl(RemoteDevice device) {

		Icon[] icons = device.getIcons();
		
    	if (icons != null && icons.length > 0)
    	{
			try {
				// select smallest icon
				Icon selectedIcon = icons[0];
				
				// Keeps the first icon with the lowest height; on ties the earlier icon stays,
				// e.g. heights 120, 48, 48 select index 1.
				for (Icon icon: icons) {
					if (icon.getHeight() < selectedIcon.getHeight())
						selectedIcon = icon;
				}

				String uriPath = selectedIcon.getUri().toString();
				
				URL iconURL = null;
				
				// Absolute http(s) URIs are used as given; anything else is treated as a path and
				// gets a leading slash so it can be joined to the host below.
				if (uriPath.startsWith("http://") || uriPath.startsWith("https://"))
					iconURL = selectedIcon.getUri().toURL();
				else {
					if (!uriPath.startsWith("/"))
						uriPath = "/"+uriPath;
				}
				
				if (iconURL == null) {
					URL baseURL;					
					// fall back to the descriptor URL when there is no base URL
					if (device.getDetails().getBaseURL() == null)
						baseURL = device.getIdentity().getDescriptorURL();
					else
						baseURL = device.getDetails().getBaseURL();
					
					if (baseURL == null)
						return null;
					
					iconURL = new URL(baseURL.getProtocol(), baseURL.getHost(), baseURL.getPort(), uriPath);
				}
				
				// Converting to a URI rejects malformed results; both exception paths log a
				// warning and return null instead of propagating.
				return iconURL.toURI().toString();
				
			} catch (MalformedURLException e) {
				logger.warning("cannot find device icon: " + e);
				return null;
			} catch (URISyntaxException e) {
				logger.warning("cannot find device icon: " + e);
				return null;
			}
    	} 
    	// Reached only when the device reports no icons.
    	logger.info("no icon for " + device.getDetails().getFriendlyName());
		return null;	
    }	

    public static void logDeviceInfo(Device device)
    {
        DeviceDetails details = device.getDetails();

        // All fields go into one multi-line block so the log holds a single record; the leading
        // blank lines set it apart from the logger's prefix.
        StringBuilder info = new StringBuilder();
        NetworkUtils.appendIfNotEmpty(info, "\n\n\tManufacturer: %s\n", details.getManufacturerDetails().getManufacturer());
        NetworkUtils.appendIfNotEmpty(info, "\tManufacturer URL: %s\n", details.getManufacturerDetails().getManufacturerURI());
        NetworkUtils.appendIfNotEmpty(info, "\tModel name: %s\n", details.getModelDetails().getModelName());
        NetworkUtils.appendIfNotEmpty(info, "\tModel description: %s\n", details.getModelDetails().getModelDescription());
        NetworkUtils.appendIfNotEmpty(info, "\tModel number: %s\n", details.getModelDetails().getModelNumber());
        NetworkUtils.appendIfNotEmpty(info, "\tModel URL: %s\n", details.getModelDetails().getModelURI());
        NetworkUtils.appendIfNotEmpty(info, "\tPresentation URL: %s\n", details.getPresentationURI());
        NetworkUtils.appendIfNotEmpty(info, "\tSerial number: %s\n", details.getSerialNumber());
        NetworkUtils.appendIfNotEmpty(info, "\tUDN: %s\n", device.getIdentity().getUdn().getIdentifierString());

        logger.info(info.toString());
    }    
}
