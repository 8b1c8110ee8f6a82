/*
 * Reads playback time from a Linn Time service on request instead of by event subscription;
 * createCallback returns null, so the inherited start never subscribes.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.core.TimeInfo;
import com.evvera.upnp.linn.LinnRendererListener;
import com.evvera.upnp.utils.action.ReflectiveResultCallback;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class LinnTimeService extends LinnServiceSubscriber {
	@Override
	protected SubscriptionCallback createCallback() {
		return null;
	}

	public LinnTimeService(ControlPoint controlPoint, Service service, LinnRendererListener device) {
		super(controlPoint, service, device);
	}

	public TimeInfo getTime() throws ActionException {
        // Invokes the Time action and returns its outputs as a TimeInfo; action failures surface
        // as ActionException.
        return new ReflectiveResultCallback<TimeInfo>(controlPoint, service, "Time", TimeInfo.class).executeAndGet();
	}
}
