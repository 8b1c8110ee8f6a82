/*
 * Collects a renderer's sources in the order added and finds the first one of Playlist type.
 */
package com.evvera.upnp.linn.service;

import java.util.ArrayList;
import java.util.List;

public class SourceList {
	private final List<Source> sources = new ArrayList<Source>();

	public void addSource(Source source) {
		sources.add(source);
	}

	/**
	 * The first source of type "Playlist", or null.
	 */
	public Source getPlaylistSource() {
		for (Source source : sources) {
			// Comparing from the literal side lets a source with a null type simply not match.
			if ("Playlist".equals(source.type))
				return source;
		}
		return null;
	}
}
