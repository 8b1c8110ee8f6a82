package com.evvera.upnp.core;

/**
 * The outputs of a Linn Time action, in order.
 */
public class TimeInfo {
	public final static String[] fieldNames = { "trackCount", "duration", "seconds" };
	public long trackCount;
	public long duration;
	public long seconds;
}
