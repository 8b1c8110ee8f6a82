/*
 * Manages one UPnP event subscription for a single service. start asks the subclass's
 * createCallback for a SubscriptionCallback and hands it to the control point, and stop ends it
 * and clears it. A non-null callback field marks an active subscription. While enabled is false,
 * start and stop both return at once.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.linn.LinnRendererListener;

import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.meta.Service;

public abstract class LinnServiceSubscriber {
	protected static final Logger logger = Logger.getLogger(LinnServiceSubscriber.class.getName());

	protected ControlPoint controlPoint;
	protected Service service;
	protected LinnRendererListener device;
	protected SubscriptionCallback callback = null;
	protected boolean enabled = true;

	public LinnServiceSubscriber(ControlPoint controlPoint, Service service, LinnRendererListener device) {
		super();
		this.controlPoint = controlPoint;
		this.service = service;
		this.device = device;
	}

	public void start() {
		if (!enabled)
			return;

		if (callback == null) {
			callback = createCallback();
			// A subclass that returns null has no events to follow, so nothing is executed and
			// callback stays null.
			if (callback == null)
				return;
			
			controlPoint.execute(callback);

			logger.info(String.format("started subscription callback for service %s", service));
		}
		else
			logger.warning(String.format("subscription callback for service %s already started", service));
	}

	protected abstract SubscriptionCallback createCallback();

	public void stop() {
		if (!enabled)
			return;

		if (callback != null) {
			callback.end();
			callback = null;
			logger.info(String.format("stopped subscription callback for service %s", service));
		}
		else
			logger.warning(String.format("subscription callback for service %s already stopped or not subscribed to service", service));
	}

	/**
	 * Disabling while subscribed leaves the callback running, because stop then returns before
	 * ending it.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

}
