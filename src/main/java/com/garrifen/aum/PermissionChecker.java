/*
 * Checks the phone state, storage and camera permissions for Unity and reports "true" or "false"
 * to a Unity object and method given by the caller. DoCheck reports "true" at once when every
 * permission is already granted. Otherwise it asks for all three through a permission-request
 * helper, and that helper's listener shows a toast and then sends the answer. A single shared
 * instance is created lazily by GetInstance. All work goes through UnityPlayer.currentActivity, so
 * a Unity activity must be current when DoCheck runs.
 */
package com.garrifen.aum;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.example.captain_miao.grantap.CheckPermission;
import com.example.captain_miao.grantap.listeners.PermissionListener;
import com.unity3d.player.UnityPlayer;

public class PermissionChecker
{
    private static PermissionChecker _Instance = null;

    public static PermissionChecker GetInstance()
    {
        if(_Instance == null)
        {
            _Instance = new PermissionChecker();
        }

        return _Instance;
    }

    public void DoCheck(final String passUnityObject, final String passUnityMethod)
    {
        //permission Check
        boolean phoneStateGranted = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean storageGranted = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Camera starts as granted and is checked only on Android 6.0 and later, where permissions
        // are granted at runtime.
        boolean cameraGranted = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                cameraGranted = false;
            }
        }

        // One missing permission is enough to request all three again, including those already
        // granted.
        if (!phoneStateGranted || !storageGranted || !cameraGranted)
        {
            PermissionListener permissionlistener = new PermissionListener()
            {
                @Override
                public void permissionGranted()
                {
                    ShowToastMsg(GetResString(R.string.google_permission_ok));
                    OnCallBackForUnityMsg(passUnityObject, passUnityMethod, "true");
                }

                @Override
                public void permissionDenied()
                {
                    ShowToastMsg(GetResString(R.string.google_permission_no));

                    OnCallBackForUnityMsg(passUnityObject, passUnityMethod, "false");
                }
            };


            String str[] = {android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA};

            // The helper shows the rationale text before asking, the denial text afterwards, and
            // offers a button to the app settings.
            CheckPermission.from(UnityPlayer.currentActivity)
                    .setPermissions(str)
                    .setPermissionListener(permissionlistener)
                    .setRationaleMsg(R.string.PERMISSION_DESCRIPT)
                    .setDeniedMsg(R.string.PERMISSION_DENY_NOTI)
                    .setGotoSettingButton(true)
                    .check();

        }
        else
        {
            //모든 권한 부여 받음..
            OnCallBackForUnityMsg(passUnityObject, passUnityMethod, "true");
        }
    }

    private void OnCallBackForUnityMsg(String passUnityObject, String passUnityMethod, String msg)
    {
        UnityPlayer.UnitySendMessage(passUnityObject, passUnityMethod, msg);
    }

    /**
     * Posts the toast to the UI thread so it can be called from any thread the listener runs on.
     */
    private void ShowToastMsg(final String msg)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private String GetResString(int resID)
    {

        // A negative resource id gives an empty string instead of a lookup.
        if(resID < 0)
        {
            return "";
        }

        return UnityPlayer.currentActivity.getString(resID);
    }
}
