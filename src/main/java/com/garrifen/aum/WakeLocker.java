/*
 * Keeps the screen on and bright through one shared static wake lock. Acquire creates a lock only
 * when none is held, either with a timeout or until released. OnRelease releases the lock and
 * clears the reference.
 */
package com.garrifen.aum;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class WakeLocker
{
    private static PowerManager.WakeLock mLocker = null;

    public static void Acquire(Context context, long timeSec)
    {
        // While a stored lock is still held, further Acquire calls do nothing.
        if(mLocker != null && mLocker.isHeld()) return;

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The flags turn the screen on when the lock is taken and leave it on briefly after
        // release; the tag is the caller's class name.
        mLocker = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                 PowerManager.ON_AFTER_RELEASE, context.getClass().getName());
        // timeSec is in seconds and becomes milliseconds; 30 gives a 30000 ms timeout, while zero
        // or a negative value holds the lock until OnRelease.
        if(timeSec > 0) mLocker.acquire(timeSec * 1000);
        else mLocker.acquire();
    }

    public static void Acquire(Context context)
    {
        Acquire(context, 0);
    }

    public static void OnRelease()
    {
        if(mLocker == null || !mLocker.isHeld()) return;

        try
        {
            mLocker.release();
            // The reference is cleared only after a successful release; if release throws, the
            // failure is logged and the lock stays stored.
            mLocker = null;
        }
        catch (Throwable t)
        {
            Log.d("WakeLocker", "OnRelease Fail");
        }
    }
}
