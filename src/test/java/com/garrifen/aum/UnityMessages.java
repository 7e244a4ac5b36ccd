package com.garrifen.aum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** What the Unity stand-in logged: the messages that the game would receive. */
final class UnityMessages {
    private UnityMessages() {
    }

    /** The last message sent to target ("Object.Method"), or null. */
    static String last(String target) {
        // Messages are logged as "UnitySendMessage Obj.OnPermission(true)", which gives "true":
        // the text between prefix and the final ")".
        String prefix = "UnitySendMessage " + target + "(";
        String message = null;
        // All entries are scanned, so the latest match wins.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                message = item.msg.substring(prefix.length(), item.msg.length() - 1);
            }
        }
        return message;
    }

    /** Runs the UI thread's posted work until background work has let condition come true. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep each: about ten seconds before failing.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Waits for the first message to target and returns the latest one; fails on timeout.
     */
    static String await(final String target) throws InterruptedException {
        idleUntil(() -> last(target) != null);
        return last(target);
    }
}
