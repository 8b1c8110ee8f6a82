package org.boris.winrun4j;

/**
 * Plain stand-in for the Windows service host's exception (winrun4j).
 */
public class ServiceException extends Exception {

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
