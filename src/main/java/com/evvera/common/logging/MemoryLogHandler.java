package com.evvera.common.logging;

import com.evvera.common.utils.LRULinkedHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Keeps the most recent formatted records in memory, at most nbMaxRecords, evicting the earliest
 * first.
 */
public class MemoryLogHandler extends Handler {
    private LRULinkedHashMap<Long, String> records;
    private long sequence = 0;

    public MemoryLogHandler(Formatter formatter, int nbMaxRecords) {
        setFormatter(formatter);
        this.records = new LRULinkedHashMap<>(nbMaxRecords);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (isLoggable(record)) {
            String message = getFormatter().format(record);
            // Keys come from an ever-increasing counter, so each put adds a new entry and eviction
            // drops the earliest published record.
            this.records.put(this.sequence++, message);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    /**
     * Copy of the map values, oldest first, taken under the handler's lock so that records
     * published meanwhile cannot break its reader.
     */
    public synchronized Collection<String> getMessages() {
        return new ArrayList<>(this.records.values());
    }
}
