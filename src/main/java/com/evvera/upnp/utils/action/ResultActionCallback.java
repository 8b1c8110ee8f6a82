package com.evvera.upnp.utils.action;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

/**
 * {@link BaseActionCallback} sub class that waits for the action and returns its result.
 *
 * @param <T> the result type
 */
public abstract class ResultActionCallback<T> extends BaseActionCallback {

	protected T result = null;
		
	public ResultActionCallback(ControlPoint controlPoint, Service service, String actionName) throws ActionNotFoundException {
		super(controlPoint, service, actionName);	
	}

	/**
	 * A null result, from a failed conversion or a missing output, is thrown as an ActionException
	 * rather than returned.
	 */
	public T executeAndGet() throws ActionException {
		executeAndWait();
		if (result == null) 
			throw new ActionException(-1, "unexpected: action got null return value");
		return result;
	}
	
	/**
	 * Counting down releases executeAndWait(), so the result must be assigned first.
	 */
	protected void setResult(T result) {
		this.result = result;
		latch.countDown();
	}	
}
