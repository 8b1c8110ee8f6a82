/*
 * Completes an action whose result is its first output argument. success fetches that argument's
 * value, unwraps an UnsignedVariableInteger to its plain number and passes it to setResult.
 * setResult stores the value and releases the caller waiting in executeAndWait.
 */
package com.evvera.upnp.utils.action;

import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedVariableInteger;

public class FirstOutputCallback<T> extends ResultActionCallback<T> {
	private static Logger log = Logger.getLogger(FirstOutputCallback.class.getName());
	
	public FirstOutputCallback(ControlPoint controlPoint, Service service, String actionName) throws ActionNotFoundException {
		super(controlPoint, service, actionName);	
	}

	@Override public void success(ActionInvocation invocation) { 
		ActionArgument argument = invocation.getAction().getFirstOutputArgument();
		ActionArgumentValue outputArgument = invocation.getOutput(argument);
		Object value = null;
		// A missing output leaves value null. setResult() still releases the waiter, and executeAndGet()
		// then throws.
		if (outputArgument == null) {
			log.warning("cannot get output argument: " + argument);
		} else {
			 if (outputArgument.getValue() instanceof UnsignedVariableInteger) { 
				 value = ((UnsignedVariableInteger) outputArgument.getValue()).getValue(); 
			 } else {
				 value = outputArgument.getValue();
			 }
		}
		// The cast is unchecked because of type erasure, so a mismatch with T only shows up where
		// the caller uses the returned value.
		setResult((T) value);
	}	
}
