/*
 * Turns a playlist file on disk into an editable, playable, unsorted container and writes its
 * children back to that file. The constructor passes the absolute path to the superclass and keeps
 * it as the save path. savePlaylist serializes the current children through LinnPlaylist.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.jupnp.registry.Registry;
import org.xmlpull.v1.XmlPullParserException;

public class PlaylistContainer extends DIDLContainer {
    private static final Logger logger = Logger.getLogger(PlaylistContainer.class.getName());
    protected Registry registry;
    protected String filePath;

    public PlaylistContainer(File file, Registry registry) {
        super(file.getAbsolutePath());
        setFilePath(file.getAbsolutePath());
        // Keeps the text before the first dot, so "My.Mix.xml" gives "My".
        setTitle(file.getName().split("[.]")[0]);
        setUpnpClassId(CONTAINER_PLAYLIST);
        setSorted(false);
        setEditable(true);

        this.registry = registry;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public boolean isPlayable() {
        return true;
    }

    @Override
    public boolean isDynamic() {
        return true;
    }

    /**
     * Overwrites the file at filePath with the current children. Serialization and write errors
     * propagate to the caller.
     */
    public void savePlaylist() throws IOException, XmlPullParserException {
        LinnPlaylist pl = new LinnPlaylist(_children.getItems());
        NetworkUtils.writeFile(filePath, pl.serialize());
        logger.info("saved file " + filePath + " ok: " + _children.getCount() + " items");
    }
}
