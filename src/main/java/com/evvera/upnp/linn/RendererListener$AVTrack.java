package com.evvera.upnp.linn;

/**
 * A track in a renderer's played, queued or history list. The name is the one BaseRenderer
 * imports.
 */
public class RendererListener$AVTrack {
}
