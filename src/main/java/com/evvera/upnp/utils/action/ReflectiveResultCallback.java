/*
 * Builds a result object by reflection from all output arguments of an action. success creates
 * targetClass through its public no-argument constructor and reads its public static String array
 * fieldNames. It then assigns the i-th output value to the public field named by the i-th entry,
 * unwrapping UnsignedVariableInteger values. The finally block always counts the latch down, so
 * the waiting caller wakes whether or not the object was filled.
 */
package com.evvera.upnp.utils.action;

import java.lang.reflect.Field;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedVariableInteger;

public class ReflectiveResultCallback<T> extends ResultActionCallback<T> {
	private final static Logger log = Logger.getLogger(ReflectiveResultCallback.class.getName());

	protected Class targetClass;
	
	public ReflectiveResultCallback(ControlPoint controlPoint, Service service, String actionName, Class targetClass) throws ActionNotFoundException {
		super(controlPoint, service, actionName);
		this.targetClass = targetClass;	
	}

	@Override public void success(ActionInvocation invocation) {
		ActionArgumentValue[] outputValues = invocation.getOutput();

		try {
			try {
				// If construction fails, result stays null so executeAndGet() throws. The finally block
				// still releases the waiter.
				result = (T) targetClass.getConstructor().newInstance();
			} catch (Exception e) {	
				log.warning(e.toString());
				return;
			}

			String[] fieldNames;
			try {
				fieldNames = (String[]) targetClass.getField("fieldNames").get(null);
			} catch (Exception e) {
				result = null;
				log.warning(e.toString());
				return;
			}

			// Mapping is by position: with fieldNames {"a", "b"}, the first output goes to field a
			// and the second to field b, whatever the arguments are named.
			int i = 0;
			for (ActionArgumentValue value:outputValues) {
				String name = fieldNames[i++];
				Field f = null;
				Object resultValue = null;
				// A field that is missing or rejects the value is logged and left at its default;
				// the remaining outputs are still assigned.
				try {
					f = targetClass.getField(name);

					if (value.getValue() instanceof UnsignedVariableInteger) {
						resultValue = ((UnsignedVariableInteger) value.getValue()).getValue();
					} else {				
						resultValue = value.getValue();
					}
					f.set(result, resultValue);
				} catch (Exception e) {	
					log.warning(name +  "=" + value.toString() + ": " + e.toString() + " class=" + (resultValue != null ? resultValue.getClass().getName() : ""));
				} 				
			}
		} finally {
			latch.countDown();
		}
	}	
}
