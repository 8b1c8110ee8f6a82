/*
 * Base for a GENA event subscription on one service. It logs the event library's callbacks, and it
 * hands received events and invalid messages to the subclass's onStateChanged and onInvalidXml
 * through a task executor shared by all instances. Calling end marks the subscription as ended,
 * which makes isIdle true and makes queued event deliveries return without dispatching.
 */
package com.evvera.upnp.core;

import com.evvera.common.utils.Idleable;
import com.evvera.common.utils.TaskExecutor;

import java.util.Map;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.UnsupportedDataException;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;

public abstract class ServiceSubscription  extends SubscriptionCallback implements Idleable
{
	private static final Logger LOG = Logger.getLogger(ServiceSubscription.class.getName());
	
	protected ControlPoint controlPoint;
	/**
	 * Static, so one executor serves every subscription.
	 */
	protected static TaskExecutor executor = TaskExecutor.createDefault();

	abstract protected void onStateChanged(Map<String, StateVariableValue> values);
	protected void onInvalidXml(RemoteGENASubscription subscription, String message, Exception e) {}
	
	/**
	 * Volatile because end writes it while runnables on the executor read it, possibly on another
	 * thread.
	 */
	protected volatile boolean ended;

	public ServiceSubscription(Service service, ControlPoint controlPoint)
	{
		super(service);		
		this.controlPoint = controlPoint;
	}

	@Override
	public void end()
	{
		executor.interrupt();
		// The flag is set before super.end, so any event runnable that runs afterwards returns at
		// the ended check.
		ended = true;
		super.end();
	}

	@Override
	public boolean isIdle() { return ended; }

    @Override
    public void established(GENASubscription subscription)
    {
		LOG.info("Established subscription " + subscription.getSubscriptionId() + " on service " + getService() + " of device " + service.getDevice());
    }
    
    @Override
    protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) 
    {
		LOG.warning(defaultMsg);
    }

	@Override
	public void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception)
	{
		// A null subscription is reported as a local subscription failure; otherwise the report
		// names the remote subscription by its id.
		if (subscription != null) {
			LOG.warning("Failed Establishing " + "Remote subscription " + subscription.getSubscriptionId() + " on service " + getService() + " of device " + service.getDevice() + ": " + createDefaultFailureMessage(responseStatus, exception));
		} else {
			LOG.warning("Failed Establishing " + "Local subscription on service " + getService() + " of device " + service.getDevice() + ": " + createDefaultFailureMessage(responseStatus, exception));
		}
	}

	@Override
    public void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus) 
	{}
	
	@Override
	protected void invalidMessage(final RemoteGENASubscription subscription, final UnsupportedDataException ex) 
	{
		// The unparsable payload carried by the exception is cast to String and passed on as the
		// raw XML.
		executor.runNowOrPost(new Runnable() {
			@Override
			public void run() {
				onInvalidXml(subscription, (String) ex.getData(), ex);				
			}
		});
	}

	@Override
	public void eventsMissed(GENASubscription subscription, int missedEvents) 
	{}
	
	@Override
	protected void eventReceived(final GENASubscription subscription)
	{
		executor.runNowOrPost(new Runnable() {
			@Override
			public void run() {
				
				// Events still queued when end was called are discarded here.
				if (ended) return;
				logEvent(subscription);
				onStateChanged(subscription.getCurrentValues());
			}
		});
	}

	private void logEvent(GENASubscription subscription) {

		String friendlyName =subscription.getService().getDevice().getDetails().getFriendlyName();
		// Only devices whose friendly name contains OpenHome get their evented values logged.
		if (friendlyName == null || !friendlyName.contains("OpenHome")) {
			return;
		}
        for (Object name : subscription.getCurrentValues().keySet())
        {
            LOG.info(String.format("%s: %s: %s", friendlyName, name, subscription.getCurrentValues().get(name)));
        }
		
	}

	protected boolean hasVariables(Map<String, StateVariableValue> values, String... keys) 
	{
		// Stops and logs at the first missing key; with no keys given, it returns true.
		for (String key : keys) {
			if (!values.containsKey(key))
			{
				LOG.warning("could not find evented variable " + key);
				return false;
			}
		}
		return true;
	}	
}
