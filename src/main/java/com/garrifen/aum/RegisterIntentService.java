/*
 * Intent service whose handler does nothing, so every intent it receives is consumed with no
 * effect.
 */
package com.garrifen.aum;

import android.app.IntentService;
import android.content.Intent;

public class RegisterIntentService extends IntentService
{
    private static final String TAG = "BlueLIB";

    public RegisterIntentService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }

}
