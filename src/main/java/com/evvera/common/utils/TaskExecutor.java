/*
 * Runs work on one designated thread; subclasses supply how a task reaches that thread and how to
 * tell whether the caller is already on it. execute waits for the task through a CountDownLatch,
 * post returns at once, and runNowOrPost runs the task inline when possible.
 */
package com.evvera.common.utils;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

public abstract class TaskExecutor {
    private static final Logger logger = Logger.getLogger(TaskExecutor.class.getName());

    Thread callerThread;
    
    protected abstract void dispatch(Runnable task, CountDownLatch latch);
    protected abstract boolean isOnExecutorThread();

    public void interrupt() {
        if (callerThread == null)
            return;
        callerThread.interrupt();
        
    }

    public void execute(Runnable task) throws InterruptedException {
        callerThread = Thread.currentThread();
        // Running inline here is required, because waiting on the latch from the executor thread
        // would block the only thread that could count it down.
        if (isOnExecutorThread()) {
            task.run();
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        dispatch(task, latch);
        latch.await();
    }

    public void runNowOrPost(Runnable r) {
        if (isOnExecutorThread()) {
            r.run();
            return;
        }
        post(r);
    }
    
    public void post(Runnable r) {
        dispatch(r, null);
    }

    /**
     * Returns null if the Android class cannot be loaded or created.
     */
    public static TaskExecutor createDefault() {
        if (!NetworkUtils.isAndroid)
            return new ThreadTaskExecutor();

        try {
            Class<?> handlerClass = Class.forName("com.evvera.android.utils.ThreadExecutorImpl");
            return (TaskExecutor) handlerClass.newInstance();
        } catch (Exception e) {
            logger.severe("cannot instantiate Android thread executor");
            e.printStackTrace();
            return null;
        }
    }

}
