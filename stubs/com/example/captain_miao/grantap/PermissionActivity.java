/*
 * Stand-in for the GrantAp permission library's transparent activity: shows the rationale where
 * Android says one is due, requests the permissions and reports to the pending listener.
 */
package com.example.captain_miao.grantap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.example.captain_miao.grantap.listeners.PermissionListener;

public class PermissionActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale_message";
    static final String EXTRA_DENIED = "denied_message";
    static final String EXTRA_SETTING = "setting_button";
    private static final int REQUEST_PERMISSIONS = 10;

    private String[] permissions;
    private PermissionListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        listener = CheckPermission.pendingListener;
        CheckPermission.pendingListener = null;

        boolean rationaleDue = false;
        for (String permission : permissions) {
            rationaleDue |= shouldShowRequestPermissionRationale(permission);
        }
        if (rationaleDue) {
            new AlertDialog.Builder(this)
                    .setMessage(getIntent().getIntExtra(EXTRA_RATIONALE, 0))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(permissions, REQUEST_PERMISSIONS);
                        }
                    })
                    .show();
        } else {
            requestPermissions(permissions, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            if (listener != null) {
                listener.permissionGranted();
            }
            finish();
            return;
        }

        AlertDialog.Builder denied = new AlertDialog.Builder(this)
                .setMessage(getIntent().getIntExtra(EXTRA_DENIED, 0))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        if (getIntent().getBooleanExtra(EXTRA_SETTING, false)) {
            denied.setNeutralButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                    finish();
                }
            });
        }
        denied.show();
        if (listener != null) {
            listener.permissionDenied();
        }
    }
}
