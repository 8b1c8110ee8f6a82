/*
 * Formats each java.util.logging record as one line: thread name, level, time elapsed since this
 * formatter was created, simple source class name, then the message, with any stack trace appended
 * below. pad cuts or space-pads every column to a fixed width, so fields line up from line to
 * line.
 */
package com.evvera.common.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
    /**
     * Reference point for the elapsed-time column, taken when the formatter is constructed.
     */
    long startTime = System.currentTimeMillis();

    @Override
    public String format(LogRecord rec) {
        StringBuffer buf = new StringBuffer(180);
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        buf.append("[").append(pad(Thread.currentThread().getName(), 16)).append("] ");
        buf.append(pad(rec.getLevel().toString(), 8));
        buf.append(" - ");
        // The difference in millis is printed as a UTC clock time, so 65,250 ms after start reads
        // 00:01:05.250.
        buf.append(pad(dateFormat.format(new Date(rec.getMillis() - this.startTime)), 12));
        buf.append(" - ");
        String[] parts = rec.getSourceClassName().split("[.]");
        if (parts.length > 0) {
            buf.append(pad(parts[parts.length - 1], 28));
            buf.append(": ");
        }
        buf.append(formatMessage(rec));
        buf.append("\n");
        Throwable throwable = rec.getThrown();
        if (throwable != null) {
            StringWriter sink = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sink, true));
            buf.append(sink.toString());
        }
        return buf.toString();
    }

    /**
     * Returns exactly len characters: longer text is cut, so pad("WARNING", 3) gives "WAR", and
     * shorter text gets trailing spaces.
     */
    public String pad(String data, int len) {
        if (data.length() > len) {
            return data.substring(0, len);
        }
        StringBuffer tmp = new StringBuffer(len);
        tmp.append(data);
        int delta = len - data.length();
        for (int i = 0; i < delta; i++) {
            tmp.append(" ");
        }
        return tmp.toString();
    }
}
