/*
 * Callback taking a changed value and whether it is the last change.
 */
package com.evvera.upnp.core;

public interface StateListener
{
	public void onValueChanged(String value, boolean lastChange);
}
