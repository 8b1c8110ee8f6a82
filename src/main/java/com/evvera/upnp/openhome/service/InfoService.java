/*
 * Publishes the current track's URI, DIDL metadata and technical details as UPnP state variables
 * for OpenHome control points. It registers with the player as a metadata listener; each change
 * recomputes every detail from the new metadata and fires one event for all changed variables. The
 * actions with empty bodies only declare outputs, which come from the state variable fields.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.core.LocalServiceManager;
import com.evvera.upnp.openhome.OpenHomePlayer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.Resource;

import java.util.logging.Logger;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;

/**
 * OpenHome Info: the current track's URI and metadata, and the details its resource gives.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Info"),
		serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Info", version = 1),
		stringConvertibleTypes = Long.class)
public class InfoService implements OpenHomePlayer.MetadataListener {
	private static final Logger logger = Logger.getLogger(InfoService.class.getName());

	/**
	 * Counters that only grow; control points compare them to notice a new track or new details.
	 */
	@UpnpStateVariable(datatype = "ui4") private long trackCount;
	@UpnpStateVariable(datatype = "ui4") private long detailsCount;
	@UpnpStateVariable(datatype = "ui4") private long metatextCount;
	/**
	 * Empty strings instead of null so the variables always have a value to send.
	 */
	@UpnpStateVariable private String uri = "";
	@UpnpStateVariable private String metadata = "";
	@UpnpStateVariable(datatype = "ui4") private long duration;
	@UpnpStateVariable(datatype = "ui4") private long bitRate;
	@UpnpStateVariable(datatype = "ui4") private long bitDepth;
	@UpnpStateVariable(datatype = "ui4") private long sampleRate;
	@UpnpStateVariable private boolean lossless;
	@UpnpStateVariable private String codecName = "";
	@UpnpStateVariable private String metatext = "";

	/**
	 * Exposed through getPropertyChangeSupport so the service manager can listen and send events
	 * for the fired names.
	 */
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	public InfoService(LocalServiceManager<InfoService> manager, OpenHomePlayer player) {
		player.addMetadataListener(this);
	}

	public PropertyChangeSupport getPropertyChangeSupport() {
		return propertyChangeSupport;
	}

	@Override
	public void onMetadataChanged(String newUri, String newMetadata) {
		// A null URI or metadata is stored as an empty string.
		uri = newUri == null ? "" : newUri;
		metadata = newMetadata == null ? "" : newMetadata;
		trackCount++;
		detailsCount++;
		// Details are reset before parsing so a parse failure or a URI with no matching resource
		// reports zeros, not the previous track's values.
		duration = bitRate = bitDepth = sampleRate = 0;
		lossless = false;
		codecName = "";
		try {
			// The resource chosen is the one of the DIDL item whose URI equals the new track URI.
			Resource res = DIDLItem.fromDIDL(metadata).getResourceFromURI(uri);
			if (res != null) {
				com.evvera.upnp.linn.service.InfoService.Details details = res.getDetails();
				// Unknown values of -1 are clamped to 0, as these variables are unsigned.
				duration = Math.max(0, res.getDuration());
				// Scaled by 1000 after clamping, so a bitrate of 320 gives 320000 and an unknown
				// -1 gives 0.
				bitRate = Math.max(0, details.bitrate) * 1000;
				bitDepth = Math.max(0, details.bitdepth);
				sampleRate = Math.max(0, details.samplerate);
				lossless = details.lossless;
				codecName = details.codec == null ? "" : details.codec;
			}
		} catch (Exception e) {
			// Any failure here still lets the event below go out with the reset details.
			logger.warning("no details for track metadata: " + e);
		}
		// The comma-separated name names every variable that changed, so one event carries them
		// all; a null old value keeps the change from being skipped as equal.
		propertyChangeSupport.firePropertyChange("TrackCount,DetailsCount,Uri,Metadata,Duration,BitRate,BitDepth,SampleRate,Lossless,CodecName", null, uri);
	}

	/**
	 * Empty body: TrackCount, DetailsCount and MetatextCount are read from their fields.
	 */
	@UpnpAction(out = {
			@UpnpOutputArgument(name = "TrackCount", stateVariable = "TrackCount"),
			@UpnpOutputArgument(name = "DetailsCount", stateVariable = "DetailsCount"),
			@UpnpOutputArgument(name = "MetatextCount", stateVariable = "MetatextCount") })
	public void counters() {
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Uri", stateVariable = "Uri"),
			@UpnpOutputArgument(name = "Metadata", stateVariable = "Metadata") })
	public void track() {
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Duration", stateVariable = "Duration"),
			@UpnpOutputArgument(name = "BitRate", stateVariable = "BitRate"),
			@UpnpOutputArgument(name = "BitDepth", stateVariable = "BitDepth"),
			@UpnpOutputArgument(name = "SampleRate", stateVariable = "SampleRate"),
			@UpnpOutputArgument(name = "Lossless", stateVariable = "Lossless"),
			@UpnpOutputArgument(name = "CodecName", stateVariable = "CodecName") })
	public void details() {
	}

	/**
	 * Metatext is never set here, so this returns the initial empty string.
	 */
	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Metatext"))
	public String metatext() {
		return metatext;
	}
}
