/*
 * Runs a single UPnP action synchronously on top of the jupnp callback model. executeAndWait
 * clears the previous outcome, creates a fresh latch, hands the callback to the control point and
 * blocks until success or failure counts the latch down or the timeout expires. run records the
 * worker thread, so a timeout or an interrupt of the waiting thread can interrupt the worker.
 * After a failure, the call sleeps one second and repeats itself while retries remain; otherwise
 * it turns the stored failure into an ActionException.
 */
package com.evvera.upnp.utils.action;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Service;
import org.jupnp.model.profile.ClientInfo;

public class BaseActionCallback extends ActionCallback {
	private final static Logger log = Logger.getLogger(BaseActionCallback.class.getName()); 

	/**
	 * A new latch is created on every executeAndWait call, and success or failure counts it down
	 * once to wake the waiting caller.
	 */
	protected CountDownLatch latch;	
	protected ControlPoint controlPoint;
	private ActionException failure;
	private String failureMessage;
	private UpnpResponse failureResponse;
	/**
	 * Copied from defaultTimeout when the instance is created, so a later change to defaultTimeout
	 * affects only callbacks created afterwards.
	 */
	private int timeout = defaultTimeout;
	/**
	 * Decremented on each retry and never restored, so retries are used up across all calls on the
	 * same instance.
	 */
	private int retryCount = 0;
	
	/**
	 * Written by the worker thread in run and read by the waiting thread in interruptExecution,
	 * hence volatile.
	 */
	private volatile Thread executingThread;
		
	public BaseActionCallback(ControlPoint controlPoint, Service service, String actionName) throws ActionNotFoundException {
		super(new ActionInvocation(findAction(service, actionName), new ClientInfo()));
		this.controlPoint = controlPoint;
	}

	/**
	 * Static because it runs inside the super constructor argument, before the instance exists; a
	 * missing action makes construction throw instead of producing a callback with no action.
	 */
	private static Action findAction(Service service, String actionName) throws ActionNotFoundException {
		Action action = service.getAction(actionName);
		if (action == null) {
			log.warning("action not found: " + actionName);
			throw new ActionNotFoundException(service, actionName);
		}
		return action;
	}

	public void setTimeout(int timeout) { // milliseconds
		this.timeout = timeout;
	}
	
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	
	public static class InterruptedActionException extends ActionException {
		public InterruptedActionException(String actionName) {
			super(-1, "Interrupted action: " + actionName);
		}
	}

	public static class ActionNotFoundException extends ActionException {
		public Service service;
		public String actionName;
		public ActionNotFoundException(Service service, String actionName) {
			super(-1, "");
			this.service = service;
			this.actionName = actionName;
		}
	}
	
	public void executeAndWait() throws ActionException {
		String actionName = actionInvocation.getAction().getName();
		failure = null;
		failureMessage = null;
		failureResponse = null;
		// Clearing the previous outcome first keeps a failure from an earlier call from being
		// thrown again.
		latch = new CountDownLatch(1);
		controlPoint.execute(this);
		try {
			if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
				interruptExecution();
				throw new ActionException(-1, "Action Timeout");
			}
		} catch (InterruptedException e) {
			interruptExecution();
			throw new InterruptedActionException(actionName);
		}
		if (failure != null) {
			// With retryCount 2, a failing action runs up to three times, one second apart, and
			// the last failure is thrown.
			if (retryCount > 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					throw new InterruptedActionException(actionName);
				}
				--retryCount;			
				log.warning(String.format("retrying action %s on failure (%s)", actionName, failure));
				executeAndWait();
				return;
			}
			throw failure;
		}
		// got no failure ActionException, but still an action error
		if (failureResponse != null)
			throw new ActionException(-1, failureResponse.getResponseDetails());
	
		if (failureMessage != null)
			throw new ActionException(-1, failureMessage);
	}

	@Override
    public void run() {
		String actionName = actionInvocation.getAction().getName();

		executingThread = Thread.currentThread();
		Thread.currentThread().setName(actionName + "-run");

		// an interrupted router lock acquisition is only logged
		try { 
			super.run();
		} catch(RuntimeException e) {
			if (e.getCause() instanceof InterruptedException) {
				log.warning(String.format("action execution interrupted: %s: %s", actionName, e.getMessage()));
				return;
			}

			throw e;
		}	finally {
	    	executingThread = null;
		}		
	}
	
	protected void interruptExecution() {
		// Reading the field once into a local avoids a null dereference if run's finally block
		// clears it between the check and the interrupt.
		Thread thread = executingThread;
		if (thread == null)
			return;

		thread.interrupt();
		executingThread = null;
	}
	
	@Override
	public void success(ActionInvocation invocation) {
		latch.countDown();
	}
	
	/**
	 * Argument errors are logged and swallowed rather than thrown, so the action still executes
	 * with whatever inputs were accepted.
	 */
	public void setInput(String name, Object value) {
		try {
			getActionInvocation().setInput(name, value);
		} catch (Exception e) {
			log.warning(String.format("cannot add argument %s=%s: %s", name, value, e));
		}
	}
	
	@Override
	public void failure(ActionInvocation invocation, UpnpResponse response, String defaultMessage) {			
		// executingThread is null once interruptExecution has run, so failures reported after a
		// timeout or an interrupt are not logged.
		if (executingThread != null)
			log.warning(String.format("%s: %s", actionInvocation.getAction().getName(), defaultMessage));

		if (failure != null)
			failure.printStackTrace();
		
		failureMessage = defaultMessage;
		failure = actionInvocation.getFailure();
		failureResponse = response;
		latch.countDown();
	}	
	
	public static int defaultTimeout = 10000;	// milliseconds
}
