/*
 * Holds a named set of video transcoding arguments kept in the application's options, serialized
 * with Simple XML as a "profile" element with uuid, name and args. persist adds the profile to the
 * store when its uuid is not yet known and then saves. remove deletes the profile and saves. Both
 * return the profile so calls can be chained.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;

import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "profile")
public class VideoTranscodeProfile {
    @Element(required = true)
    private String uuid = UUID.randomUUID().toString();

    @Element(required = true)
    private String name;

    @Element(required = true)
    private String args;

    private int _version = 0;

    public static VideoTranscodeProfile findVideoTranscodeProfile(String id) {
        return Main.getInstance().getOptions().getVideoTranscodeProfile(id);
    }

    public String getId() {
        return uuid;
    }

    public Integer getVersion() {
        return _version;
    }

    public VideoTranscodeProfile persist() {
        _version++;
        // The uuid lookup decides between insert and update: an unknown uuid adds this object to
        // the store, while a known one only saves the store.
        if (findVideoTranscodeProfile(uuid) == null) // new entry
            Main.getInstance().getOptions().addVideoTranscodeProfile(this);
        Main.getInstance().getOptions().save();
        return this;
    }

    public VideoTranscodeProfile remove() {
        // Saving right after removal keeps the saved options in step with the in-memory list.
        Main.getInstance().getOptions().removeVideoTranscodeProfile(this);
        Main.getInstance().getOptions().save();
        return this;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }
}
