package com.evvera.common.logging;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Writes every record to stdout, flushed at once.
 */
public class SystemOutLoggingHandler extends StreamHandler {

    public SystemOutLoggingHandler() {
        this(new LogFormatter());
    }

    public SystemOutLoggingHandler(Formatter formatter) {
        super(System.out, formatter);
        // the root logger's level decides, as for the log file
        setLevel(Level.ALL);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }

    @Override
    public synchronized void close() {
        // stdout stays open for the rest of the program
        flush();
    }
}
