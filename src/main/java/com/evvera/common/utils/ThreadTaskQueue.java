/*
 * Holds tasks for the thread that constructed the queue: other threads enqueue, and that owner
 * pulls and runs them one at a time with runNextTask.
 */
package com.evvera.common.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ThreadTaskQueue {
    private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private Thread ownerThread;

    public ThreadTaskQueue() {
        ownerThread = Thread.currentThread();
    }


    public void runNextTask() throws InterruptedException {
        // Waits at most 500 ms and returns without running anything if nothing arrived, so a
        // caller's loop regains control at least every half second.
        Runnable task = queue.poll(500, TimeUnit.MILLISECONDS);
        if (task != null )
            task.run();
    }
    
    public void enqueue(Runnable task) {
        try {
            queue.put(task);
        } catch (InterruptedException e) {
            // the queue is unbounded, so the task is still queued and the interrupt kept
            queue.offer(task);
            Thread.currentThread().interrupt();
        }
    }

    public boolean isOwnerThread() {
        if (this.ownerThread != Thread.currentThread())
            return false;
        
        return true;
    }
}
