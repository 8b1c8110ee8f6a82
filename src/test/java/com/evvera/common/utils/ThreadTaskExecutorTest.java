package com.evvera.common.utils;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadTaskExecutorTest {

    /**
     * The main loop's queue, run on a thread of its own as Main runs it: a task handed in by an
     * interrupted thread still runs, and a task that throws still releases the caller of execute.
     */
    @Test(timeout = 20000)
    public void queuedTasksRunAndReleaseTheirCaller() throws Exception {
        final ThreadTaskQueue[] queue = new ThreadTaskQueue[1];
        final CountDownLatch ready = new CountDownLatch(1);
        Thread loop = new Thread() {
            @Override
            public void run() {
                queue[0] = new ThreadTaskQueue();
                ready.countDown();
                try {
                    while (true)
                        queue[0].runNextTask();
                } catch (InterruptedException e) {
                }
            }
        };
        loop.start();
        ready.await();
        ThreadTaskExecutor.setTaskQueue(queue[0]);
        TaskExecutor executor = new ThreadTaskExecutor();

        final CountDownLatch ran = new CountDownLatch(1);
        Thread.currentThread().interrupt();
        executor.post(new Runnable() {
            @Override
            public void run() {
                ran.countDown();
            }
        });
        assertTrue(Thread.interrupted());
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        executor.execute(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("task failed");
            }
        });
        loop.join();
    }
}
