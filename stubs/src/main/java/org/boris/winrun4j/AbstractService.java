package org.boris.winrun4j;

/**
 * Plain stand-in for the Windows service host's base class (winrun4j, Windows only). The host
 * calls serviceMain once and serviceRequest for each control code it receives; a stop or a
 * system shutdown sets the shutdown flag.
 */
public abstract class AbstractService {
    public static final int SERVICE_CONTROL_STOP = 1;
    public static final int SERVICE_CONTROL_SHUTDOWN = 5;

    protected volatile boolean shutdown = false;

    public int serviceRequest(int control) {
        if (control == SERVICE_CONTROL_STOP || control == SERVICE_CONTROL_SHUTDOWN) {
            shutdown = true;
        }
        return 0;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public abstract int serviceMain(String[] args) throws ServiceException;
}
