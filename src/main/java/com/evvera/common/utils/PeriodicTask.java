/*
 * Runs runCycle over and over on its own thread, sleeping intervalMs between cycles. When a cycle
 * returns true, onTick is handed to a TaskExecutor, and the thread waits until it has run there.
 * startTask sets the running flag and starts the thread; stopTask clears it and interrupts any
 * sleep or wait. Consecutive exceptions are counted and can stop the task.
 */
package com.evvera.common.utils;

import java.util.logging.Logger;

import org.jupnp.model.action.ActionException;

public abstract class PeriodicTask extends Thread implements Idleable {
	private static final Logger logger = Logger.getLogger(PeriodicTask.class.getName());

    private TaskExecutor executor;

	private long intervalMs = 0;
	private int failureCount = 0;
	private int maxFailures = -1;

	protected volatile boolean running = false;
	private boolean frozen = false;

    public PeriodicTask() {
        super();
        if (useExecutor())
            executor = TaskExecutor.createDefault();
    }

    public PeriodicTask(String name) {
        super(name);
        if (useExecutor())
            executor = TaskExecutor.createDefault();
    }

    /**
     * Called inside the constructor, before subclass fields are set, so an override should return
     * a constant.
     */
    public boolean useExecutor() {
        return true;
    }

    public void setInterval(long interval) {
		intervalMs = interval;
	}

	public void setMaxFailures(int maxFailures) {
		this.maxFailures = maxFailures;
	}

	public boolean isRunning() {
		return running;
	}

    @Override
    public boolean isIdle() {
        return !isRunning();
    }

    public void startTask() {
		// Set before start() so the loop does not see false and exit at once.
		running = true;
		start();
		logger.info("started task " + getName());
	}

	public void stopTask() {
		if (!running)
			return;

		running = false;
		interrupt();
		logger.info("stopping task " + getName());
	}

	protected class TaskRunner implements Runnable
    {
        @Override
        public void run()
        {
            // Rechecked because onTick runs later on the executor thread, after stopTask may have
            // cleared the flag.
            if (running)
                onTick();
        }
    }

    TaskRunner taskRunner = new TaskRunner();
	
	@Override
	public void run() {
		while (running) {
			try {
				if (!frozen) {
				    if (runCycle() && useExecutor())
                        executor.execute(taskRunner);
					failureCount = 0;
				} else
					logger.info("freezed task: " + getName() + " task");
				// An interval of 0 makes the task end after one cycle without an exception; a
				// failing cycle still loops and retries at once.
				if (intervalMs == 0)
					return;
				Thread.sleep(intervalMs);
			} catch (InterruptedException e) {
				frozen = false;
			} catch (Exception e) {
				logger.warning(String.format("%s: %s", getName(), e));
				failureCount++;
				// With the default of -1 this never matches the rising count, so the task keeps
				// retrying after every failure.
				if (failureCount == maxFailures) {
					logger.info(String.format(
							"%s: max failure count reached (%d), stopping task", getName(), maxFailures));
					running = false;
				} else {
					try {
						Thread.sleep(intervalMs); // don't propagate interrupt
					} catch (InterruptedException e1) {
					}
				}
			}
		}
	}

	// runs on task thread
	protected abstract boolean runCycle() throws InterruptedException,
			ActionException;

	// runs on event thread IF useExecutor
	protected void onTick() {
	}
}
