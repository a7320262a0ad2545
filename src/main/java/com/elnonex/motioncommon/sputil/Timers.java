/*
 * Posts each timer as a Runnable on a Handler bound to the main Looper, so expiries run on that
 * thread and, under Robolectric, only as the Looper is advanced. getFreeId registers a proc, set
 * arms its timer and stopTimer cancels any pending run.
 */
package com.elnonex.motioncommon.sputil;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Timers on the main Looper: each id is tied to the proc whose execProc it calls on expiry.
 */
public class Timers {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Timer> timers = new ArrayList<>();

    /**
     * Ids are positions in the list, 0, 1, 2 in call order; kind and name have no effect on them.
     */
    public int getFreeId(TimerExpiredProc proc, int kind, String name) {
        timers.add(new Timer(proc, timers.size()));
        return timers.size() - 1;
    }

    /**
     * Arms timer id to expire every ms milliseconds, count times, or until stopTimer when count
     * is -1.
     */
    public void set(int id, int count, long ms) {
        Timer timer = timers.get(id);
        // Removes any pending run first, so calling set again restarts the timer instead of
        // posting it twice.
        handler.removeCallbacks(timer);
        timer.remaining = count;
        timer.ms = ms;
        handler.postDelayed(timer, ms);
    }

    public void stopTimer(int id) {
        handler.removeCallbacks(timers.get(id));
    }

    private class Timer implements Runnable {
        final TimerExpiredProc proc;
        final int id;
        int remaining;
        long ms;

        Timer(TimerExpiredProc proc, int id) {
            this.proc = proc;
            this.id = id;
        }

        @Override
        public void run() {
            // re-armed before the call, so that execProc may stop it
            if (remaining == -1 || --remaining > 0)
                handler.postDelayed(this, ms);
            // With count 2, the first run leaves 1 and re-posts, the second leaves 0 and does not,
            // giving two calls in all.
            proc.execProc(id);
        }
    }
}
