/*
 * Drives an Ic2DevFeaturesUpdater on Robolectric's paused main looper and reads the looper's next
 * scheduled task time to check that disabling and re-enabling keeps the original due time. The
 * expected due time shows a 10000 ms repeat interval.
 */
package com.dralenia.android.incontrol.communication.updater;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.dralenia.android.incontrol.component.Profile;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A paused updater, when resumed, waits only what remains of its interval, and runs at once when
 * that time has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterResumeTest {
    @Test
    public void resumeKeepsTheScheduledTime() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Ic2DevFeaturesUpdater updater = new Ic2DevFeaturesUpdater(RuntimeEnvironment.getApplication(),
                new Profile(1, "appliance.example", "Lab", false), "o1", 11, 101, null);
        updater.setEnabled(true);
        updater.startAfterRepeatInterval();
        // The time the first run is due, measured from when it was started.
        long due = SystemClock.uptimeMillis() + 10000;

        // After 4 s, a pause and resume must keep the same due time, leaving 6 s rather than
        // starting a new 10 s.
        looper.idleFor(Duration.ofMillis(4000));
        updater.setEnabled(false);
        updater.setEnabled(true);
        assertEquals(due, looper.getNextScheduledTaskTime().toMillis());

        updater.setEnabled(false);
        // Paused past the due time, the updater is scheduled for the current time as soon as it is
        // resumed.
        looper.idleFor(Duration.ofMillis(10000));
        updater.setEnabled(true);
        assertEquals(SystemClock.uptimeMillis(), looper.getNextScheduledTaskTime().toMillis());
        updater.setObsoleted();
    }
}
