/*
 * Models one DIDL-Lite object (an item or a container) that is read from and written to UPnP
 * content directory XML. parse drives a pull parser over the object's element. handleAttributes
 * takes id and parentID, handleTag consumes each known child element and unknown ones are skipped.
 * commit then folds the artists, creators and authors gathered in a shared ParseState into the
 * artist, album artist, composer and conductor fields. ParseState lists only grow while parsing,
 * so they must be reset between objects. serialize writes the fields back as attributes and
 * dc/upnp child elements, deriving the UPnP class string from the numeric class id through two
 * static maps filled once in a static initializer.
 */
package com.evvera.upnp.utils.didl;

import static org.seamless.xml.XmlPullParserUtils.isNullOrEmpty;
import static org.seamless.xml.XmlPullParserUtils.sanitizeString;
import static org.seamless.xml.XmlPullParserUtils.serializeIfNotNullOrEmpty;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DIDLObject
{
    private static final Logger log = Logger.getLogger(DIDLObject.class.getName());

    /**
     * Container ids 0 to 4 are mapped to class strings through the static maps. Item ids start at
     * 99 and are matched by prefix in getClassIdFromString and by value in getClassStringFromId.
     */
    public static final int CONTAINER = 0;
    public static final int CONTAINER_ALBUM_MUSICALBUM = 1;
    public static final int CONTAINER_PERSON_MUSICARTIST = 2;
    public static final int CONTAINER_GENRE_MUSICGENRE = 3;
    public static final int CONTAINER_PLAYLIST = 4;

    public static final int ITEM = 99;
    public static final int ITEM_MUSIC = 100;
    public static final int ITEM_VIDEO = 101;
    public static final int ITEM_IMAGE = 102;

    /**
     * Returned for an item whose class text is exactly "dummy". The value -1 is also the unset
     * default of _upnpClassId.
     */
    public static final int INVALID_CLASS_ID = -1;

    /**
     * Scratch state shared by the handleTag calls for one object and read once by commitArtistInfo
     * at the end. handleTag only appends, so reset must run before each new object or earlier
     * names carry over into it.
     */
    static class ParseState
    {
        // objects of this class maintain metadata for object(s) currently being parsed

        // artist metadata for currently parsed item
        public ArrayList<Artist> artists = new ArrayList<Artist>();

        // creator metadata for currently parsed item
        public ArrayList<Creator> creators = new ArrayList<Creator>();

        // author metadata for currently parsed item
        public ArrayList<Author> authors = new ArrayList<Author>();

        // true if album artist information has been derived
        public boolean albumArtistDerived = false;

        public void reset()
        {
            artists.clear();
            creators.clear();
            authors.clear();
            albumArtistDerived = false;
        }
    }

    /**
     * An author element holding a role attribute and text. Only the Composer role is consulted, as
     * a composer fallback in commitArtistInfo.
     */
    static class Author
    {
        public String role;
        public String name;

        public boolean isComposer()
        {
            if (role != null && role.equals("Composer"))
                return true;
            return false;
        }

        public Author()
        {
        }

        /**
         * The role attribute is read before nextText, because nextText moves the parser to the end
         * tag, where attributes are no longer available.
         */
        public Author(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            role = parser.getAttributeValue(null, "role");
            name = parser.nextText();
        }
    }

    /**
     * Holds a creator element's text. Only the first one collected is used, as the last fallback
     * for the primary artist.
     */
    static class Creator
    {
        public String name;

        public Creator()
        {
        }

        public Creator(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            name = parser.nextText();
        }

        {
            // The instance initializer runs before either constructor body, so name stays empty
            // unless the parser constructor overwrites it.
            name = "";
        }
    }

    /**
     * An artist element with an optional role. commitArtistInfo sorts entries into fields by role,
     * and every role comparison is exact and case-sensitive.
     */
    static class Artist
    {
        public String role;
        public String name;

        {
            name = "";
        }

        public boolean isAlbumArtist()
        {
            if (role != null && role.equals("AlbumArtist"))
                return true;
            return false;
        }

        public boolean isPerformer()
        {
            if (role != null && role.equals("Performer"))
                return true;
            return false;
        }

        public boolean isComposer()
        {
            if (role != null && role.equals("Composer"))
                return true;
            return false;
        }

        public boolean isConductor()
        {
            if (role != null && role.equals("Conductor"))
                return true;
            return false;
        }

        /**
         * A missing or empty role counts as primary. Any other unrecognized role, e.g. "Lyricist",
         * matches none of the checks and is ignored by commitArtistInfo.
         */
        public boolean isPrimaryArtist()
        {
            if (role == null || role.length() == 0)
                return true;
            return false;
        }

        public Artist()
        {
        }

        /**
         * Used for albumArtist elements, which are folded into the artist list with the
         * AlbumArtist role.
         */
        public Artist(String role, String name)
        {
            this.role = role;
            this.name = name;
        }

        public Artist(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            role = parser.getAttributeValue(null, "role");
            name = parser.nextText();
        }
    }

    /**
     * Maps container class strings to ids and back, built once in the static initializer. Two
     * strings map to CONTAINER_ALBUM_MUSICALBUM, so the reverse map keeps only whichever of them
     * HashMap iteration visits last.
     */
    protected static HashMap<String, Integer> _toContainerUpnpClassId = new HashMap<>();
    protected static HashMap<Integer, String> _toContainerUpnpClassString = new HashMap<>();

    /**
     * -1 means unset. For the icon id it makes getIconUpnpClassId fall back to _upnpClassId.
     */
    protected int _upnpClassId = -1;
    protected int _iconUpnpClassId = -1;

    public static String UNKNOWN_ID = "-1";

    /**
     * Ids default to UNKNOWN_ID, but after parsing, a missing parentID becomes "unset" instead.
     */
    protected String _id = UNKNOWN_ID;
    protected String _parentID = UNKNOWN_ID;
    protected String _title = "Unknown Title";
    protected String _albumArtURI;
    protected String _albumArtURIThumbnail;
    protected boolean _isalbumArtURIThumbnailJPEG;
    /**
     * When several names apply, commitArtistInfo joins them with ", ".
     */
    protected String _artist;  // originator
    protected String _albumArtist;
    protected String _composer;
    protected String _conductor;
    /**
     * Starts empty rather than null so handleTag can test its length when joining several genre
     * elements.
     */
    protected String _genre = "";
    /**
     * Emitted as dc:creator when set; otherwise serialize writes _artist there.
     */
    protected String _creator;
    protected String _date;
    protected DIDLContainer _parent = null;

    static {
        _toContainerUpnpClassId.put("object.container", CONTAINER);
        _toContainerUpnpClassId.put("object.container.album.musicAlbum", CONTAINER_ALBUM_MUSICALBUM);
        _toContainerUpnpClassId.put("object.container.music.musicAlbum", CONTAINER_ALBUM_MUSICALBUM);
        _toContainerUpnpClassId.put("object.container.person.musicArtist", CONTAINER_PERSON_MUSICARTIST);
        _toContainerUpnpClassId.put("object.container.genre.musicGenre", CONTAINER_GENRE_MUSICGENRE);
        _toContainerUpnpClassId.put("object.container.playlistContainer", CONTAINER_PLAYLIST);

        for (Map.Entry<String, Integer> entry : _toContainerUpnpClassId.entrySet()) {
            _toContainerUpnpClassString.put(entry.getValue(), entry.getKey());
        }
    }

    public void setParent(DIDLContainer parent)
    {
        this._parent = parent;
    }

    public DIDLContainer getParent()
    {
        return _parent;
    }

    public static final String UNKNOWN_ARTIST = "Unknown Artist";
    public static final String UNKNOWN_TITLE = "Unknown Title";

    public String getAlbumArtist()
    {
        return _albumArtist;
    }


    public String getArtist()
    {
        return _artist;
    }

    public void setArtist(String value)
    {
        _artist = value;
    }


    public String getComposer()
    {
        return _composer;
    }

    public String getConductor()
    {
        return _conductor;
    }

    public String getGenre() {
        return _genre;
    }

    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
    }

    public String getParentId()
    {
        return _parentID;
    }

    public void setParentId(String id)
    {
        _parentID = id;
    }


    public String getTitle()
    {
        return _title;
    }


    public int getUpnpClassId() {
        return _upnpClassId;
    }

    /**
     * E.g. a music album container whose icon id was never set reports 1, its own class id.
     */
    public int getIconUpnpClassId() {
        if (_iconUpnpClassId != -1) {
            return _iconUpnpClassId;
        }
        return _upnpClassId;
    }

    public void setUpnpClassId(int upnpClassId) {
        this._upnpClassId = upnpClassId;
    }

    public void setIconUpnpClassId(int iconUpnpClassId) {
        _iconUpnpClassId = iconUpnpClassId;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    /**
     * Returns false here, so a plain DIDLObject counts as an item. This result selects the class
     * mapping in getClassStringFromId and getClassIdFromString, and decides whether commit folds
     * artist data.
     */
    public boolean isContainer() { return false; }
    public boolean isItem() { return !isContainer(); }


    @Override
    public String toString()
    {
        return _title;
    }

    public String getAlbumArtURI()
    {
        return _albumArtURI;
    }

    public void setAlbumArtURI(String albumArtURI) { _albumArtURI = albumArtURI; }

    public String getAlbumArtURIThumbnail()
    {
        return _albumArtURIThumbnail;
    }

    /**
     * Set the thumbnail album art URI.
     *
     * @param thumbnail
     * @param isThumbnailJPEG   true when thumbnail is in JPEG format, false otherwise (ex: PNG)
     *
     */
    public void setAlbumArtURIThumbnail(String thumbnail, boolean isThumbnailJPEG) {
        _albumArtURIThumbnail = thumbnail;
        _isalbumArtURIThumbnailJPEG = isThumbnailJPEG;
    }

    public void setAlbumArtURIThumbnail(String thumbnail)
    {
        _albumArtURIThumbnail = thumbnail;
    }

    /**
     * Prefers the thumbnail and falls back to the full art URI. The result is null only when
     * neither is set.
     */
    public String getAlbumArtURIThumbnailOrDefault() {
        if (_albumArtURIThumbnail != null)
            return _albumArtURIThumbnail;
        return _albumArtURI;
    }

    public boolean hasAlbumArtURIThumbnail()
    {
        return (_albumArtURIThumbnail != null);
    }

    /**
     * Only the TN profiles qualify. During parsing they fill _albumArtURIThumbnail and set its
     * JPEG flag.
     */
    private boolean isThumbnailProfile(String profileID) {
        if ("JPEG_TN".equals(profileID) || "PNG_TN".equals(profileID))
            return true;

        return false;
    }
    /**
     * SM profiles take precedence for _albumArtURI: a later SM entry replaces an earlier URI,
     * while other profiles only fill an empty slot.
     */
    public boolean isSmallProfile(String profileID) {

        if ("JPEG_SM".equals(profileID) || "PNG_SM".equals(profileID))
            return true;

        return false;
    }

    /**
     * Writes only attributes and child elements, so the caller must have just opened the item or
     * container start tag and must close it afterwards. restricted is always written as 1.
     */
    public void serialize(XmlSerializer serializer, DIDLLite.DIDLSerializeContext context) throws IOException
    {
        serializer.attribute(null, "id", sanitizeString(_id));
        serializer.attribute(null, "parentID", sanitizeString(_parentID));
        serializer.attribute(null, "restricted", "1");

        String ns = "urn:schemas-upnp-org:metadata-1-0/upnp/";
        // serializeIfNotNullOrEmpty omits the element when the mapping yields null, e.g. for a
        // container id absent from the reverse map.
        serializeIfNotNullOrEmpty(serializer, ns, "class", getClassStringFromId(_upnpClassId));

        ns = "http://purl.org/dc/elements/1.1/";
        serializeIfNotNullOrEmpty(serializer, ns, "title", sanitizeString(_title));
        // With _creator null and _artist "A", dc:creator is written as "A".
        serializeIfNotNullOrEmpty(serializer, ns, "creator", sanitizeString((_creator == null) ? _artist : _creator));

        // the artist roles are serialized unless a context is given that disables them

        // note: add <upnp:artist role="Performer"> if used by some clients (it's already available as dc:creator)?
        serializeArtist(serializer, null, _artist);

        // Role artists are written when there is no context or when serializeArtistRoles is set.
        // The album artist is skipped when it equals the main artist, which is the case whenever
        // commitArtistInfo derived it from _artist.
        if (context == null || context.serializeArtistRoles) {
            serializeArtist(serializer, "Composer", _composer);
            serializeArtist(serializer, "Conductor", _conductor);
            if (_albumArtist != null && !_albumArtist.equals(_artist))
                serializeArtist(serializer, "AlbumArtist", _albumArtist);
        }

        ns = "urn:schemas-upnp-org:metadata-1-0/upnp/";
        // The full art carries the context's profile ID, if any. The thumbnail below always
        // carries JPEG_TN or PNG_TN, chosen by _isalbumArtURIThumbnailJPEG, so an object can emit
        // two albumArtURI elements.
        if (!isNullOrEmpty(_albumArtURI)) {
            serializer.startTag(ns, "albumArtURI");
            if (context != null) {
                String profileID = context.albumArtProfileID;
                if (profileID != null)
                    serializer.attribute("urn:schemas-dlna-org:metadata-1-0/", "profileID", profileID);
            }
            serializer.text(sanitizeString(_albumArtURI));
            serializer.endTag(ns, "albumArtURI");
        }

        if (!isNullOrEmpty(_albumArtURIThumbnail)) {
            serializer.startTag(ns, "albumArtURI");
            if (_isalbumArtURIThumbnailJPEG)
                serializer.attribute("urn:schemas-dlna-org:metadata-1-0/", "profileID", "JPEG_TN");
            else
                serializer.attribute("urn:schemas-dlna-org:metadata-1-0/", "profileID", "PNG_TN");
            serializer.text(sanitizeString(_albumArtURIThumbnail));
            serializer.endTag(ns, "albumArtURI");
        }

        ns = "urn:schemas-upnp-org:metadata-1-0/upnp/";
        serializeIfNotNullOrEmpty(serializer, ns, "genre", sanitizeString(_genre));

        ns = "http://purl.org/dc/elements/1.1/";
        serializeIfNotNullOrEmpty(serializer, ns, "date", sanitizeString(_date));
    }

    /**
     * A null or empty value writes nothing. A null or empty role writes an artist element without
     * a role attribute.
     */
    private void serializeArtist(XmlSerializer serializer, String role, String value) throws IOException {
        if (isNullOrEmpty(value))
            return;

        serializer.startTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "artist");
        if (role != null && role.length() > 0)
            serializer.attribute(null, "role", sanitizeString(role));
        serializer.text(sanitizeString(value));
        serializer.endTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "artist");
    }


    /**
     * Containers look up classId in the reverse map. Items are chosen from _upnpClassId, and any
     * other id, including ITEM and INVALID_CLASS_ID, becomes the generic object.item.
     */
    private String getClassStringFromId(int classId) {
        if (isContainer())
            return _toContainerUpnpClassString.get(classId);
        else if (_upnpClassId == ITEM_MUSIC)
            return "object.item.audioItem.musicTrack";
        else if (_upnpClassId == ITEM_VIDEO)
            return "object.item.videoItem";
        else if (_upnpClassId == ITEM_IMAGE)
            return "object.item.imageItem";

        return "object.item";
    }

    /**
     * Containers need an exact map match and otherwise fall back to CONTAINER. Items match by
     * prefix, so e.g. object.item.audioItem.audioBroadcast still yields ITEM_MUSIC, and unmatched
     * strings yield ITEM.
     */
    private int getClassIdFromString(String classString) {
        if (isContainer()) {
            Integer classId = _toContainerUpnpClassId.get(classString);

            // if container class is unknown, fall back to the generic container class ID
            if (classId == null)
                return CONTAINER;

            return classId;
        }

        if (classString.startsWith("object.item.audioItem"))
            return ITEM_MUSIC;
        else if (classString.startsWith("object.item.videoItem"))
            return ITEM_VIDEO;
        else if (classString.startsWith("object.item.imageItem"))
            return ITEM_IMAGE;
        else if (classString.equals("dummy")) {
            log.warning("skipping item with invalid class: " + classString);
            return INVALID_CLASS_ID;
        }

        return ITEM;
    }

    /**
     * Expects the parser on the object's start tag in the DIDL-Lite namespace and leaves it on the
     * matching end tag. require throws if either position is wrong.
     */
    protected void parse(XmlPullParser parser, ParseState parseState, String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", tagName);
        handleAttributes(parser);

        // Each pass fully consumes one child element, so the next nextTag call starts after its
        // end tag. An END_TAG result means the object's own end tag was reached.
        while (XmlPullParser.START_TAG == nextTag(parser)) {
            if (!handleTag(parser, parseState)) {
                XmlPullParserUtils.skipTag(parser, parser.getName());
            }
        }

        // Runs only after all children are seen, because artist roles, performers, creators and
        // authors must be weighed together.
        commit(parseState);
        parser.require(XmlPullParser.END_TAG, "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", tagName);
    }

    /**
     * Allows at most one text event between tags. Comments, processing instructions or a second
     * text event throw instead of being skipped.
     */
    private int nextTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        if (eventType == XmlPullParser.TEXT)
            // skip a single text node (e.g. whitespace) between tags
            eventType = parser.next();

        if (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_TAG)
            throw new XmlPullParserException("expected start or end tag", parser, null);

        return eventType;
    }


    /**
     * A missing id falls back to UNKNOWN_ID, but a missing parentID becomes "unset", so the two
     * defaults differ after parsing.
     */
    protected void handleAttributes(XmlPullParser parser) {
        _id = parser.getAttributeValue(null, "id");
        if (_id == null)
            _id = UNKNOWN_ID;

        _parentID = parser.getAttributeValue(null, "parentID");
        if (_parentID == null)
            _parentID = "unset";
    }

    /**
     * Returns true once the current element is consumed up to its end tag, and false to have parse
     * skip it. Only the local name is compared, so the element's namespace plays no part.
     */
    protected boolean handleTag(XmlPullParser parser, ParseState parseState) throws IOException, XmlPullParserException {
        String tagName = parser.getName();

        if (tagName.equals("class"))
            _upnpClassId = getClassIdFromString(parser.nextText());
        else if (tagName.equals("title")) {
            // An empty title keeps the default "Unknown Title".
            String title = parser.nextText();
            if (title.length() > 0)
                _title = title;
        } else if (tagName.equals("albumArtURI")) {
            String profileID = parser.getAttributeValue(null, "profileID");
            String uri = parser.nextText().trim();
            if (uri.length() > 0) {
                try {
                    // check that it's a valid URL
                    new URL(uri);
                    // E.g. entries JPEG_LRG, then JPEG_SM, then JPEG_TN: the first fills
                    // _albumArtURI, the SM entry replaces it, and the TN entry only sets the
                    // thumbnail with the JPEG flag true.
                    if ((_albumArtURI == null) || (isSmallProfile(profileID))) {
                        _albumArtURI = uri;
                    }
                    if ((_albumArtURIThumbnail == null) && (isThumbnailProfile(profileID))) {
                        _isalbumArtURIThumbnailJPEG = "JPEG_TN".equals(profileID);
                        _albumArtURIThumbnail = uri;
                    }
                } catch (MalformedURLException e) {
                    log.warning("invalid URL: " + e);
                }
            }
        } else if (tagName.equals("albumArtist")) {
            // albumArtist elements are treated as artists with the AlbumArtist role
            String albumArtist = parser.nextText();
            if (albumArtist.length() > 0)
                parseState.artists.add(new Artist("AlbumArtist", albumArtist));
        } else if (tagName.equals("artist"))
            parseState.artists.add(new Artist(parser));
        else if (tagName.equals("creator"))
            parseState.creators.add(new Creator(parser));
        else if (tagName.equals("author"))
            parseState.authors.add(new Author(parser));
        else if (tagName.equals("genre")) {
            // Several genre elements are joined, e.g. Rock then Pop gives "Rock; Pop".
            if (_genre.length() == 0)
                _genre = parser.nextText();
            else
                _genre += "; " + parser.nextText();
        }
        else if (tagName.equals("creator")) {
            _creator = parser.nextText();
            if (_creator != null && !_creator.startsWith("http://"))
                _creator = null;
        } else if (tagName.equals("date")) {
            // Empty dates are ignored. getYearIfPossible later reads the first four characters.
            String date = parser.nextText();
            if (date.length() > 0)
                this._date = date;
        } else
            return false;

        return true;
    }

    /**
     * Artist folding applies to items and to music album containers only. Other containers keep
     * their artist fields as they are.
     */
    public void commit(ParseState parseState) {
        if (isItem() || _upnpClassId == DIDLObject.CONTAINER_ALBUM_MUSICALBUM)
            commitArtistInfo(parseState);
    }

    /**
     * Resolves the fields in a fixed priority: role-tagged artists, then a composing author, then
     * performers and the first creator for the artist, and last the derived album artist.
     * _composer is cleared first but _artist and _conductor are not, so names are appended to any
     * value they already hold.
     */
    private void commitArtistInfo(ParseState parseState) {
        String performer = null;
        _composer = null;

        // Several composers, performers, conductors or role-less artists are joined with ", ". For
        // AlbumArtist the last entry wins.
        for (Artist artist : parseState.artists) {

            if (artist.isAlbumArtist()) {
                _albumArtist = artist.name;
            } else if (artist.isComposer()) {
                if (_composer == null)
                    _composer = artist.name;
                else
                    _composer += ", " + artist.name;
            } else if (artist.isPerformer()) {
                if (performer == null)
                    performer = artist.name;
                else
                    performer += ", " + artist.name;
            } else if (artist.isConductor()) {
                if (_conductor == null)
                    _conductor = artist.name;
                else
                    _conductor += ", " + artist.name;
            } else if (artist.isPrimaryArtist()) {
                if (_artist == null)
                    _artist = artist.name;
                else
                    _artist += ", " + artist.name;
            }
        }

        if (_composer == null) {
            // try to derive from authors
            for (Author author : parseState.authors) {
                if (author.isComposer()) {
                    _composer = author.name;
                    break;
                }
            }
        }

        // Composer text containing "Unknown", e.g. "Unknown Composer", is treated as absent.
        if (_composer != null && _composer.contains("Unknown"))
            _composer = null;

        if (_artist == null && performer != null)
            _artist = performer;

        if (_artist == null && !parseState.creators.isEmpty())
            _artist = parseState.creators.get(0).name;

        // The fallback chain is artist, composer, performer, then UNKNOWN_ARTIST. E.g. with only a
        // Composer "C", _artist stays null and the album artist becomes C. Then _artist also
        // becomes C, and the composer is cleared below as a duplicate.
        if (_albumArtist == null) {
            // there is no valid album artist at this point
            // see if we can use whatever we know to derive it
            parseState.albumArtistDerived = true;
            _albumArtist = _artist;
            if (_albumArtist == null) {
                _albumArtist = _composer;
                if (_albumArtist == null) {
                    _albumArtist = performer;
                    if (_albumArtist == null)
                        _albumArtist = UNKNOWN_ARTIST;
                }
            }
        }

        if (_artist == null)
            _artist = _albumArtist;

        if (_artist != null && _artist.equals(_composer))
            _composer = null;
    }

    /**
     * Null, empty and the UNKNOWN_ARTIST placeholder all count as unknown. commitArtistInfo ends
     * with the placeholder when no artist, composer, performer or creator was found.
     */
    public boolean isUnknownArtist() {
        if (_artist == null || _artist.length() == 0 || _artist.equals(UNKNOWN_ARTIST))
            return true;

        return false;
    }

    /**
     * Compares against the default title that handleTag keeps when the title element is missing or
     * empty.
     */
    public boolean isUnknownTitle() {
        return (_title.equals(UNKNOWN_TITLE));
    }


    /**
     * Builds URIs from each object's thumbnail or full art, keeping input order. Objects with
     * neither are skipped and strings rejected by java.net.URI are logged, so the result can be
     * shorter than the input.
     */
    public static List<URI> getAlbumArtURIThumbnailOrDefault(List<DIDLObject> didlObjects)
    {
        List<URI> albumArtURIs = new ArrayList<URI>();
        for (DIDLObject didlObject : didlObjects) {
            String artURI = didlObject.getAlbumArtURIThumbnailOrDefault();
            if (artURI != null) {
                try {
                    albumArtURIs.add(new URI(artURI));
                } catch (URISyntaxException e) {
                    log.warning("invalid URL: " + artURI);
                }
            }

        }
        return albumArtURIs;
    }

    public boolean isPlayable() {
        return true;
    }

    /**
     * NullItem is compared by identity, so only that shared instance is excluded, not other items
     * with equal fields.
     */
    public boolean isDefinedMusicItem() {
        return this != DIDLItem.NullItem
                && _upnpClassId == DIDLObject.ITEM_MUSIC
                && !isUnknownArtist()
                && !isUnknownTitle();
    }

    /**
     * Returns the first four characters only if they parse as an int. E.g. "1999-05-01" gives
     * "1999", while "99" or "c. 1999" gives null.
     */
    public String getYearIfPossible() {
        if (_date == null)
            return null;

        if (_date.length() < 4)
            return null;

        String substr = _date.substring(0, 4);
        try {
            Integer.parseInt(substr);
        } catch (NumberFormatException e) {
            return null;
        }

        return substr;
    }
}
