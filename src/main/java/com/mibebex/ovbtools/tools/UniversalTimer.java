/*
 * Runs a task after a delay, using the Timer thread only as a trigger; each run is posted to the
 * Handler given in the constructor, so the task executes on that Handler's thread. setTask must be
 * called before any schedule call, or scheduling throws. When repeating is on, each finished run
 * schedules the next one with the current timeout, so runs are spaced from the end of the previous
 * run. cancel removes the pending TimerTask, a run already posted to the Handler, and a delayed
 * reschedule, while the Timer thread itself stays alive.
 */
package com.mibebex.ovbtools.tools;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class UniversalTimer extends Timer {

    private Handler handler;

    private int timeout = 1000;

    private boolean repeating = false;

    private Runnable task;

    private TimerTask timerTask;

    private Runnable postedTask, delayedSchedule;

    public UniversalTimer(Handler handler) {
        this.handler = handler;
    }

    public UniversalTimer setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public UniversalTimer setTask(final Runnable thetask) {
        // Replacing the task drops any pending or posted run of the old one, so the old task
        // cannot fire after the swap.
        if (timerTask != null) timerTask.cancel();
        handler.removeCallbacks(postedTask);
        task = new Runnable() {
            @Override
            public void run() {
                handler.post(postedTask = new Runnable() {
                    @Override
                    public void run() {
                        thetask.run();
                        if (repeating) schedule();
                    }
                });
            }
        };
        return this;
    }

    public UniversalTimer setRepeating(boolean repeating) {
        this.repeating = repeating;
        return this;
    }

    public void schedule() {
        schedule(timeout);
    }

    public void scheduleNow() {
        schedule(0);
    }

    public void schedule(int timeout) {
        if (task == null) throw new RuntimeException("no task supplied");

        // A fresh TimerTask is built on every call because java.util.Timer refuses to schedule the
        // same TimerTask twice.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        };
        schedule(timerTask, timeout);
    }

    public void reschedule() {
        // This calls the overridden cancel, not Timer.cancel, so the timer stays usable for the
        // schedule that follows.
        cancel();
        schedule();
    }

    public void reschedule(int timeout) {
        cancel();
        // The delay is counted on the Handler, then schedule(0) runs the task at once; the stored
        // timeout is unchanged, so later repeats still use it.
        handler.postDelayed(delayedSchedule = new Runnable() {
            @Override
            public void run() {
                schedule(0);
            }
        }, timeout);
    }

    @Override
    public void cancel() {
        if (timerTask != null) timerTask.cancel();
        // A run already handed to the Handler and a waiting reschedule are dropped as well.
        handler.removeCallbacks(postedTask);
        handler.removeCallbacks(delayedSchedule);
    }
}
