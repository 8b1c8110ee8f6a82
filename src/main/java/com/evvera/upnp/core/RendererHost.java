/*
 * Empty interface; BaseRenderer stores one as its host but calls nothing.
 */
package com.evvera.upnp.core;

public interface RendererHost {

}
