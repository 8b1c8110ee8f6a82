/*
 * Represents a DIDL-Lite container node in a browse tree. It holds its children in a DIDLLite
 * collection, tracks whether they were loaded and walks parent links for paths and ancestor
 * lookups. Adding children re-sorts them when sorting is enabled and can set their parent to this
 * container. commit and smartReorder infer from parsed artists or from the children whether the
 * container is a music album, and choose an ordering. Parsing reads the childCount attribute, and
 * serialization wraps the inherited output in a container element.
 */
package com.evvera.upnp.utils.didl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DIDLContainer extends DIDLObject {
    private final static Logger log = Logger.getLogger(DIDLContainer.class.getName());
    protected static final String ID_PREFIX_SEPARATOR = "separator/";

    public boolean isDynamic() { return false; }
    public boolean isLoaded() { return _isLoaded; }

    /**
     * Returns true as soon as any child is present, even if loading has not finished.
     */
    public boolean isPartiallyLoaded() {
        if (isLoaded())
            return true;
        return (_children.getCount() > 0);
    }

    /**
     * Unloading also empties the children and drops the cached duration, so getDuration recomputes
     * it after the next load.
     */
    public void setLoaded(boolean isLoaded) {
        _isLoaded = isLoaded;
        if (!_isLoaded) {
            clear();
            _duration = -1;
        }
    }

    /**
     * Depth-first: child containers are unloaded before this container's setLoaded(false) clears
     * the list that held them.
     */
    public void setUnloadedRec() {
    	for (DIDLContainer container: _children.getContainers())
    		container.setUnloadedRec();
    	setLoaded(false);
    }
    
    protected DIDLLite _children = new DIDLLite();
    protected boolean _isLoaded = false;
    protected boolean _isSorted = false;

    protected long _duration = -1;

    public DIDLContainer(String id) {
        super();
        _id = id;
        _upnpClassId = CONTAINER;
    }

    /**
     * A separator is recognised only by the id prefix, not by its class id.
     */
    public boolean isSeparator() {
        return _id.startsWith(ID_PREFIX_SEPARATOR);
    }

    public DIDLContainer() {
        super();
    }

    public void setSorted(boolean isSorted) {
        _isSorted = isSorted;
        sort();
    }

    /**
     * Sorts only when sorting is enabled; addObject, addChildren, commit and setSorted call it so
     * the children stay ordered after each change.
     */
    protected void sort() {
        if (_isSorted)
            _children.sort();
    }


    /**
     * Stays -1 unless a parsed childCount attribute holds a valid integer.
     */
    public int _childCount = -1;

    public int getChildCount() {
        return _childCount;
    }

    public DIDLLite getChildren() { return _children; }

    @Override public boolean isContainer() { return true; }

    public boolean isVirtual() { return false; }

    protected boolean _isEditable = false;
    public boolean isEditable() { return _isEditable; }
    public void setEditable(boolean isEditable) { _isEditable = isEditable; }

   @Override
    public void commit(ParseState parseState) {
        // Only a generic container is refined. One album artist among the parsed artists turns it
        // into a music album; a second one turns it back into a plain container and stops the
        // scan. For example, two album artists give CONTAINER.
        if (_upnpClassId == CONTAINER) {
            for (Artist artist:parseState.artists) {
                if (artist.isAlbumArtist()) {
                    if (_upnpClassId == CONTAINER_ALBUM_MUSICALBUM) {
                        // more than one album artist --> leave as container
                        _upnpClassId = CONTAINER;
                        break;
                    }
                    _upnpClassId = CONTAINER_ALBUM_MUSICALBUM;
                }
            }
        }

        super.commit(parseState);
        sort();
    }

    /**
     * Does not reset _duration; only setLoaded(false) does that.
     */
    public void clear() {
        _children.clear();
        _isLoaded = false;
    }


    public void addObject(DIDLObject object, boolean setParent) {
        _children.addObject(object);
        sort();

        if (setParent)
            object.setParent(this);
    }

    public void removeObject(DIDLObject object) {
        _children.removeObject(object);
    }

    public void removeObjectAtPosition(int position) {
        _children.removeObjectAtPosition(position);
    }

    public void moveObject(int origin, int destination) {
        _children.moveObject(origin, destination);
    }

    public void addChildren(DIDLLite children) {
        addChildren(children, true);
    }

    public void addChildren(DIDLLite children, boolean setParent) {
        _children.addAll(children);
        sort();

        if (setParent) {
            for (DIDLObject object : children.getObjects()) {
                object.setParent(this);
            }
        }
    }

    public void reparentChildren() {
        for (DIDLObject object : _children.getObjects())
            object.setParent(this);
    }

    /**
     * Collects ids from this container up to, but not including, the root, ordered from the top.
     * For root > A > B, B yields [A, B], and the root itself yields an empty list.
     */
    public ArrayList<String> getPath() {
        ArrayList<String> path = new ArrayList();
        DIDLContainer rover = this;

        while (!rover.isRoot()) {
            path.add(0, rover.getId());
            rover = rover.getParent();
        }
        return path;
    }

    /**
     * Resolves ids one level at a time, starting below this container. Because of the cast, each
     * id before the last must name a child container. A null or empty path returns null.
     */
    public DIDLObject getObjectByPath(List<String> path) {
        if (path != null && !path.isEmpty()) {
            String id = path.get(0);
            List<String> subPath = path.subList(1, path.size());
            DIDLObject object = _children.getObjectById(id);
            if (object != null && !subPath.isEmpty()) {
                return ((DIDLContainer) object).getObjectByPath(subPath);
            }
            return object;
        }
        return null;
    }

    public boolean isRoot() {
        if (_parent == null)
            return true;

        return false;
    }


    /**
     * Requires a generic container that holds only items, at least one of them music. Non-music
     * items are ignored, and every music item must share the album key of the first one.
     */
    public boolean inferIsMusicAlbum() {
        if (_upnpClassId == CONTAINER_ALBUM_MUSICALBUM) {
            log.info("inferIsMusicAlbum: already a music album");
            return true;
        }

        if (_upnpClassId != CONTAINER) {
            log.info("inferIsMusicAlbum: has a specific container type");
            return false;
        }

        if (!containsItemsOnly()) {
            log.info("inferIsMusicAlbum: not containing items only");
            return false;
        }

        List<DIDLItem> musicItems = DIDLUtils.filterByClassId(_children.getItems(), ITEM_MUSIC);
        if (musicItems.isEmpty()) {
            log.info("inferIsMusicAlbum: no music items");
            return false;
        }
        String firstAlbum = musicItems.get(0).getAlbumKey();

        for (DIDLItem item:musicItems) {
            if (!item.getAlbumKey().equals(firstAlbum)) {
                return false;
            }
        }

        log.info("inferIsMusicAlbum: inferred music album");

        return true;
    }	

    public boolean isEmpty() {
        if (_children.getCount() == 0)
            return true;

        return false;
    }

    /**
     * The result is a new container with no parent whose id is the search string, and addChildren
     * sets the parent of every match to it.
     */
    public DIDLContainer search(String searchString) {
        DIDLContainer outputContainer = new DIDLContainer(searchString);
        outputContainer.setUpnpClassId(_upnpClassId);

        outputContainer.addChildren(_children.search(searchString));
        outputContainer.setLoaded(true);

        return outputContainer;
    }

    /**
     * An unloaded container reports -1. The sum is cached after the first call until
     * setLoaded(false); clear() or adds do not reset it.
     */
    public long getDuration() {
        if (!isLoaded())
            return -1;
        if (_duration != -1)
            return _duration;
        _duration = 0;
        for (DIDLItem item:_children.getItems()) {
            _duration += item.getDuration();
        }

        return _duration;
    }

    public boolean containsItemsOnly() {
        if (_children.getContainers().isEmpty() && !_children.getItems().isEmpty())
            return true;

        return false;
    }

    public boolean containsContainerOnly() {
        if (!_children.getContainers().isEmpty() && _children.getItems().isEmpty())
            return true;

        return false;
    }

    /**
     * Returns false when any container is present or there are no items; otherwise every item must
     * have exactly classId.
     */
    public boolean containsItemsOnly(int classId) {
        if (!containsItemsOnly())
            return false;

        for (DIDLItem item:_children.getItems()) {
            if (item.getUpnpClassId() != classId)
                return false;
        }

        return true;
    }

    protected boolean isSmartReorderable() {
        return true;
    }

    /**
     * Playlists keep their order. A container holding only containers is sorted alphabetically
     * unless it is the root. A container holding only items gets a track-number sort when it is an
     * inferred album, or an alphabetical sort when allHaveClassId reports music or video;
     * otherwise it is left unsorted. Mixed content stays unsorted.
     */
    public void smartReorder() {
        if (!isSmartReorderable()) {
            log.info("smartReorder: not smart reorderable: no sorting");
            return;
        }

        if (_upnpClassId == CONTAINER_PLAYLIST) {
            log.info("smartReorder: playlist: no sorting");
            return;
        }

        if (containsContainerOnly()) {
            if (!this.isRoot()) {
                _children.sort();
                log.info("smartReorder: containers only, alpha sort");
            } else
                log.info("smartReorder: containers only, not sorting root folder");
        } else if (containsItemsOnly()) {
            if (inferIsMusicAlbum()) {
                if (_children.sortByTrackNumber()) {
                    log.info("smartReorder: inferred music album: tracknumber sort");
                } else {
                    // fall back on the DLNA server sorting
                    log.info("smartReorder: inferred music album, no track numbers or duplicate track numbers: no sorting");
                }
            } else if (DIDLUtils.allHaveClassId(_children.getItems(), ITEM_MUSIC)) {
                log.info("smartReorder: non-playlist, music items only: alpha sort");
                _children.sort();
            } else if (DIDLUtils.allHaveClassId(_children.getItems(), ITEM_VIDEO)) {
                log.info("smartReorder: non-playlist, video items only: alpha sort");
                _children.sort();
            } else {
                log.info("smartReorder: items only: no sorting");
            }
        } else {
            log.info("smartReorder: mixed items and containers: no sorting");
        }
    }

    /**
     * The walk starts at this container, so a container counts as its own parent here.
     */
    public boolean hasParent(DIDLContainer parentToMatch) {
        DIDLContainer currParent = this;

        while (currParent != null) {
            if (currParent == parentToMatch)
                return true;

            currParent = currParent.getParent();
        }

        return false;
    }

    public DIDLContainer getRootParent() {
        DIDLContainer currParent = this;

        // Follows parent links until a container has none, and returns this container when it has
        // no parent.
        while (currParent.getParent() != null)
            currParent = currParent.getParent();

        return currParent;
    }


    @Override
    protected void handleAttributes(XmlPullParser parser) {
        super.handleAttributes(parser);

        // A missing or non-numeric attribute leaves _childCount unchanged.
        String countValue = parser.getAttributeValue(null, "childCount");

        if (countValue != null) {
            try {
                _childCount = Integer.parseInt(countValue);
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Delegates to parse with the element name container; the inherited parse and handleAttributes
     * fill in the fields.
     */
    public DIDLContainer(XmlPullParser parser, ParseState parseState) throws IOException, XmlPullParserException {
        parse(parser, parseState, "container");
    }

    @Override
    public void serialize(XmlSerializer serializer, DIDLLite.DIDLSerializeContext context) throws IOException {
        serializer.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "container");
        super.serialize(serializer, context);
        serializer.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "container");
    }

    /**
     * As in hasParent, the search checks this container itself before climbing.
     */
    public DIDLContainer getParentById(String parentId) {
        DIDLContainer result = this;
        while (result != null) {
            if (result.getId().equals(parentId))
                return result;
            result = result.getParent();
        }

        return null;
    }
}
