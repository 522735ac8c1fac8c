/*
 * Runs a subclass's process() repeatedly on its own daemon thread, waiting scheduleTime
 * milliseconds after each run ends before the next one starts. start creates the executor and
 * schedules the first run at once, and stop shuts the executor down. Both check whether the
 * current executor has terminated, so repeated start calls add no second schedule.
 */
package com.zoho.waf.agent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WAFAgentScheduleTask implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(WAFAgentScheduleTask.class.getName());

    private ScheduledExecutorService scheduledExecutorService;
    private final String name;
    private final long scheduleTime;

    public WAFAgentScheduleTask(String name, long scheduleTime) {
        this.name = name;
        this.scheduleTime = scheduleTime;
    }


    /**
     * Declared final so subclasses put their work in process(). A run that throws is logged, so
     * the executor keeps the later runs.
     */
    @Override
    public final void run() {
        try {
            process();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Scheduled task " + name + " failed", e);
        }
    }

    protected abstract void process();

    public void start() {

        // shutdownNow does not wait for termination, so a start just after stop may find the old
        // executor not yet terminated and schedule nothing.
        if (scheduledExecutorService == null || scheduledExecutorService.isTerminated()) {

            scheduledExecutorService = newScheduledExecutorService(this.name);
			scheduledExecutorService.scheduleWithFixedDelay(this, 0, this.scheduleTime, TimeUnit.MILLISECONDS);
        }
    }
    
    public boolean isRunning()
    {
    	if (this.scheduledExecutorService != null && !this.scheduledExecutorService.isTerminated())
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }

    public void stop() {
        if(isRunning()){
            // shutdownNow interrupts a run in progress and drops any pending run.
            scheduledExecutorService.shutdownNow();
        }
    }

    /*
     * Generate scheduled executor service with daemon thread
     */
    private ScheduledExecutorService newScheduledExecutorService(String name) {

        return Executors.newSingleThreadScheduledExecutor( new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r)
            {
                Thread thread = new Thread(r, name);
                // Daemon threads do not keep the JVM alive at exit.
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
