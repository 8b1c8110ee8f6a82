package com.evvera.upnp.core;

import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.LocalService;

/**
 * Service manager for a LocalService that initializes itself on construction.
 */
public class LocalServiceManager<T> extends DefaultServiceManager<T>
{
	protected LocalServiceManager(LocalService<T> localService)
	{
		super(localService);
        // Runs before any subclass constructor body or field initializer has executed.
        init();
	}
}
