/*
 * Stand-in for the GrantAp permission library, which no registry here serves: a small working
 * replacement with the members this project calls. check() asks Android through PermissionActivity.
 */
package com.example.captain_miao.grantap;

import android.content.Context;
import android.content.Intent;

import com.example.captain_miao.grantap.listeners.PermissionListener;

public class CheckPermission {
    /** The listener of the running check; a listener can't travel in an Intent. */
    static PermissionListener pendingListener;

    private final Context context;
    private String[] permissions;
    private PermissionListener listener;
    private int rationaleMsg;
    private int deniedMsg;
    private boolean gotoSettingButton;

    private CheckPermission(Context context) {
        this.context = context;
    }

    public static CheckPermission from(Context context) {
        return new CheckPermission(context);
    }

    public CheckPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public CheckPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public CheckPermission setRationaleMsg(int rationaleMsg) {
        this.rationaleMsg = rationaleMsg;
        return this;
    }

    public CheckPermission setDeniedMsg(int deniedMsg) {
        this.deniedMsg = deniedMsg;
        return this;
    }

    public CheckPermission setGotoSettingButton(boolean gotoSettingButton) {
        this.gotoSettingButton = gotoSettingButton;
        return this;
    }

    /** Starts the transparent PermissionActivity, which requests the permissions and reports. */
    public void check() {
        pendingListener = listener;
        Intent intent = new Intent(context, PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_PERMISSIONS, permissions)
                .putExtra(PermissionActivity.EXTRA_RATIONALE, rationaleMsg)
                .putExtra(PermissionActivity.EXTRA_DENIED, deniedMsg)
                .putExtra(PermissionActivity.EXTRA_SETTING, gotoSettingButton);
        context.startActivity(intent);
    }
}
