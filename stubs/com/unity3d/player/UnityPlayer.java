/*
 * Stand-in for the Unity engine's UnityPlayer, which the game provides at run time. It is not the
 * engine: it holds the current activity and logs each message the game's scripts would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Logs one line naming the object, the method and the message. */
    public static void UnitySendMessage(String object, String method, String message) {
        // Unity calls the named script method; this stub doesn't.
        Log.i("Unity", "UnitySendMessage " + object + "." + method + "(" + message + ")");
    }
}
