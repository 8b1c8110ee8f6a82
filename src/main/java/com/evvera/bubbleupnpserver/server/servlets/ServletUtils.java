/*
 * Helpers shared by the servlets: Windows sleep control through a native call, and error responses
 * that are logged before they are sent. IOException from sendError and from other callers is
 * rethrown unchecked through rethrow.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.WinDef;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

public class ServletUtils {
	private static final Logger logger = Logger.getLogger(ServletUtils.class.getName());

	public static void preventSleep() {
		// On other platforms both sleep methods do nothing.
		if (!Platform.isWindows())
			return;

		try {
			MyKernel32.INSTANCE.SetThreadExecutionState(new WinDef.DWORD(MyKernel32.ES_CONTINUOUS | MyKernel32.ES_AWAYMODE_REQUIRED | MyKernel32.ES_SYSTEM_REQUIRED));
		} catch (Throwable e) {
			logger.warning("startPreventSleeping failed: " + e);
		}
	}

	public static void allowSleep() {
		if (!Platform.isWindows())
			return;

		try {
			MyKernel32.INSTANCE.SetThreadExecutionState(new WinDef.DWORD(MyKernel32.ES_CONTINUOUS));
		} catch (Throwable e) {
			logger.warning("stopPreventSleeping failed: " + e);
		}
	}

	public static void sendServerError(HttpServletResponse resp, String errorStr) 
    {
    	sendStatusError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorStr);    		
    }
	
	public static void sendNotFound(HttpServletResponse resp, String errorStr) 
    {
    	sendStatusError(resp, HttpServletResponse.SC_NOT_FOUND, errorStr);    		
    }

	private static void sendStatusError(HttpServletResponse resp, int status, String errorStr) 
    {
    	logger.warning(errorStr);
    	try
		{
			// sendError commits the response, which ScaledImageServlet checks through isCommitted.
			resp.sendError(status, errorStr);
		}
		catch (IOException e)
		{
			// passed on unchecked so callers need not declare it
			throw ServletUtils.<RuntimeException>rethrow(e);
		}    	    		
    }

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		// The cast to T is erased, so the original checked exception is thrown unchanged; the
		// return type lets callers write "throw rethrow(e)" so the compiler sees the branch end.
		throw (T) e;
	}
}
