package com.dralenia.android.incontrol.communication.updater;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

/**
 * Base class for periodically updating component in IC2.
 * The class references a {@link Runnable} implementation internally,
 * provides API to start/stop/obsolete the updater,
 * and some methods to optionally alter the polling behaviour.
 *
 * The updater internally manages a {@link Handler} to handle the
 * polling.
 */
abstract class Ic2BaseUpdater {
    /**
     * Set once by each subclass constructor; start() and setEnabled(false) both pass it to the
     * handler.
     */
    private Runnable runnable;
    protected int retryMs = 5 * 1000;
    protected int intervalMs = 10 * 1000;
    private boolean enabled = false;
    protected boolean obsoleted = false; // obsoleted indicates the updater cannot be reused.
    private long lastStartTime = 0L;

    /**
     * Uses the main looper, so every run of the runnable happens on the main thread.
     */
    @NonNull
    private Handler handler = new Handler(Looper.getMainLooper());
    protected void setRunnable(Runnable action) {
        runnable = action;
    }

    private void start(long delay) {
        if (obsoleted) return;
        // Any pending run is cancelled first, so at most one run is queued at a time. A disabled
        // updater is left with nothing queued.
        handler.removeCallbacks(runnable);
        if (!enabled) return;
        if (delay > 0) {
            handler.postDelayed(runnable, delay);
            // Records when the run is due, not when it was scheduled. For example, a 10000 ms
            // delay at uptime 50000 stores 60000.
            lastStartTime = SystemClock.uptimeMillis() + delay;
        } else {
            handler.post(runnable);
            lastStartTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Schedule to start the polling with the polling interval, in milliseconds.
     */
    public void startAfterRepeatInterval() {
        start(intervalMs);
    }

    /**
     * Schedule to start the polling after the retry delay,
     * which is shorter than the polling interval.
     */
    protected void startAfterRetryDelay() {
        start(retryMs);
    }

    /**
     * Start polling immediately.
     */
    protected void startNow() {
        start(0L);
    }

    /**
     * Set the enable flag of the updater.
     * When the enable flag is true, the {@link Runnable} will be run.
     *
     * Setting the enable flag will not affect the {@link #obsoleted} flag.
     * An obsoleted updater remains disabled even when later set to enabled.
     * @param enabled true to enable.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (isEnabled()) {
            long delay = 0;
            // Zero means nothing was ever scheduled, so the first enable runs immediately.
            if (lastStartTime != 0) {
                delay = lastStartTime-SystemClock.uptimeMillis();
            }
            start(delay);
        } else {
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
        }
    }

    /**
     * Whether the updater is currently enabled.
     * The updater is disabled if it is set obsoleted.
     * @return true if {@link #enabled} is true and updater has not been set obsoleted.
     */
    public boolean isEnabled() {
        return enabled && !obsoleted;
    }

    /**
     * Mark the updater obsoleted.
     * Updater is marked as disabled when being obsoleted.
     */
    public void setObsoleted() {
        // Set before disabling so that no later setEnabled(true) can reschedule the runnable.
        obsoleted = true;
        setEnabled(false);
    }

    protected boolean isObsoleted() {
        return obsoleted;
    }
}
