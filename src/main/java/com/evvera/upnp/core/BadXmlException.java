/*
 * Exception for a device message whose XML could not be handled; it keeps the raw XML and appends
 * it to the toString output.
 */
package com.evvera.upnp.core;

import org.jupnp.model.meta.Device;

public class BadXmlException extends DeviceMessageException 
{
	String xml;

	public BadXmlException (Device device, Exception e, String msg, String xml)
	{
		super (device, e, msg);
		this.xml = xml;
	}
	
	@Override
	public String toString() 
	{
		String out = super.toString();
		out += String.format("bad XML: %s", xml);
		return out;
	}
}
