/*
 * Tests UniversalTimer on a Handler for the main looper, using real time. waitOnMainLooper sleeps
 * in 20 ms steps and runs the looper's due work after each step, so posted runs happen once their
 * delay has passed. task adds the running thread to runs, and the tests check that list for count
 * and thread.
 */
package com.mibebex.ovbtools.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UniversalTimerTest {
    private final List<Thread> runs = new ArrayList<Thread>();

    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            runs.add(Thread.currentThread());
        }
    };

    /**
     * Main-looper work runs here only through these idle() calls. The loop ends once at least
     * millis of wall time has gone by.
     */
    private void waitOnMainLooper(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void runsTheTaskOnTheHandlerAfterTheTimeoutOnceOrRepeating() throws InterruptedException {
        UniversalTimer once = new UniversalTimer(new Handler(Looper.getMainLooper())).setTimeout(300).setTask(task);
        once.schedule();
        waitOnMainLooper(100);
        assertEquals(0, runs.size());
        // About 800 ms in total have now passed, well over the 300 ms timeout. Exactly one run is
        // expected, on the main looper's thread.
        waitOnMainLooper(700);
        assertEquals(1, runs.size());
        assertSame(Looper.getMainLooper().getThread(), runs.get(0));

        UniversalTimer repeating = new UniversalTimer(new Handler(Looper.getMainLooper())).setTimeout(50).setRepeating(true).setTask(task);
        repeating.schedule();
        // Waits for at least four repeats, capped at 100 rounds, then stops the repeating by
        // clearing the flag.
        for (int i = 0; i < 100 && runs.size() < 4; i++) {
            waitOnMainLooper(50);
        }
        repeating.setRepeating(false);
        assertTrue(runs.size() >= 4);
    }

    @Test
    public void aNewTaskDropsThePendingRunOfTheOldOne() throws InterruptedException {
        final List<String> ran = new ArrayList<String>();
        UniversalTimer timer = new UniversalTimer(new Handler(Looper.getMainLooper())).setTimeout(200).setTask(new Runnable() {
            @Override
            public void run() {
                ran.add("old");
            }
        });
        timer.schedule();
        // Replacing the task before the 200 ms timeout must drop the pending run. The new task is
        // not run in its place either.
        timer.setTask(task);
        waitOnMainLooper(600);
        assertEquals(0, ran.size());
        assertEquals(0, runs.size());
    }

    @Test
    public void cancelAndRescheduleDropRunsAlreadyUnderWay() throws InterruptedException {
        UniversalTimer timer = new UniversalTimer(new Handler(Looper.getMainLooper())).setTask(task);
        // Sleeping without idling leaves the immediate run queued, and cancel must remove it
        // before the looper runs.
        timer.scheduleNow();
        Thread.sleep(200);
        timer.cancel();
        waitOnMainLooper(300);
        assertEquals(0, runs.size());

        // Two reschedules in a row must leave one pending run. idleMainLooper advances
        // Robolectric's clock by the 100 ms delay.
        timer.reschedule(100);
        timer.reschedule(100);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitOnMainLooper(300);
        assertEquals(1, runs.size());
    }
}
