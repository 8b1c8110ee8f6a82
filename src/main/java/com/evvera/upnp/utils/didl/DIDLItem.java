/*
 * Models one DIDL-Lite item: its resources, album, subtitle and description data. handleTag fills
 * it in tag by tag, commit then normalizes it, and serialize writes it back as XML. commit infers
 * a generic item's class from resource MIME types and turns a stray image resource into album art.
 * For image items it keeps only image resources; for video items it picks a subtitle; for every
 * item it derives the album key. Cloning round-trips the item through a DIDL-Lite string, so
 * fields that serialize does not write are copied by hand. replaceIpAddress rewrites the stored
 * URIs to the host of the owning device found in a jUPnP registry.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.AudioFormats;
import com.evvera.common.utils.ImageMimeTypes;
import com.evvera.common.utils.Strings;
import com.evvera.common.utils.VideoMimeTypes;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DIDLItem extends DIDLObject
{
	private static final Logger log = Logger.getLogger(DIDLItem.class.getName());

	final public static String UNKNOWN_ALBUM = "Unknown Album";
	/**
	 * Shared placeholder item; the static block below gives it empty artist, title and album so
	 * readers get empty strings rather than null.
	 */
	public static DIDLItem NullItem = new DIDLItem();

	/**
	 * Stays empty until commit or setAlbumKey; commit sets it to an MD5 hex digest of the title,
	 * the album, or album plus album artist, and setParent may overwrite it.
	 */
	protected String _albumKey = "";

	public String getAlbumKey() {
		return _albumKey;
	}

	/**
	 * -1 means no track number: handleTag maps negative values to -1 and serialize omits the
	 * element when it is -1.
	 */
	protected int _originalTrackNumber = -1;
	/**
	 * Declared as ArrayList so commit can call trimToSize; the resource at index 0 is the one read
	 * by getFirstURI, getDuration and setDuration.
	 */
	protected ArrayList<Resource> _resources = new ArrayList<Resource>();

	protected String _album;
	/**
	 * Comes from a CaptionInfoEx tag or, for video items, from commitSubtitleURI, and is written
	 * by serialize as caption elements plus a subtitle resource when needed.
	 */
	protected String _subtitleURI;
	public String getSubtitleURI() {
		return _subtitleURI;
	}

	public void setSubtitleURI(String subtitleURI) {
		_subtitleURI = subtitleURI;
	}


	/**
	 * Kept only for video items; commit nulls this and the long description for every other class.
	 */
	protected String _description;
	public String getDescription() {
		return _description;
	}

	protected String _longDescription;

	public String getLongDescription() {
		return _longDescription;
	}

	static {
		NullItem._artist = "";
		NullItem._title = "";
		NullItem._album = "";
	}

	public String getAlbum() {
		return _album;
	}

	public void setAlbum(String album) {
		_album = album;
	}

	public int getOriginalTrackNumber() {
		return _originalTrackNumber;
	}

	/**
	 * Returns the live list, so callers that modify it change this item.
	 */
	public List<Resource> getResources() {
		return _resources;
	}

	public void setResources(ArrayList<Resource> resources) {
		_resources = resources;
	}


	public long getTrackId() {
		return _trackId;
	}

	public void setTrackId(long _trackId) {
		this._trackId = _trackId;
	}

	/**
	 * Not serialized to DIDL, which is why cloneItem copies it by hand.
	 */
	protected long _trackId = -1;

	protected String _ownerUdn;


	/**
	 * Returns an empty string, not null, when the item has no resources.
	 */
	public String getFirstURI()
	{
		if(_resources.isEmpty())
			return "";

		return _resources.get(0).getURI();
	}

	public long getDuration()
	{
		if(_resources.isEmpty())
			return 0;

		return _resources.get(0).getDuration();
	}

	/**
	 * Silently does nothing when there are no resources.
	 */
	public void setDuration(long duration)
	{
		if(_resources.isEmpty())
			return;

		_resources.get(0).setDuration(duration);
	}

	public String getDurationString()
	{
		long duration = getDuration();
		// A zero duration, including the no-resource case, is shown as an empty string.
		if(duration == 0)
			return "";
		return Strings.formatDuration(duration);
	}

	@Override
	public String toString()
	{
		return _title;
	}

	public DIDLItem() {
	}



	public static DIDLItem createEmptyItem()
	{
		DIDLItem item = new DIDLItem();

		// Runs commit so the empty item gets the same defaults as a parsed one, such as the
		// Unknown Album name and an album key.
		item.commit(new ParseState());
		return item;
	}


	public String toDIDL(DIDLLite.DIDLSerializeContext ctx) throws IOException, XmlPullParserException
	{
		DIDLLite didlLite = new DIDLLite();

		didlLite.addObject(this);

		return didlLite.serialize(ctx);
	}

	/**
	 * Only the first item of the document is returned; null when it has none.
	 */
	public static DIDLItem fromDIDL(String didl) throws Exception
	{
		DIDLLite didlLite = DIDLLite.create(didl);

		if(didlLite.getItems().isEmpty())
			return null;

		return didlLite.getItems().get(0);
	}

	public DIDLItem cloneItem() throws Exception
	{
		// Because the clone is parsed from text, its resources are new objects and changes to them
		// do not reach this item.
		DIDLItem clonedItem = fromDIDL(toDIDL(null));

		if(clonedItem == null)
			throw new Exception("cannot clone didl object");

		// copy internal fields which are not serialized to didl

		clonedItem._trackId = _trackId;
		// Assigned directly rather than through setParent, so the clone's album artist and album
		// key are not recomputed.
		clonedItem._parent = _parent;

		// The comparison is only diagnostic: a mismatch is logged and the clone is still returned.
		if(!clonedItem.toDIDL(null).equals(toDIDL(null)))
		{
			log.warning("cloned item different from original");
			log.warning(String.format("clone: %s", clonedItem.toDIDL(null)));
			log.warning(String.format("original: %s", toDIDL(null)));
		}

		return clonedItem;
	}

	/**
	 * Builds metadata on a clone without owner UDN and, unless the context asks to keep it,
	 * without the thumbnail. Only the resource whose URI equals the given URI is kept; if none
	 * matches, a warning is logged and all resources stay.
	 */
	public String toDIDLAVTransportURI(String URI, DIDLLite.DIDLSerializeContext ctx) throws Exception
	{
		DIDLItem tmpItem = cloneItem();

		tmpItem.setOwnerUdn(null);
		if(ctx == null || !ctx.keepAlbumArtThumbnail)
			tmpItem.setAlbumArtURIThumbnail(null);

		ArrayList<Resource> resources = new ArrayList<Resource>();

		// only keep resource with URI

		for(final Resource resource : tmpItem.getResources())
		{
			if (URI.equals(resource.getURI()))
			{
				resources.add(resource);
				// Only the first matching resource is kept even if several share the URI.
				break;
			}
		}

		if(resources.isEmpty())
			log.warning("toDIDLAVTransportURI: could not find resource with URL: " + URI);
		else
			tmpItem.setResources(resources);

		return tmpItem.toDIDL(ctx);
	}

	/**
	 * The given resource replaces all of the clone's resources and need not be one of this item's
	 * own.
	 */
	public String toDIDL(Resource resource, DIDLLite.DIDLSerializeContext ctx) throws Exception
	{
		DIDLItem tmpItem = cloneItem();

		ArrayList<Resource> resources = new ArrayList<Resource>();
		resources.add(resource);
		tmpItem.setResources(resources);
		return tmpItem.toDIDL(ctx);
	}


	public void addResource(Resource resource)
	{
		_resources.add(resource);
	}

	/**
	 * Resources are checked in list order and the first whose MIME type is a known audio, video or
	 * image type decides. Example: resources image/jpeg then audio/mpeg give ITEM_IMAGE.
	 * Unparsable protocol info is skipped, and with no match the class falls back to ITEM.
	 */
	public void inferClassIdFromMimeType()
	{
		for(Resource resource:_resources)
		{
			try {
				String resourceMime = new ProtocolInfo2(resource.getProtocolInfo()).getMimeType();
				if(AudioFormats.isKnownMime(resourceMime))
				{
					_upnpClassId = ITEM_MUSIC;
					return;
				}
				if(VideoMimeTypes.isVideoMimeType(resourceMime))
				{
					_upnpClassId = ITEM_VIDEO;
					return;
				}
				if(ImageMimeTypes.containsMime(resourceMime))
				{
					_upnpClassId = ITEM_IMAGE;
					return;
				}
			} catch (ProtocolInfoException e) {
			}
		}

		_upnpClassId = ITEM;
	}

	private void commitSubtitleURI()
	{
		// A URI already set, for example from CaptionInfoEx, wins over anything found among the
		// resources.
		if(_subtitleURI != null)
			return;

		for(Resource resource:_resources)
		{
			String protocolInfo = resource.getProtocolInfo();
			if(protocolInfo == null)
				continue;

			try {
				String mime = new ProtocolInfo2(protocolInfo).getMimeType();
				// Any text/ MIME type counts as a subtitle, as do smi/caption and
				// application/x-srt.
				if(!(mime.startsWith("text/") || mime.equals("smi/caption") || mime.equals("application/x-srt")))
					continue;
				_subtitleURI = resource.getURI();
				return;
			} catch (ProtocolInfoException e) {
			}
		}
	}

	public boolean isUnknownAlbum()
	{
		// After commit the album is never null, so only the Unknown Album name matches then.
		return _album == null || _album.equals(UNKNOWN_ALBUM);
	}

    @Override
	public void commit(ParseState ps)
	{
		if(ps == null)
			ps = new ParseState();

		// Only the generic class is inferred, so an explicit class from the DIDL is kept; this
		// runs first because the steps below depend on the class.
		if(_upnpClassId == ITEM)
			inferClassIdFromMimeType();

		super.commit(ps);

        if(_upnpClassId != ITEM_VIDEO)
        {
            _description = null;
            _longDescription = null;
        }

		// Example: a music item with resources audio/mpeg and image/jpeg loses the image resource,
		// whose URI becomes the album art if none was set. Only the first such image resource is
		// removed.
		if(_upnpClassId != ITEM &&
				_upnpClassId != ITEM_IMAGE)
		{
			Resource imageResource = null;
			// find a stray image resource, used as album art and removed from the resources

			for (Resource resource : _resources)
			{
				String resourceProtocolInfo = resource.getProtocolInfo();
				if(resourceProtocolInfo == null)
					continue;

				if(resourceProtocolInfo.startsWith("http-get:*:image/"))
				{
					imageResource = resource;
					break;
				}
			}

			if(imageResource != null)
			{
				if(_albumArtURI == null)
					_albumArtURI = imageResource.getURI();

				if(_resources.remove(imageResource))
					log.warning("removed bogus resource: " + imageResource.getProtocolInfo());
			}
		}

		// Image items keep only resources whose lower-cased MIME is a known image type; resources
		// with a null MIME or unparsable protocol info are dropped.
		if(_upnpClassId == ITEM_IMAGE)
		{
			ArrayList<Resource> newResources = new ArrayList<Resource>();

			for (Resource resource : _resources) {
				ProtocolInfo2 resourceProtInfo2;
				try {
					resourceProtInfo2 = new ProtocolInfo2(resource.getProtocolInfo());
					String mime = resourceProtInfo2.getMimeType();
					if(mime == null)
						continue;
					mime = mime.toLowerCase();

					if(ImageMimeTypes.containsMime(mime))
						newResources.add(resource);
				} catch (ProtocolInfoException e) {

				}
			}

			_resources = newResources;

			if(!_resources.isEmpty())
			{
				if(_albumArtURI == null)
				{
					// A copy is sorted so that _resources keeps its original order.
					List<Resource> sortedResources = new ArrayList<Resource>(_resources);

					Collections.sort(sortedResources, Resource.IMAGE_WIDTH_COMPARATOR);
					// prefer the first resource with a resolution width

					Resource firstImageResource = sortedResources.get(0);

					// The first resource with a non-zero width wins, else the first after sorting.
					for(Resource resource:sortedResources)
					{
						if (resource.getResolutionWidth() != 0)
						{
							firstImageResource = resource;
							break;
						}
					}

					_albumArtURI = firstImageResource.getURI();
				}
				// The thumbnail is the first resource, in original order, whose protocol info
				// contains JPEG_TN or PNG_TN, and the flag records which one matched.
				if(_albumArtURIThumbnail == null)
				{
					for (Resource resource : _resources) {
						String protInfo = resource.getProtocolInfo();
						if (protInfo == null)
							continue;

						if (protInfo.contains("JPEG_TN"))
						{
							_albumArtURIThumbnail = resource.getURI();
							_isalbumArtURIThumbnailJPEG = true;
							break;
						}
						else if (protInfo.contains("PNG_TN"))
						{
							_albumArtURIThumbnail = resource.getURI();
							_isalbumArtURIThumbnailJPEG = false;
							break;
						}
					}
				}
			}
		} else if(_upnpClassId == ITEM_VIDEO)
			commitSubtitleURI();

		// Runs after all filtering, when the resource list is final.
		_resources.trimToSize();

		// Example: album X with a null album artist and no derived flag hashes the string Xnull,
		// since concatenating null yields the text null.
		if(_album == null)
		{
			_album = DIDLItem.UNKNOWN_ALBUM;
			_albumKey = Strings.md5Hex(_title);
		}
		else
			if(ps.albumArtistDerived)
			_albumKey = Strings.md5Hex(_album);
		else
			_albumKey = Strings.md5Hex(_album + _albumArtist);
	}

    @Override
	public void setParent(DIDLContainer parent)
	{
		super.setParent(parent);
		if(parent == null)
			return;

		// Items inside a music album take the album's artist, and the key is recomputed so equally
		// named albums by different artists stay apart.
		if(parent.getUpnpClassId() == CONTAINER_ALBUM_MUSICALBUM &&
				parent.getAlbumArtist() != null)
		{
			_albumArtist = parent.getAlbumArtist();
			// set key to match albums with same name but different artists on an album basis
			setAlbumKey(Strings.md5Hex(_album + _albumArtist));
		}
	}

	@Override
	public void setAlbumArtURI(String URI)
	{
		_albumArtURI = URI;
	}

	public void setAlbumKey(String key)
	{
		_albumKey = key;
	}

	/**
	 * Returns the first resource with an exactly equal URI, or null.
	 */
	public Resource getResourceFromURI(String URI)
	{
		for(Resource resource:_resources)
		{
			if(resource.getURI().equals(URI))
				return resource;
		}

		return null;
	}


	@Override
	public boolean isPlayable()
	{
		// Only music, video and image items count as playable; the generic class does not.
		return (_upnpClassId == ITEM_MUSIC ||
				_upnpClassId == ITEM_VIDEO ||
				_upnpClassId == ITEM_IMAGE);
	}


	public void setOwnerUdn(String ownerUdn)
	{
		_ownerUdn = ownerUdn;
	}


	public String getOwnerUdn()
	{
		return _ownerUdn;
	}

	public boolean isAudioOrVideo()
	{
		return _upnpClassId == ITEM_MUSIC ||
				_upnpClassId == ITEM_VIDEO;
	}

	public DIDLItem(XmlPullParser xpp, ParseState ps) throws IOException, XmlPullParserException
	{
		parse(xpp, ps, "item");
	}

	@Override
	public void serialize(XmlSerializer xmlSerializer, DIDLLite.DIDLSerializeContext ctx) throws IOException
	{
		xmlSerializer.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");

        // The base fields come first, then album, track number, owner UDN, captions and resources,
        // in that order.
        super.serialize(xmlSerializer, ctx);


		XmlPullParserUtils.serializeIfNotNullOrEmpty(xmlSerializer, "urn:schemas-upnp-org:metadata-1-0/upnp/", "album", XmlPullParserUtils.sanitizeString(_album));
		XmlPullParserUtils.serializeIfNotEqual(xmlSerializer, "urn:schemas-upnp-org:metadata-1-0/upnp/", "originalTrackNumber", _originalTrackNumber, -1);
		XmlPullParserUtils.serializeIfNotNullOrEmpty(xmlSerializer, null, "ownerUdn", _ownerUdn);
		boolean subtitleFound = false;


		// The subtitle URI is written twice, as CaptionInfoEx and CaptionInfo, both typed srt.
		if(_subtitleURI != null)
		{
			xmlSerializer.startTag("http://www.sec.co.kr/", "CaptionInfoEx");
			xmlSerializer.attribute("http://www.sec.co.kr/", "type", "srt");
			xmlSerializer.text(_subtitleURI);

			xmlSerializer.endTag("http://www.sec.co.kr/", "CaptionInfoEx");

			xmlSerializer.startTag("http://www.sec.co.kr/", "CaptionInfo");
			xmlSerializer.attribute("http://www.sec.co.kr/", "type", "srt");
			xmlSerializer.text(_subtitleURI);
			xmlSerializer.endTag("http://www.sec.co.kr/", "CaptionInfo");
		}


		for(Resource resource : _resources)
		{
			resource.serialize(xmlSerializer, ctx);
			// check if matching subtitle URI entry
			if (_subtitleURI != null && !subtitleFound)
				subtitleFound = resource.getURI().equals(_subtitleURI);
		}

		// serialize subtitle even if no res subtitle matching
		if (_subtitleURI != null && !subtitleFound)
		{
			// Added only to the output, never to _resources. Example protocol info:
			// http-get:*:text/srt:*, or smi/caption in place of text/srt when the context sets
			// useSmiCaption.
			Resource resource = new Resource(_subtitleURI);
			String mime = "text/srt";

			if(ctx != null && ctx.useSmiCaption)
				mime = "smi/caption";

			resource.setProtocolInfo(String.format("http-get:*:%s:*", mime));
			resource.serialize(xmlSerializer, null);
		}

		xmlSerializer.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");
	}

	@Override
	protected boolean handleTag(XmlPullParser xpp, ParseState ps) throws IOException
			, XmlPullParserException
	{
		// Tags the base class handles are not looked at here; returning false below leaves unknown
		// tags to the caller.
		if(super.handleTag(xpp, ps))
			return true;

		String tagName = xpp.getName();
		if (tagName.equals("album"))
		{
			String album = xpp.nextText();
			// Empty album text is ignored so an earlier value is kept; CaptionInfoEx below follows
			// the same rule.
			if(album.length() > 0)
				_album = album;
		}
		else if (tagName.equals("originalTrackNumber"))
		{
			String s = xpp.nextText();

			try
			{
				_originalTrackNumber = Integer.parseInt(s);
				// Example: -3 becomes -1; non-numeric text leaves the previous value unchanged.
				if (_originalTrackNumber < 0)
					_originalTrackNumber = -1;
			}
			catch (NumberFormatException e)
			{
				log.warning("cannot parse track number: " + s);
			}
		}
		else if (tagName.equals("res"))
		{
			// skip resources that cannot be parsed
			try {
				_resources.add(new Resource(xpp));
			} catch (Resource.EmptyUriException e) {
				// Only the bad resource is dropped; parsing of the item continues.
				log.warning("skipping invalid resource");
			}
		}
		else if (tagName.equals("ownerUdn"))
		{
			_ownerUdn = xpp.nextText();
		}
		else if (tagName.equals("CaptionInfoEx"))
		{
			String subtitleURI = xpp.nextText();
			if(subtitleURI.length() > 0)
				_subtitleURI = subtitleURI;
		}
		else if (tagName.equals("description"))
		{
			_description = xpp.nextText();
		}
		else if (tagName.equals("longDescription"))
		{
			_longDescription = xpp.nextText();
		}
		else
			return false;

		return true;
	}

	public void replaceIpAddress(Registry registry)
	{
		// Without an owner UDN, a registered remote device and a descriptor host, nothing is
		// changed.
		if(_ownerUdn == null)
			return;


		RemoteDevice device = registry.getRemoteDevice(UDN.valueOf(_ownerUdn), true);

		if(device == null)
			return;

		URL deviceURL = device.getIdentity().getDescriptorURL();
		if(deviceURL == null || deviceURL.getHost() == null)
			return;
		String deviceHost = deviceURL.getHost();


		// replace resource ip address with the device host

		for(Resource resource:_resources)
		{
			// A URI that cannot be parsed is left unchanged by replaceURLHost.
			resource.setURI(replaceURLHost(resource.getURI(), deviceHost));
		}

		if(_albumArtURI != null)
		{
			_albumArtURI = replaceURLHost(_albumArtURI, deviceHost);
		}

		if(_albumArtURIThumbnail != null)
		{
			_albumArtURIThumbnail = replaceURLHost(_albumArtURIThumbnail, deviceHost);
		}

		if(_subtitleURI != null)
		{
			_subtitleURI = replaceURLHost(_subtitleURI, deviceHost);
		}
	}

	private static String replaceURLHost(String URLString, String replaceHost)
	{
		try {
			URL url = new URL(URLString);
			url = new URL(url.getProtocol(), replaceHost, url.getPort(), url.getFile());
			URLString = url.toString();
		} catch (MalformedURLException e) {
			log.warning("replaceURLHost failed: " + e);
		}

		return URLString;
	}

	/**
	 * <p>
	 * Will return the track number if specified in the didl item
	 * otherwise will attempt to find a leading track number (ie '02')
	 * somewhere in the title string
	 * </p>
	 *
	 * @return '-1' or the track number
	 */

	public int inferTrackNumber()
	{
		if (_originalTrackNumber != -1)
			return _originalTrackNumber;

		// Used only when the item carries no track number.
		Integer number = DIDLUtils.parseLeadingNumber(_title);

		if (number == null)
			return -1;

		return number;
	}
}
