package dalneNia.bangladesh.playback;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a screen's tick (such as blinking the current time while paused) every half second on the
 * main thread, from start() until stop().
 */
public final class ProgressTicker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public ProgressTicker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a ticker already running starts over. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
