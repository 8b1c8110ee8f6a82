/*
 * Empty marker interface; it declares no methods at all.
 */
package com.evvera.upnp.core;

public interface Listener {

}
