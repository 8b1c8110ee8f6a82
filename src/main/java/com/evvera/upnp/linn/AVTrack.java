package com.evvera.upnp.linn;

/**
 * A track in a renderer's played, queued or history list.
 */
public class AVTrack {
}
