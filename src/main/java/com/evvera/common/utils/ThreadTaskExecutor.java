/*
 * Sends tasks to one ThreadTaskQueue that every instance shares through a static field, which
 * setTaskQueue must fill before any dispatch or thread check. Tasks run only when the queue's
 * owner thread calls runNextTask.
 */
package com.evvera.common.utils;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

public class ThreadTaskExecutor extends TaskExecutor {
    private static final Logger logger = Logger.getLogger(ThreadTaskExecutor.class.getName());
    private static ThreadTaskQueue taskQueue;

    public static void setTaskQueue(ThreadTaskQueue queue) {
        taskQueue = queue;
    }
    
    private static class LatchedTask implements Runnable {
        private Runnable task;
        CountDownLatch latch;
        public LatchedTask(Runnable task, CountDownLatch latch) {
            this.task = task;
            this.latch = latch;
        }
        @Override
        public void run() {
            try {
                task.run();
            } finally {
                // Counted down in finally so a task that throws still releases the thread blocked
                // in execute.
                if (latch != null)
                    latch.countDown();
            }
        }
    };
    
    @Override
    protected void dispatch(Runnable task, CountDownLatch latch) {
        taskQueue.enqueue(new LatchedTask(task, latch));
    }

    @Override
    protected boolean isOnExecutorThread() {
        return taskQueue.isOwnerThread();
    }
}
