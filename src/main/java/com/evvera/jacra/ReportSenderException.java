/*
 * Failure to deliver a crash report, wrapping the I/O or JSON error.
 */
package com.evvera.jacra;

public class ReportSenderException extends Exception {

    public ReportSenderException(String message, Throwable cause) {
        super(message, cause);
    }
}
