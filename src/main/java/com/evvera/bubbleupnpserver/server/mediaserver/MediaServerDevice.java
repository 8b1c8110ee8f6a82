/*
 * Builds the local UPnP MediaServer device that clients see: a ConnectionManager service
 * advertising a fixed list of audio source protocol infos and the ContentDirectoryServiceImpl that
 * fronts the remote servers. The annotation binder reads each service's metadata, then a
 * DefaultServiceManager subclass supplies the implementation, because both implementations need
 * constructor arguments: the protocol infos and the discovery manager. Each manager also sets its
 * own lock timeout. The finished LocalDevice is exposed through getLocalDevice.
 */
package com.evvera.bubbleupnpserver.server.mediaserver;

import com.evvera.bubbleupnpserver.server.BridgeDeviceManager;
import com.evvera.bubbleupnpserver.server.AppConstants;
import com.evvera.common.utils.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.jupnp.binding.LocalServiceBinder;
import org.jupnp.model.ValidationException;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.DLNADoc;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.model.ProtocolInfos;

public class MediaServerDevice {

	private static final Logger log = Logger.getLogger(MediaServerDevice.class.getName());

	public LocalDevice getLocalDevice() {
		return localDevice;
	}

	protected final LocalDevice localDevice;
	/**
	 * Kept as a field so the content directory binding stays reachable after construction.
	 */
	protected final LocalService<ContentDirectoryServiceImpl> contentDirectoryService;

	public MediaServerDevice(final BridgeDeviceManager discovery, String friendlyName) throws ValidationException {

		// Turns each service class's UPnP annotations into service metadata; the managers set
		// below provide the instances.
		LocalServiceBinder binder = new AnnotationLocalServiceBinder();

		// custom manager so the connection manager advertises our source protocol infos
		LocalService<ConnectionManagerService> connectionManagerService = binder.read(ConnectionManagerService.class);
		connectionManagerService.setManager(new DefaultServiceManager<ConnectionManagerService>(connectionManagerService) {

			protected ConnectionManagerService createConnectionManagerService() {
				// Sources come from buildProtocolInfos; the sink list is empty.
				return new ConnectionManagerService(buildProtocolInfos(), new ProtocolInfos());
			}

			@Override
			protected int getLockTimeoutMillis() {
				// Calls into this service wait at most 5 seconds for the service lock.
				return 5000;
			}

			@Override
			protected ConnectionManagerService createServiceInstance() {
				return createConnectionManagerService();	// singleton
			}
		
		});

		contentDirectoryService = binder.read(ContentDirectoryServiceImpl.class);
		// The class argument is null because createServiceInstance is overridden and builds the
		// instance itself.
		contentDirectoryService.setManager(new DefaultServiceManager<ContentDirectoryServiceImpl>(contentDirectoryService, null) {
			protected ContentDirectoryServiceImpl createContentDirectoryService() {
				return new ContentDirectoryServiceImpl(discovery);
			}
			@Override
			protected int getLockTimeoutMillis() {
				// Browse and search wait on remote servers, so this lock timeout is 20 seconds,
				// four times the connection manager's.
				return 20000;
			}
			@Override
			protected ContentDirectoryServiceImpl createServiceInstance() {
				return createContentDirectoryService();	// singleton
			}
		
		});

		// UDN.uniqueSystemIdentifier derives the id from the salt and the host, so it stays the
		// same across restarts on one machine. The device declares DMS-1.50 and M-DMS-1.50, has no
		// icons, and carries both services.
		localDevice = new LocalDevice(
				new DeviceIdentity(UDN.uniqueSystemIdentifier(AppConstants.packageName)),
				new UDADeviceType("MediaServer", 1),	
				new DeviceDetails(
						friendlyName,
						new ManufacturerDetails(
								"Evvera", "http://forum.xda-developers.com/showthread.php?t=1118891"),
						new ModelDetails(
								"BubbleUPnP Server",
								"BubbleUPnP Server",
								"0.8.2",
								""
						),
						new DLNADoc[]{
								DLNADoc.valueOf("DMS-1.50"),
								DLNADoc.valueOf("M-DMS-1.50")
						},
						null
				),
				(Icon[]) null,
				new LocalService[]{connectionManagerService, contentDirectoryService}
		);
	}

	/**
	 * Joins the entries with commas into the one string ProtocolInfos parses.
	 */
	private ProtocolInfos buildProtocolInfos() {
		List<String> protocolInfos = new ArrayList<String>();

		protocolInfos.add("http-get:*:audio/wav:*");
		protocolInfos.add("http-get:*:audio/wave:*");
		protocolInfos.add("http-get:*:audio/x-wav:*");
		// Matches the MP3 profile given to transcoded resources in ContentDirectoryServiceImpl.
		protocolInfos.add("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3");
		protocolInfos.add("http-get:*:audio/x-mpeg:*");
		protocolInfos.add("http-get:*:audio/mp1:*");
		protocolInfos.add("http-get:*:audio/aac:*");
		protocolInfos.add("http-get:*:audio/flac:*");
		protocolInfos.add("http-get:*:audio/x-flac:*");
		protocolInfos.add("http-get:*:audio/m4a:*");
		protocolInfos.add("http-get:*:audio/m4b:*");
		protocolInfos.add("http-get:*:audio/mp4:*");
		protocolInfos.add("http-get:*:audio/x-m4a:*");
		protocolInfos.add("http-get:*:audio/vorbis:*");
		protocolInfos.add("http-get:*:audio/ogg:*");
		protocolInfos.add("http-get:*:audio/x-ogg:*");
		protocolInfos.add("http-get:*:audio/x-ms-wma:*");
		protocolInfos.add("http-get:*:application/x-ms-wma:*");
		protocolInfos.add("http-get:*:audio/wma:*");
		protocolInfos.add("http-get:*:application/wma:*");
		protocolInfos.add("http-get:*:audio/x-aiff:*");
		protocolInfos.add("http-get:*:audio/x-ape:*");
		protocolInfos.add("http-get:*:audio/x-wavpack:*");
		protocolInfos.add("http-get:*:audio/x-musepack:*");
		// LPCM is listed once per sample rate, each as stereo 16-bit (L16).
		protocolInfos.add("http-get:*:audio/L16;rate=11025;channels=2:DLNA.ORG_PN=LPCM");
		protocolInfos.add("http-get:*:audio/L16;rate=22050;channels=2:DLNA.ORG_PN=LPCM");
		protocolInfos.add("http-get:*:audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM");
		protocolInfos.add("http-get:*:audio/L16;rate=48000;channels=2:DLNA.ORG_PN=LPCM");
		protocolInfos.add("http-get:*:audio/L16;rate=88200;channels=2:DLNA.ORG_PN=LPCM");
		protocolInfos.add("http-get:*:audio/L16;rate=96000;channels=2:DLNA.ORG_PN=LPCM");
		protocolInfos.add("http-get:*:audio/L16;rate=192000;channels=2:DLNA.ORG_PN=LPCM");

		return new ProtocolInfos(Strings.join(protocolInfos, ","));
	}
}
