package com.evvera.upnp.linn.service;

/**
 * One source of a renderer, such as its Playlist.
 */
public class Source {
	public final String name;
	public final String type;
	public final String visible;
	public final long index;

	public Source(String name, String type, String visible, long index) {
		this.name = name;
		this.type = type;
		this.visible = visible;
		this.index = index;
	}
}
