package com.evvera.bubbleupnpserver.server;

/** checked wrapper for another exception */
@SuppressWarnings("serial")
public class WrappedException extends Exception {

    /**
     * The given exception is kept as the cause.
     */
    public WrappedException(Exception wrapped) {
        super(wrapped);
    }

}
