/*
 * Holds the description of an available application release, built from a map of loose values,
 * with a download URL that is kept only on Windows and adjusted there to the way the server is
 * running.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;

import java.util.HashMap;

import org.jupnp.util.OS;

public class AppDescription {
    private String _version;
    private int _versionCode;
    private String _changelog;
    private String _downloadURL;

    public AppDescription() {
    }

    public AppDescription(HashMap values) {
        _version = (String) values.get("version");
        // The cast unboxes an Integer, so a map without a "versionCode" entry throws
        // NullPointerException here.
        _versionCode = (Integer) values.get("versionCode");
        _changelog = (String) values.get("changelog");
        _downloadURL = (String) values.get("downloadURL");
        // On Windows the base URL gets a suffix chosen by run mode: base "x" becomes
        // "x-installer.exe" when running as a Windows service and "x-distrib.zip" otherwise. On
        // any other OS the URL is set to null.
        if (OS.checkForWindows()) {
            if (Main.getInstance().isRunAsWindowsService())
                _downloadURL += "-installer.exe";
            else
                _downloadURL += "-distrib.zip";
        } else
            _downloadURL = null;
    }


    @CalculatedField
    public String getVersion() {
        return _version;
    }

    @CalculatedField
    public int getVersionCode() {
        return _versionCode;
    }

    @CalculatedField
    public String getChangelog() {
        return _changelog;
    }

    @CalculatedField
    public String getDownloadURL() {
        return _downloadURL;
    }
}
