/*
 * Exposes every exported remote media server as one UPnP ContentDirectory tree. Browsing the root
 * "0" lists each exported server as a container with id "<udn>/0", and creates and caches a
 * MediaServer proxy per UDN in _mediaServers. Browsing "<udn>/<remote id>" splits off the prefix,
 * forwards the request to the cached proxy, and rewrites the returned objects so their ids carry
 * the prefix and music resources get transcoding URLs. Search pulls the first quoted "contains"
 * term from the criteria, builds criteria for each cached server, and merges the results. A server
 * must first be listed by a root browse before it can be browsed or searched, since only
 * browseRoot fills the cache.
 */
package com.evvera.bubbleupnpserver.server.mediaserver;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.BridgeDeviceManager;
import com.evvera.bubbleupnpserver.server.ServerProtocolFactory;
import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.evvera.common.utils.AudioFormats;
import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.ProtocolInfo2;
import com.evvera.upnp.utils.didl.ProtocolInfoException;
import com.evvera.upnp.utils.didl.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.model.meta.Device;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;

public class ContentDirectoryServiceImpl extends AbstractContentDirectoryService {

	private static final Logger log = Logger.getLogger(ContentDirectoryServiceImpl.class.getName());
	public static final DIDLObject.Class CONTAINER_CLASS = new DIDLObject.Class("object.container");

	BridgeDeviceManager _discovery;
	
	public ContentDirectoryServiceImpl(BridgeDeviceManager discovery) {
        // Passes allSearchCaps to the base class as the advertised search capabilities, with an
        // empty sort capability list; the static list is initialised before any instance is built.
        super(allSearchCaps, new ArrayList<String>());
		_discovery = discovery;
	}

	/**
	 * Keyed by the device UDN string, the same prefix used in every object id this service hands
	 * out; a concurrent map because browse and search requests may read and update it at once.
	 */
	private Map<String, MediaServer> _mediaServers = new ConcurrentHashMap<String, MediaServer>();
	
	private BrowseResult browseRoot() throws Exception {

		DIDLContent didl = new DIDLContent();

		for (MediaServerClientDevice mediaServer : _discovery.getMediaServers()) {

			if (!mediaServer.getOptions().getIsExported())
				continue;

			Device device = mediaServer.getRemoteDevice();
			String udn = device.getIdentity().getUdn().getIdentifierString();
			
            // Errors are caught per server, so one failing device is logged and left out while the
            // others are still listed.
            try {

                MediaServer foundMediaServer = _mediaServers.get(udn);

                // A proxy is created once per UDN and reused; the container is added whether the
                // proxy is new or cached.
                if (foundMediaServer == null) {
					MediaServer ms = new MediaServer(_discovery.getUpnpService().getControlPoint(), device);
					_mediaServers.put(udn, ms);				
                }

				// Id "<udn>/0" with parent "0": for a UDN "abc", browse later splits "abc/0" back
				// into server "abc" and remote root "0".
				Container container = new Container(udn + "/" + "0", "0", device.getDetails().getFriendlyName(), null, CONTAINER_CLASS, null);
				didl.addContainer(container);
            } catch (Exception e) {
                log.warning("cannot add Media Server to root container: " + e);
            }
		}

		// Count and total are both the number of containers, and StartingIndex and RequestedCount
		// are not applied to the root listing.
		return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), didl.getCount());
	}

    /**
     * Returns the kbps to transcode to, or 0 to keep the original stream. DIDL bitrates are bytes
     * per second, so 40000 becomes 8*40000/1000 = 320 kbps. A missing bitrate or an unparsable
     * protocolInfo always means transcode. For MP3, a reported 320000 gives 2560 kbps, which is
     * over 320 and is divided by 8 back to 320.
     */
    private int getTranscodeBitrate(Resource resource, int superServerMaxAudioBitrate, boolean superServerMaxAudioBitrateLosslessOnly) {
        Long bitrate = resource.getBitrate();

        // if there's no bitrate in the original resource, transcode
        if (bitrate == null) {
            return superServerMaxAudioBitrate;
        }

        Long bitrateKbps = (8 * bitrate / 1000);
        String protocolInfoStr = resource.getProtocolInfo();
        ProtocolInfo2 protocolInfo2;

        try {
            protocolInfo2 = new ProtocolInfo2(protocolInfoStr);
        } catch (ProtocolInfoException e) {
            return superServerMaxAudioBitrate;
        }

        // if transcoding allowed only if lossless, check mime type
        if (superServerMaxAudioBitrateLosslessOnly &&
            !AudioFormats.isLosslessMime(protocolInfo2.getMimeType()))
            return 0;

        // special case MP3, where stream bitrate is actually 1/8 reported bitrate
        if (AudioFormats.getFormat(protocolInfo2.getMimeType()).equals("MP3") &&
            bitrateKbps > 320)
            bitrateKbps /= 8;

        // if resource bitrate > super server full bitrate, transcode
        if (bitrateKbps > superServerMaxAudioBitrate)
            return superServerMaxAudioBitrate;

        return 0;
    }

    /**
     * Besides answering, drops the cached proxy when discovery no longer knows the server, so a
     * later root browse creates a fresh one if the server returns.
     */
    private boolean isMediaServerPresent(String id) {
        if (_discovery.getMediaServerById(id) == null) {

            MediaServer missingServer = _mediaServers.remove(id);
            if (missingServer != null)
                log.info("removed disappeared Media Server: " + missingServer.getName());

            return false;
        }

        return true;
    }

    /**
     * Mutates the objects in place. With server id "abc", an object with id "12" and parent "5"
     * becomes "abc/12" with parent "abc/5", which browse can route back to the same server.
     */
    private void modifyDIDLObjects(List<com.evvera.upnp.utils.didl.DIDLObject> objects, String id)  {
        String idPrefix = id + "/";

        int transcodeBitrate;
        // Options are read once per call so every object in the batch uses the same limits.
        int superServerMaxAudioBitrate = Main.getInstance().getOptions().getSuperServerMaxAudioBitrate();
        boolean superServerMaxAudioBitrateLosslessOnly = Main.getInstance().getOptions().getSuperServerMaxAudioBitrateLosslessOnly();

        // rewrite ids (adding id prefix) and transcode urls if necessary
        for (com.evvera.upnp.utils.didl.DIDLObject didlObject : objects) {
            didlObject.setParentId(idPrefix + didlObject.getParentId());
            didlObject.setId(idPrefix + didlObject.getId());

            // Only music items (ITEM_MUSIC) are cast to DIDLItem and have their resources
            // rewritten.
            if (didlObject.getUpnpClassId() == DIDLItem.ITEM_MUSIC &&
                Main.getInstance().getOptions().isAudioTranscodingAvailable() &&
                superServerMaxAudioBitrate > 0) {

                // The cast relies on music items being built as DIDLItem; the class id is checked
                // first.
                DIDLItem didlItem = (DIDLItem)didlObject;
                List<Resource> resources = didlItem.getResources();

                if (null == resources)
                    continue;

                for (Resource resource : resources) {

                    transcodeBitrate = getTranscodeBitrate(resource, superServerMaxAudioBitrate, superServerMaxAudioBitrateLosslessOnly);
                    if (transcodeBitrate > 0) {
                        // Appends "&bitrate=N" when the URI already has a query and "?bitrate=N"
                        // otherwise; with 320 the suffix is "?bitrate=320".
                        resource.setURI(String.format("%s%sbitrate=%d", resource.getURI(), resource.getURI().contains("?") ? "&" : "?", transcodeBitrate));
                        resource.setProtocolInfo("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_CI=1");

                        // also update other fields to match the transcoded stream

                        resource.setBitrate((long)transcodeBitrate*1000/8);
                        // Fixed 16-bit, stereo, 44100 Hz values describe the transcoded stream,
                        // not the source.
                        resource.setBitsPerSample(16L);
                        resource.setNrAudioChannels(2L);
                        resource.setSampleFrequency(44100l);
                    }
                }
            }
        }

    }

	@Override
	public BrowseResult browse(String objectID, BrowseFlag browseFlag,
			String filter, long firstResult, long maxResults,
			SortCriterion[] orderby) throws ContentDirectoryException {

		log.info(String.format("browse: ObjectID: %s, BrowseFlag: %s, StartingIndex: %d, RequestedCount: %d, Filter: %s", objectID, browseFlag, firstResult, maxResults, filter));
		
		try {
			long before = System.currentTimeMillis();

			BrowseResult browseResult;

			// Any metadata request gets an empty result with zero counts, whatever the object id.
			if (browseFlag.equals(BrowseFlag.METADATA)) 
				browseResult = new BrowseResult("", 0, 0);
			else if (objectID.equals("0"))
				browseResult = browseRoot();
			else {

                // Every id other than "0" must carry a "<server>/" prefix; the first '/' is used,
                // so a remote id that itself contains slashes stays whole.
                int index = objectID.indexOf('/');
                if (index == -1)
                    throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, "Invalid object id: " + objectID);

                String id = objectID.substring(0, index);
				// The proxy must be cached (from a root browse) and the server must still be known
				// to discovery; the second check also prunes the cache.
				MediaServer ms = _mediaServers.get(id);
				if (ms == null)
					throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, "Media Server disappeared");
						
                if (!isMediaServerPresent(id))
                    throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, "Media Server disappeared");

				String innerCdsObjectId = objectID.substring(index+1);					
				// Forwards the caller's user agent and remote address along with the requested
				// paging, so the remote server does the paging.
				MediaServer.BrowseResult remoteBrowseResult = ms.browse(ServerProtocolFactory.getUserAgent(), ServerProtocolFactory.getRemoteAddr(), innerCdsObjectId, true, "*", firstResult, maxResults, "", 60000);

                DIDLLite didl = remoteBrowseResult.didl;

                modifyDIDLObjects(didl.getObjects(), id);
				// Returned and total counts come from the remote server unchanged.
				browseResult = new BrowseResult(didl.serialize(null), remoteBrowseResult.numberReturned, remoteBrowseResult.totalMatches);
			}

			long elapsedMs = System.currentTimeMillis() - before;
			log.info(String.format("browsed %d/%d items in %dms", browseResult.getCountLong(), browseResult.getTotalMatchesLong(), elapsedMs));

			return browseResult;
			
		} catch (Throwable t) {
			log.warning("Browse error: " + t);
			if (t instanceof ContentDirectoryException)
				throw (ContentDirectoryException)t;

			throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, t.getMessage() == null ? "" : t.getMessage());
		}
	}

    /**
     * Serves both as the capabilities this service advertises and as the set of fields a generated
     * search may query.
     */
    private static List<String> allSearchCaps = Arrays.asList(
            "dc:title",
            "upnp:genre",
            "upnp:album",
            "upnp:artist",
            "dc:creator",
            "dc:publisher",
            "dc:language",
            "upnp:producer",
            "upnp:actor",
            "upnp:director",
            "dc:description",
            "microsoft:artistAlbumArtist",
            "microsoft:artistPerformer",
            "microsoft:artistConductor",
            "microsoft:authorComposer",
            "microsoft:authorOriginalLyricist",
            "microsoft:authorWriter",
            "upnp:userAnnotation",
            "upnp:longDescription"
            );



    /**
     * Returns null when the server cannot be searched. A server reporting "*" is queried on every
     * field in allSearchCaps. Otherwise the server must support upnp:class, since the criteria
     * filter on it, and only fields found in both lists are used, in the server's order.
     */
    private String makeSearchCriteria(MediaServer ms, String searchString) {
        // foobar2000 gets the search string as is
        if (ms.isFoobar2000())
            return searchString;

        ms.loadSearchCapabilities();

        if (!ms.hasSearchCapabilities())
            return null;

        List<String> requestedCaps = new ArrayList<String>();
        List<String> availableCaps = ms.getSearchCapabilities();

        if (availableCaps.get(0).equals("*")) {
            requestedCaps.addAll(allSearchCaps);
        } else {

            if (!availableCaps.contains("upnp:class"))
                return null;

            for (String availableCap : availableCaps) {
                if (allSearchCaps.contains(availableCap))
                    requestedCaps.add(availableCap);
            }
        }

        List<String> searchFields = new ArrayList<String>();
        for (String field : requestedCaps) {
            searchFields.add(String.format("%s contains \"%s\"", field, searchString));
        }

        // With fields dc:title and upnp:artist and term love, this yields: upnp:class derivedfrom
        // "object.item.audioItem" and (dc:title contains "love" or upnp:artist contains "love").
        return String.format("upnp:class derivedfrom \"object.item.audioItem\" and (%s)", StringUtils.join(searchFields, " or "));
    }

    @Override
    public BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {

        log.info("Search: " + searchCriteria);

        try {
            long before = System.currentTimeMillis();

            DIDLLite metadata = new DIDLLite();

            // The reluctant group takes the first quoted term: for dc:title contains "abc" or
            // upnp:artist contains "xyz" only "abc" is used, and then applied to every field.
            Pattern pattern = Pattern.compile("contains \"(.*?)\"", 0);
            Matcher matcher = pattern.matcher(searchCriteria);
            if (!matcher.find() || matcher.groupCount() != 1)
                throw new Exception("cannot find search string");


            String searchString = matcher.group(1);

            // Only servers already cached by a root browse are searched.
            for (Map.Entry<String, MediaServer> entry : _mediaServers.entrySet()) {

                String mediaServerId = entry.getKey();
                if (!isMediaServerPresent(mediaServerId))
                    continue;

                // A container id "<server id>/<remote id>" limits the search to that server's
                // container, as browse splits it; other ids go to every server unchanged.
                String msContainerId = containerId;
                if (containerId.indexOf('/') != -1) {
                    if (!containerId.startsWith(mediaServerId + "/"))
                        continue;
                    msContainerId = containerId.substring(mediaServerId.length() + 1);
                }

                MediaServer ms = entry.getValue();
                String searchCriteriaMs = makeSearchCriteria(ms, searchString);

                // criteria could not be built because media server lacks capabilities
                if (searchCriteriaMs == null) {
                    log.info(String.format("%s: do not support search, skipping...", ms.getName()));
                    continue;
                }

                log.info(String.format("%s: searching: %s", ms.getName(), searchCriteriaMs));

                try {
                    // Each server is asked for results from index 0, up to 1000 of them; the
                    // caller's firstResult and maxResults are not applied.
                    MediaServer.BrowseResult browseResult = ms.search(ServerProtocolFactory.getUserAgent(), ServerProtocolFactory.getRemoteAddr(), msContainerId, searchCriteriaMs, "*", 0, 1000, "", 10000);

                    List<com.evvera.upnp.utils.didl.DIDLObject> objects = browseResult.didl.getObjects();
                    modifyDIDLObjects(objects, mediaServerId);
                    metadata.addAll(objects);
                    log.info(String.format("%s: returned %s search results", ms.getName(), objects.size()));
                } catch (Exception e) {
                    log.warning(String.format("%s: searching failed: %s", ms.getName(), e.toString()));
                    continue;
                }
            }

            // Count and total both equal the merged result size.
            BrowseResult browseResult = new BrowseResult(metadata.serialize(null), metadata.getCount(), metadata.getCount());

            long elapsedMs = System.currentTimeMillis() - before;
            log.info(String.format("Search: found %d items in %dms", browseResult.getCountLong(), elapsedMs));

            return browseResult;

        } catch (Throwable t) {
            log.warning("Search error: " + t);
            if (t instanceof ContentDirectoryException)
                throw (ContentDirectoryException)t;

            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, t.getMessage() == null ? "" : t.getMessage());
        }
    }
}
