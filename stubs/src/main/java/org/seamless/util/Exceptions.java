package org.seamless.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the members of the seamless library's Exceptions that jUPnP's own
 * org.jupnp.util.Exceptions lacks.
 */
public class Exceptions {

    public static String getBackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Rethrows a NullPointerException, a programming error that callers must not swallow.
     */
    public static void throwIfNPE(Throwable t) {
        if (t instanceof NullPointerException) {
            throw (NullPointerException) t;
        }
    }
}
