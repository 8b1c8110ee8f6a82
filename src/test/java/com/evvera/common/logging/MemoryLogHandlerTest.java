/*
 * Checks that a loop over getMessages is unaffected by records logged during it: the loop sees
 * only the two earlier lines, and a fresh call afterwards sees all four.
 */
package com.evvera.common.logging;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.Test;

public class MemoryLogHandlerTest {

    @Test
    public void reportLinesSurviveARecordPublishedWhileTheyAreRead() {
        MemoryLogHandler handler = new MemoryLogHandler(new LogFormatter(), 100);
        Logger log = Logger.getAnonymousLogger();
        // Detached from parent handlers so the records reach only the in-memory handler.
        log.setUseParentHandlers(false);
        log.addHandler(handler);
        log.info("first");
        log.info("second");

        List<String> read = new ArrayList<>();
        for (String line : handler.getMessages()) {
            read.add(line);
            log.info("meanwhile");
        }

        assertEquals(2, read.size());
        assertEquals(4, handler.getMessages().size());
    }
}
