package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Stand-in for the seamless library's logging helper (not served by any registry).
 */
public class LoggingUtil {

    /**
     * Replaces the root logger's handlers with the given ones; null entries are skipped.
     */
    public static void resetRootHandler(Handler... handlers) {
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        for (Handler handler : handlers) {
            if (handler != null) {
                root.addHandler(handler);
            }
        }
    }
}
