/*
 * Holds a DIDL-Lite document as three lists (every object in display order, containers only, items
 * only) plus a map keyed by object id, and writes it back to XML through an XmlSerializer.
 * create(String) repairs common faults (escaped markup, a missing root, a wrong-case Pv end tag,
 * bad entities, text before the first item) and hands the text to createPull, whose parser is
 * walked child by child by the constructor. Every mutator has to keep the lists and the id map in
 * step. The two static badXMLEvent methods only parse GENA event XML and log the outcome.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.common.logging.SystemOutLoggingHandler;
import com.evvera.common.utils.NetworkUtils;
import com.evvera.upnp.mediaserver.MediaServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.seamless.util.logging.LoggingUtil;
import org.seamless.xml.XmlPullParserUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class DIDLLite {

	/**
	 * Option flags handed unchanged to each object's serialize; this class reads none of them
	 * itself.
	 */
	public static class DIDLSerializeContext {
		public boolean includeDescendants = true;
		public boolean isResourceURIsRestricted = false;
		public boolean includeResources = false;
		public boolean includeAlbumArt = false;
		public boolean includeAttributes = false;
		public List<String> filterTags = null;
		public boolean includeIcons = false;
		public String namespacePrefix = null;
		public boolean includeEmptyElements = false;
		public boolean serializeArtistRoles = true;
		public String albumArtProfileID = null;
		public boolean keepAlbumArtThumbnail = false;
		public boolean useSmiCaption = false;
		public boolean xbox360 = false;
		public boolean stripParameters = false;
		public boolean addDlnaParameters = false;
		public List<String> supportedMimeTypes = null;
		public boolean substituteMimeTypes = false;
	}

	
	/**
	 * Raw Comparator so one instance can sort the object, container and item lists alike; it
	 * orders by title using a default-locale Collator built on each call.
	 */
	private static class TitleComparator implements Comparator {
		public int compareTitles(DIDLObject o1, DIDLObject o2) {
			Collator col = Collator.getInstance();
			return col.compare(o1.getTitle(), o2.getTitle()); 
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareTitles((DIDLObject)lhs, (DIDLObject)rhs);
		}
	}
	
	private static final Logger log = Logger.getLogger(DIDLLite.class.getName());

	public DIDLLite() {
	}
	
	public static DIDLLite create(File file) throws Exception {
		return create(NetworkUtils.readFile(file));
	}

	/**
	 * The greedy DOTALL group spans from the first <LastChange> to the last </LastChange>. The
	 * tag-stripping regex has no DOTALL, so on each line it removes everything from the first '<'
	 * to the last '>'; for "<Event>x</Event>" the whole string goes and the result is empty.
	 * Returns null when the tag is absent or its text holds no tags, otherwise a fresh propertyset
	 * around the stripped text.
	 */
	private static String fixBrokenLastChangeXML(String xml) {
		Pattern lcPat = Pattern.compile("<LastChange>(.*)</LastChange>", Pattern.DOTALL);
		Matcher m  = lcPat.matcher(xml);
		String lastChangeEvent;
		if (!m.find() || m.groupCount() != 1) {
			log.warning("LastChange tag not found in GENA XML");
			return null;
		}
		log.warning("detected LastChange tag in GENA XML");
		lastChangeEvent = m.group(1);
		String lcWithoutTags = lastChangeEvent.replaceAll("<.*>", "");
		if (lcWithoutTags.equals(lastChangeEvent)) {
			log.warning("LastChange text does not contains invalid XML tags");
			return null;				
		}
		log.warning("LastChange tag contains invalid XML tags");
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
		sb.append("<e:property>");
		sb.append("<LastChange>");
		sb.append(lcWithoutTags);
		sb.append("</LastChange>");
		sb.append("</e:property>");
		sb.append("</e:propertyset>");
		return sb.toString();
	}
	
	/**
	 * Diagnostic only: parses namespace-aware, and on a SAXException tries the LastChange repair
	 * and one more parse; the result is only logged.
	 */
	static void badXMLEventTest(String xmlEvent) {
		DocumentBuilderFactory factory;
		try {
			factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);

			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			documentBuilder.parse(new InputSource(new StringReader(xmlEvent)));
			log.warning("XML parse OK");
			return;
		} catch (Exception e) {
			if (e instanceof SAXException) {
				log.warning("bad GENA XML: " + xmlEvent);

				String fixedXML = fixBrokenLastChangeXML(xmlEvent);
				if (fixedXML != null) {
					log.warning("fixed GENA XML: " + fixedXML);
					try {
						factory = DocumentBuilderFactory.newInstance();
						factory.setNamespaceAware(true);

						DocumentBuilder documentBuilder = factory.newDocumentBuilder();
						documentBuilder.parse(new InputSource(new StringReader(fixedXML)));
						log.warning("sucessfully fixed bad GENA XML");
						return;
					} catch (Exception e2) {
						log.warning("Can't transform message payload (after fix)");
					}
				}
			}
			log.warning("Can't transform message payload");
			return;
		}
	}
	
	
	/**
	 * Parses the UTF-8 bytes without namespace awareness and only logs the outcome.
	 */
	static void badXMLEventLastChangeTest(String lastChangeEvent) {
		DocumentBuilderFactory factory;

		try {
			InputStream source = new ByteArrayInputStream(lastChangeEvent.getBytes("UTF-8"));
			factory = DocumentBuilderFactory.newInstance();

			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			documentBuilder.parse(source);
			log.info("XML parse OK");
			return;
		} catch (Exception e) {
			log.warning("cannot parse: " + lastChangeEvent + ": " + e);
		}

		// Retries with entities fixed and stops at the first successful parse, or once the fix
		// changes nothing.
		String fixed = NetworkUtils.fixBadEntities(lastChangeEvent);
		if (!fixed.equals(lastChangeEvent))
			badXMLEventLastChangeTest(fixed);

	}
	
	/**
	 * Only installs the console logging handler.
	 */
	public static void main(String[] args) {
		LoggingUtil.resetRootHandler(new SystemOutLoggingHandler());
	}
	
	/**
	 * Null or empty input throws before any parsing.
	 */
	public static DIDLLite create(String didl) throws Exception {
		if (XmlPullParserUtils.isNullOrEmpty(didl))
			throw new Exception("null or empty input string");
		
		// Both checks look only at the first characters, so leading whitespace bypasses them:
		// "&lt;..." is unescaped as a whole, and a bare item or container fragment gets the root
		// start and end tags wrapped around it.
		if (didl.startsWith("&lt;")) {
			log.warning("bad XML found: unescaping XML");
			didl = StringEscapeUtils.unescapeXml(didl);
		} else if (didl.startsWith("<item") || didl.startsWith("<container")) {
			log.warning("bad XML found: missing <DIDL-Lite> tag");
			didl = DIDLprefix + didl + DIDLsuffix;
		}
		
		// The first parse uses the text as it stands; after any failure the repairs below run and
		// a single last parse is made, whose exceptions reach the caller.
		try {
			return createPull(didl);
		} catch (Exception e) {
			if (didl.contains("</Pv:")) {
				log.warning("fixing bad pv end tag");
				didl = didl.replaceAll("</Pv:", "</pv:");
			}
	
			// retry with fixed entities and, if an item or container is found, a rebuilt DIDL-Lite prefix
			didl = NetworkUtils.fixBadEntities(didl);
			// Because the match runs to the end, the original closing root tag is kept while
			// everything before the first item or container, including any root start tag, is
			// replaced by DIDLprefix.
			Pattern p = Pattern.compile("<(item|container).*", Pattern.DOTALL);
			Matcher m = p.matcher(didl);
	
			if (m.find()) {
				didl = DIDLprefix + m.group(0);
				log.warning("bad XML found: replaced DIDLLite prefix");
			}
	
			return createPull(didl);
		}

	}

	/**
	 * Items and containers split the same objects held in _objects; _objectsById maps each id to
	 * its object and is what addObject checks to reject duplicates.
	 */
	protected List<DIDLItem> items = new ArrayList<DIDLItem>();
	protected List<DIDLContainer> containers = new ArrayList<DIDLContainer>();
	protected List<DIDLObject> _objects = new ArrayList<DIDLObject>();
	
	protected HashMap<String, DIDLObject> _objectsById = new HashMap<String, DIDLObject>();
	
	public static final String NS_DIDLLITE = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";
	public static final String NS_UPNP = "urn:schemas-upnp-org:metadata-1-0/upnp/";
	public static final String NS_DC = "http://purl.org/dc/elements/1.1/";
	public static final String NS_DLNA = "urn:schemas-dlna-org:metadata-1-0/";
	public static final String NS_SEC = "http://www.sec.co.kr/";
	
	static XmlPullParserFactory xmlPullParserFactory;
	
	static {
	    try {
		    xmlPullParserFactory = XmlPullParserFactory.newInstance();
		    xmlPullParserFactory.setNamespaceAware(true);
	    } catch (XmlPullParserException e) {
	    	log.warning("cannot create XmlPullParserFactory instance");
	    }		
	}
	
	/**
	 * Declares the DIDL-Lite default namespace and the vendor prefixes that incoming fragments may
	 * use, so wrapped fragments parse; DIDLsuffix closes it.
	 */
	private static String DIDLprefix = "<DIDL-Lite xmlns=\""+NS_DIDLLITE+"\" " +
	    			"xmlns:av=\"urn:schemas-sony-com:av\" " +
	    			"xmlns:dc=\""+NS_DC+"\" " +
	    			"xmlns:sec=\"http://www.sec.co.kr/dlna\" " +
	    			"xmlns:upnp=\""+NS_UPNP+"\" " +
	    			"xmlns:ocap=\"urn:schemas-cablelabs-org:metadata-1-0/\" " +
	    			"xmlns:srs=\"urn:schemas-upnp-org:av:srs\" " + 
	    			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
	    			"xmlns:dvb=\"urn:dvb:ipi:sdns:2006\" " +
					"xmlns:epgrec=\"http://www.epgrec.com/epgrec/\" " + 
					"xmlns:pxn=\"http://www.pxn.com/pxn/\" " +
					"xmlns:arib=\"http://www.arib.or.jp\" " +
					"xmlns:dlna=\""+NS_DLNA+"\" " +	
					"xmlns:microsoft=\"urn:schemas-microsoft-com:WMPNSS-1-0/\" " +
					"xmlns:pv=\"http://www.pv.com/pvns/\"" +
	    			">";
	
	private static final TitleComparator titleComparator = new TitleComparator(); 

	/**
	 * Orders items by getOriginalTrackNumber, lowest first; equal numbers compare as 0.
	 */
	public static Comparator<DIDLItem> TRACKNUMBER_COMPARATOR = new Comparator<DIDLItem>() {

		public int compareTrackNumbers(DIDLItem o1, DIDLItem o2) {
			if (o1.getOriginalTrackNumber() > o2.getOriginalTrackNumber())
				return 1;

			if (o1.getOriginalTrackNumber() == o2.getOriginalTrackNumber())
				return 0;
			
			return  -1;
		}

		@Override
		public int compare(DIDLItem lhs, DIDLItem rhs) {
			return compareTrackNumbers(lhs, rhs);
		}
		
	};	
	
	/**
	 * With repeated ids the later object overwrites the earlier one in the map.
	 */
	private void addObjectsById(List<? extends DIDLObject> objects) {
		for (DIDLObject o: objects)
			_objectsById.put(o.getId(), o);
	}
	
	/**
	 * Appends containers then items to _objects and the map without clearing first, so calling it
	 * twice lists every object twice.
	 */
	protected void commit() {
		_objects.addAll(containers);
		_objects.addAll(items);

		addObjectsById(containers);
		addObjectsById(items);
	}

	public List<DIDLItem> getItems() {
		return items;
	}

	public int getCount() {
		return _objects.size();
	}

	private static String DIDLsuffix = "</DIDL-Lite>";

	public List<DIDLObject> getObjects() {
		return _objects;
	}

	/**
	 * Unlike addObject this skips the duplicate-id check: an id already present ends up twice in
	 * the lists while the map points to the incoming object.
	 */
	public void addAll(DIDLLite anotherDIDLLite) {
		_objects.addAll(anotherDIDLLite._objects);
		addObjectsById(anotherDIDLLite._objects);
		containers.addAll(anotherDIDLLite.getContainers());
		items.addAll(anotherDIDLLite.getItems());
	}

	public void clear() {
		_objectsById.clear();
		_objects.clear();
		containers.clear();
		items.clear();
	}

	/**
	 * The index must lie within _objects, otherwise List.get throws IndexOutOfBoundsException.
	 */
	public DIDLObject getObjectAtPosition(int objectIndex) {
		return _objects.get(objectIndex);
	}
	
	public DIDLObject getObjectById(String id) {
		return _objectsById.get(id);
	}

	public List<DIDLContainer> getContainers() {
		return containers;
	}

	public String serialize(DIDLSerializeContext ctx) throws IOException, XmlPullParserException {
		return serialize(0, false, ctx);
	}

	/**
	 * Prefixes are bound before the root start tag so every child element can use them; objects
	 * are written in _objects order, and the document is neither started nor ended here.
	 */
	public void serialize(XmlSerializer ser, DIDLSerializeContext ctx) throws IOException {
		ser.setPrefix("", DIDLLite.NS_DIDLLITE);
		ser.setPrefix("upnp", DIDLLite.NS_UPNP);
		ser.setPrefix("dc", DIDLLite.NS_DC);
		ser.setPrefix("dlna", DIDLLite.NS_DLNA);
		ser.setPrefix("sec", DIDLLite.NS_SEC);
		ser.startTag(NS_DIDLLITE, "DIDL-Lite");
		
		for (DIDLObject object: _objects) {
			object.serialize(ser, ctx);
		}
		ser.endTag(NS_DIDLLITE, "DIDL-Lite");
	}  
	
	/**
	 * indent 0 with emitHeader false gives no XML declaration; endDocument flushes the serializer
	 * into the stream before it is read as UTF-8.
	 */
	public String serialize(int indent, boolean emitHeader, DIDLSerializeContext ctx) throws IOException, XmlPullParserException {
		XmlSerializer ser = XmlPullParserUtils.createSerializer();

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		ser.setOutput(stream, "UTF-8");
		
		
		XmlPullParserUtils.setSerializerIndentation(ser, indent);
		
		if (emitHeader)
			ser.startDocument("UTF-8", null);
		
		serialize(ser, ctx);
		
		ser.endDocument();

		return stream.toString("UTF-8");

	}

	/**
	 * An id already present is ignored, so the first object with a given id wins.
	 */
	public void addObject(DIDLObject object) {
		if (_objectsById.containsKey(object.getId()))
			return;
		
		if (object.isContainer())
			containers.add((DIDLContainer) object);
		else
			items.add((DIDLItem) object);
		_objects.add(object);
		_objectsById.put(object.getId(), object);
	}

	/**
	 * The position counts in _objects. Items share those indices only when no containers exist:
	 * _objects [i0,i1] plus x at 1 gives items [i0,x,i1], but with [c0,i0] the item list just gets
	 * x appended. Containers are always appended.
	 */
	public void addObject(DIDLObject object, int position) {
		if (_objectsById.containsKey(object.getId()))
			return;
		
		if (object.isContainer())
			containers.add((DIDLContainer) object);
		else {
			// Containers need to be first
			if (containers.isEmpty())
				items.add(position, (DIDLItem) object);
			else
				items.add((DIDLItem) object);
		}
		_objects.add(position, object);
		_objectsById.put(object.getId(), object);
	}

	/**
	 * The lists remove by equals, the map by id.
	 */
	public void removeObject(DIDLObject object) {
		if (object.isContainer())
			containers.remove(object);
		else
			items.remove(object);
		_objects.remove(object);
		_objectsById.remove(object.getId());
	}

	public DIDLObject removeObjectAtPosition(int objectIndex) {
		DIDLObject object = getObjectAtPosition(objectIndex);
		if (object == null)
			return null;

		removeObject(object);
		return object;
	}
	
	/**
	 * The target index counts after removal: in [a,b,c], moving 0 to 2 gives [b,c] and then
	 * [b,c,a].
	 */
	public void moveObject(int from, int to) {
		DIDLObject object = removeObjectAtPosition(from);
		
		if (object == null)
			return;
		
		addObject(object, to);
	}
	
	/**
	 * The quoted name is taken literally and matched case-insensitively anywhere in the title,
	 * artist or, for items, album; '.' does not cross line breaks, so a match after a newline is
	 * missed. The result shares the same object instances.
	 */
	public DIDLLite search(String name) {
		DIDLLite result = new DIDLLite();

		String pat = "(?i:.*" + Pattern.quote(name) + ".*)";

		
		try {
			for (DIDLObject obj : _objects) {
				if (obj.getTitle().matches(pat) || 
						(obj.getArtist() != null && obj.getArtist().matches(pat)) || 
						(obj instanceof DIDLItem && ((DIDLItem) obj).getAlbum().matches(pat)))
					result.addObject(obj);
			}
		} catch (PatternSyntaxException e) {
			log.warning("bad regexp: " + pat);
		}
		
		return result;
	}

	/**
	 * Each list is sorted on its own, so in _objects containers and items interleave by title.
	 */
	public void sort() {
		Collections.sort(_objects, titleComparator);
		Collections.sort(containers, titleComparator);
		Collections.sort(items, titleComparator);
	}
	
	/**
	 * Returns false and leaves every order untouched if any item has no inferred track number (-1)
	 * or two items share one.
	 */
	public boolean sortByTrackNumber() {
		List<Integer> positions = new ArrayList<Integer>();
		
		for (DIDLItem item: items) {
			int trackNumber = item.inferTrackNumber();
			
			if (trackNumber == -1)
				return false;
			
			// integrity test: all track numbers must be unique
			if (positions.contains(trackNumber))
				return false;
			
			positions.add(trackNumber);
		}
		
		// The check above uses inferTrackNumber, while the sort compares getOriginalTrackNumber in
		// ascending order. In _objects the containers keep their places ahead of the sorted items.
		Collections.sort(items, TRACKNUMBER_COMPARATOR);
		// Moves every item to the end of _objects in its sorted order.
		_objects.removeAll(items);
		_objects.addAll(items);
		
		return true;
	}

	/**
	 * Only items receive the server's UDN; containers are left unchanged.
	 */
	public void setOwner(MediaServer server) {
		for (DIDLItem i: items) {
			i.setOwnerUdn(server.getDevice().getIdentity().getUdn().getIdentifierString());
		}
	}
	
	/**
	 * nextTag moves the parser onto the root start tag that the constructor expects.
	 */
	private static DIDLLite createPull(String didl) throws IOException, XmlPullParserException {
		XmlPullParser parser = XmlPullParserUtils.createParser(didl);
	
		parser.nextTag();
		return new DIDLLite(parser);
	}	

	
	/**
	 * A wrong root only logs a warning, so a different root still has its child elements read.
	 */
	public DIDLLite(XmlPullParser parser) throws IOException, XmlPullParserException {

		try {
			parser.require(XmlPullParser.START_TAG, NS_DIDLLITE, "DIDL-Lite");
		} catch (XmlPullParserException e) {
			log.warning(e.toString());
		}

		DIDLObject.ParseState parseState = new DIDLObject.ParseState();
		
		// nextTag returns END_TAG at the root's close, which ends the loop after the last child.
		while (parser.nextTag() == XmlPullParser.START_TAG) {

			String tagName = parser.getName();
			// Reset for each child so parse state from one object does not carry into the next.
			parseState.reset();			

			if (tagName.equals("item")) {
				DIDLItem item = new DIDLItem(parser, parseState);
				
				// Items with an unrecognised upnp class are dropped.
				if (item.getUpnpClassId() != DIDLObject.INVALID_CLASS_ID)
					addObject(item);
				
			} else if (tagName.equals("container")) {
				addObject(new DIDLContainer(parser, parseState));
			} else {
				log.warning("unmanaged DIDL-Lite tag: " + tagName);
				// nextText consumes a text-only element through its end tag; an unknown element
				// holding child elements makes it throw XmlPullParserException.
				parser.nextText();
			}
		}

		try {
			parser.require(XmlPullParser.END_TAG, NS_DIDLLITE, "DIDL-Lite");
		} catch (XmlPullParserException e) {
			log.warning(e.toString());
		}

	}



	/**
	 * Goes through addObject, so ids already present are skipped, unlike addAll(DIDLLite).
	 */
	public void addAll(List<? extends DIDLObject> objects) {
		for (DIDLObject o: objects) 
			addObject(o);
	}

}
