/*
 * Wraps a remote UPnP media server for browsing and searching its ContentDirectory. The
 * constructor checks the device and picks its services, then starts a background thread that fills
 * the supported MIME types from ConnectionManager. browse and search run actions through
 * ReflectiveResultCallback and parse the returned DIDL-Lite XML into DIDLLite objects owned by
 * this server. Search capabilities are fetched lazily, once, by loadSearchCapabilities.
 */
package com.evvera.upnp.mediaserver;

import com.evvera.upnp.core.BadXmlException;
import com.evvera.upnp.utils.action.FirstOutputCallback;
import com.evvera.upnp.utils.action.ReflectiveResultCallback;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.ProtocolInfo2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.fourthline.cling.model.types.Constants;
import org.jupnp.model.types.UDAServiceType;

/**
 * Wraps a remote media server. ContentDirectory is required, ConnectionManager is optional, and
 * the EvveRa control service may be null.
 */
public class MediaServer {
	private static final Logger logger = Logger.getLogger(MediaServer.class.getName());

	private ControlPoint controlPoint;
	private Device device;
	/**
	 * Replaced and filled by loadMimeTypes on a separate thread, so readers may see an empty or
	 * partly filled list shortly after construction.
	 */
	private List<String> mimeTypes = new ArrayList<String>();
	private Service connectionManagerService, contentDirectoryService, evveRaControlService;
	/**
	 * "0" is the ContentDirectory root object ID.
	 */
	private DIDLContainer rootContainer = new DIDLContainer("0");
	/**
	 * null means not loaded yet; an empty list means loading ran but returned nothing or failed.
	 */
	private List<String> searchCapabilities = null;

	public Device getDevice() {
		return device;
	}

    public MediaServer(ControlPoint controlPoint, Device device) throws Exception {
        super();

		// Sonos ZonePlayer root devices are rejected even though they may offer a
		// ContentDirectory.
		if (device.getType().implementsVersion(Constants.DEVICE_TYPE_ZONEPLAYER))
			throw new Exception("excluding Sonos ZonePlayer root device");
        
        String friendlyName = device.getDetails().getFriendlyName();
		
        contentDirectoryService = device.findService(new UDAServiceType("ContentDirectory"));
		if (contentDirectoryService== null)  {
		    throw new Exception(friendlyName + ": cannot find service ContentDirectory");
		}

		connectionManagerService = device.findService(new UDAServiceType("ConnectionManager"));
		if (connectionManagerService == null)  {
		    logger.warning(friendlyName + ": cannot find service ConnectionManager");
		}

		evveRaControlService = device.findService(Constants.SERVICE_TYPE_EVVERA_CONTROL);
		this.controlPoint = controlPoint;
		this.device = device;

		// Fetching protocol info is a network call, so it runs off the constructor's thread and
		// construction does not wait for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadMimeTypes();
			}
		}).start();

		logger.info(friendlyName + ": constructed sucessfully");
	}

	/**
	 * Loads at most once: after a failure the list is set to empty and not null, so later calls do
	 * not retry.
	 */
	public void loadSearchCapabilities() {
		if (searchCapabilities != null)
			return;

		String friendlyName = device.getDetails().getFriendlyName();
		String searchCapsStr = null;

    	try {
			logger.info(friendlyName + ": getting search capabilities");
			searchCapsStr = fetchSearchCapabilities();
			logger.info(friendlyName + ": search capabilities: " + searchCapsStr);
    	} catch (Exception e) {
    		logger.warning(friendlyName + ": error getting search capabilities: " + e.toString());
    	}

    	if (searchCapsStr == null)
			searchCapabilities = new ArrayList<String>();
		else {
			// A reply of "dc:title,upnp:artist" becomes a fixed-size list of two entries, and
			// nothing is trimmed.
			searchCapabilities = Arrays.asList(searchCapsStr.split(","));
		}
	}

	public boolean hasSearchCapabilities()
	{
		// Returns false both before loadSearchCapabilities has run and after it found nothing.
		return searchCapabilities != null && !searchCapabilities.isEmpty();
	}

	public List<String> getSearchCapabilities() {
		return searchCapabilities;
	}

    @Override
	public String toString() {
		return device.getDetails().getFriendlyName();
	}

    public static class CurrentConnectionInfo {
    	public final static String[] fieldNames = {"rcsID", "avTransportID", "protocolInfo", "peerConnectionManager", "peerConnectionID", "direction", "status"};

        public int rcsID;
        public int avTransportID;
        public String protocolInfo;
        public String peerConnectionManager;
        public int peerConnectionID;
        public String direction;
        public String status;
    }

    public static class ProtocolInfo {
    	public final static String[] fieldNames = {"source", "sink"};

        public String source = "";
        public String sink = "";
    }

    public ProtocolInfo getProtocolInfo() throws ActionException {
		// Returns null rather than throwing when the server lacks ConnectionManager; loadMimeTypes
		// checks for this.
		if (connectionManagerService == null)
			return null;
        return new ReflectiveResultCallback<ProtocolInfo>(controlPoint, connectionManagerService, "GetProtocolInfo", ProtocolInfo.class).executeAndGet();
	}

    public static class BrowseResult { 
    	public final static String[] fieldNames = {"didlXML", "numberReturned", "totalMatches", "updateID"};

        public String didlXML;
        public long numberReturned;
        public long totalMatches;
        public long updateID;
        /**
         * Not listed in fieldNames; browse and search set it after parsing didlXML.
         */
        public DIDLLite didl;
        public long startingIndex;
    }

    /**
     * The client this request is made for: its user agent goes to the server, and its address
     * rides along as X-Forwarded-For, where the stream URL interceptor reads it.
     */
    private static void setClient(ReflectiveResultCallback<BrowseResult> callback, String userAgent, String remoteAddr) {
		// A null argument leaves that part of the invocation's client info unchanged.
		if (userAgent != null)
			callback.getActionInvocation().getClientInfo().setRequestUserAgent(userAgent);
		if (remoteAddr != null)
			callback.getActionInvocation().getClientInfo().getRequestHeaders().add("X-Forwarded-For", remoteAddr);
    }

    public boolean isFoobar2000() {
    	String modelDescription = device.getDetails().getModelDetails().getModelDescription();
    	
    	// Detects foobar2000 servers only by the text "foobar2000" inside the model description.
    	if (modelDescription != null && modelDescription.contains("foobar2000"))
    		return true;

    	return false;
    }

    /**
     * directChildren chooses between listing the children of objectId and fetching the metadata of
     * objectId itself. result.didl is never null on return: a reply with zero items or empty XML
     * gets an empty DIDLLite, and unparsable XML is rethrown as BadXmlException carrying the raw
     * XML.
     */
    public BrowseResult browse(String userAgent, String remoteAddr, String objectId, boolean directChildren, String filter, long startingIndex, long requestedCount, String sortCriteria, int timeout) throws BadXmlException, ActionException {
		ReflectiveResultCallback<BrowseResult> action = new ReflectiveResultCallback<BrowseResult>(controlPoint, contentDirectoryService, "Browse", BrowseResult.class);

        action.setInput("ObjectID", objectId);
        action.setInput("BrowseFlag", directChildren ? "BrowseDirectChildren" : "BrowseMetadata");
        action.setInput("Filter", filter);
        action.setInput("StartingIndex", String.valueOf(startingIndex));
        action.setInput("RequestedCount", String.valueOf(requestedCount));
        action.setInput("SortCriteria", sortCriteria);

		action.setTimeout(timeout);
		setClient(action, userAgent, remoteAddr);

		BrowseResult result = action.executeAndGet();

		if (result.numberReturned > 0 && result.didlXML.length() > 0) {
	        try {
	        	result.didl = DIDLLite.create(result.didlXML);
	        	result.didl.setOwner(this);
	        }catch (Exception e) {
	        	throw new BadXmlException(device, e, "Browse action", result.didlXML);
	        }
		}
		else
			result.didl = new DIDLLite();

		// A count mismatch is only logged, and the parsed items are returned as they are.
		if (result.numberReturned != result.didl.getCount())
			logger.warning(String.format("NumberReturned != DIDL item count (%d != %d)", result.numberReturned, result.didl.getCount()));

        return result;
	}

	/**
	 * Same flow as browse, but runs Search over containerId with searchCriteria and does no count
	 * check.
	 */
	public BrowseResult search(String userAgent, String remoteAddr, String containerId, String searchCriteria, String filter, long startingIndex, long requestedCount, String sortCriteria, int timeout) throws BadXmlException, ActionException {
		ReflectiveResultCallback<BrowseResult> action = new ReflectiveResultCallback<BrowseResult>(controlPoint, contentDirectoryService, "Search", BrowseResult.class);

        action.setInput("ContainerID", containerId);
        action.setInput("SearchCriteria", searchCriteria);
        action.setInput("Filter", filter);
        action.setInput("StartingIndex", String.valueOf(startingIndex));
        action.setInput("RequestedCount", String.valueOf(requestedCount));
        action.setInput("SortCriteria", sortCriteria);

		action.setTimeout(timeout);
		setClient(action, userAgent, remoteAddr);

		BrowseResult result = action.executeAndGet();
		
		if (result.numberReturned > 0 && result.didlXML.length() > 0) {
	        try {
	        	result.didl = DIDLLite.create(result.didlXML);
	        	result.didl.setOwner(this);
	        }catch (Exception e) {
	        	throw new BadXmlException(device, e, "Search Action", result.didlXML);
	        }
		}
		else
			result.didl = new DIDLLite();

        return result;
	}

 	public String fetchSearchCapabilities() throws ActionException {
 		FirstOutputCallback<String> action = new FirstOutputCallback<String>(controlPoint, contentDirectoryService, "GetSearchCapabilities");
 		// Uses a fixed 5-second timeout rather than a timeout chosen by the caller.
 		action.setTimeout(5000);
 		return action.executeAndGet();
    }

 	public void loadMimeTypes() {
		// The old list is dropped first, so a failed fetch leaves mimeTypes empty.
		mimeTypes = new ArrayList<String>();
		String friendlyName = device.getDetails().getFriendlyName();
		
		String source;
		
		try {
			ProtocolInfo protocolInfo = getProtocolInfo();
			
			if (protocolInfo == null) {
				logger.warning(friendlyName + ": cannot get ProtocolInfo: no ConnectionManager service");
				return;
			}

			source = protocolInfo.source;

			if (source == null) {
				logger.warning(friendlyName + ": cannot get ProtocolInfo: null source value");
				return;
			}

		} catch (ActionException e) { 
			logger.warning(friendlyName + ": cannot get ProtocolInfo: " + e);
			return;
		}

		// A source of "http-get:*:audio/flac:*,http-get:*:audio/mpeg:*" splits into two entries,
		// each parsed by its own ProtocolInfo2.
		String[] info = source.split(",");

		for (String one: info) {
			try {
				ProtocolInfo2 protocolInfo = new ProtocolInfo2(one);
				mimeTypes.add(protocolInfo.getMimeType());
			} catch (Exception e) {
				logger.warning(friendlyName + ": cannot get ProtocolInfo: " + e);
			}
		}
		
		logger.info(device.getDetails().getFriendlyName() + " supported mime-types: " + mimeTypes);
    }

 	public String getName() {
 		return device.getDetails().getFriendlyName();
 	}
}
