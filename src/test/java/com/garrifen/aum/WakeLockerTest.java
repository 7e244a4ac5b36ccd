/*
 * Tests that WakeLocker.Acquire takes a screen-bright wake lock, that a second Acquire keeps that
 * same lock instead of creating another, and that OnRelease lets it go.
 */
package com.garrifen.aum;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WakeLockerTest {
    @Test
    public void acquireHoldsOneScreenLockUntilRelease() {
        Context context = RuntimeEnvironment.getApplication();
        WakeLocker.Acquire(context);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The flags are read by reflection from mFlags because WakeLock offers no getter for them.
        int flags = ReflectionHelpers.getField(lock, "mFlags");
        assertTrue((flags & PowerManager.SCREEN_BRIGHT_WAKE_LOCK) != 0);

        WakeLocker.Acquire(context);
        // The same object shows that the second Acquire created no new lock.
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());

        WakeLocker.OnRelease();
        assertFalse(lock.isHeld());
    }
}
