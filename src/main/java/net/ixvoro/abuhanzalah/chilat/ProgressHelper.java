/*
 * Repeats the runnable every 500 ms through a Handler bound to the thread that creates the helper,
 * so blink always runs on that thread, usually the main one.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.os.Handler;

/**
 * Runs the runnable it is given at a steady pace until stopped: the screens blink the elapsed
 * time with it while paused.
 */
public class ProgressHelper {
    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler();
    private final Runnable blink;
    /**
     * Reposts itself after each run, so the chain continues until removeCallbacks; the first blink
     * comes 500 ms after startBlinking, not at once.
     */
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public ProgressHelper(Runnable blink) {
        this.blink = blink;
    }

    void startBlinking() {
        // Removing first keeps a single chain: two calls to startBlinking would otherwise blink
        // twice as often.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, PERIOD_MILLIS);
    }

    void stopBlinking() {
        handler.removeCallbacks(repeat);
    }
}
