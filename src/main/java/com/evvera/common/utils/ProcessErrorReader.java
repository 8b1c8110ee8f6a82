/*
 * Drains a process's error stream on whatever thread runs it and keeps the first 65535 bytes as
 * text for getErrorOutput.
 */
package com.evvera.common.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

// read process error output, maxing out at 64k

public class ProcessErrorReader implements Runnable {

    Process process;
    StringWriter errorOutput = new StringWriter();

    public ProcessErrorReader(Process process) {
        this.process = process;
    }

    @Override
    public void run() {
        InputStream is = new BufferedInputStream(process.getErrorStream());
        int n;
        int counter = 0;

        try {
            while ((n = is.read()) != -1) {
                // Reading continues past the cap so the stream is read to its end; each byte
                // becomes one char of the same value, with no charset decoding.
                if (counter < 65535)
                    errorOutput.write(n);
                counter++;
            }
        } catch (IOException e) {
        }
    }

    public String getErrorOutput() {
        return errorOutput.toString();
    }
}
