package com.evvera.upnp.linn.service;

public class InfoService {
	/**
	 * Display details of the playing track; -1 marks an unknown number.
	 */
	public static class Details {
		public String codec;
		public boolean lossless;
		public long samplerate;
		public long bitrate;
		public long bitdepth;
	}
}
