/*
 * Stand-in for the GrantAp permission library's listener, which no registry here serves.
 */
package com.example.captain_miao.grantap.listeners;

public interface PermissionListener {
    void permissionGranted();

    void permissionDenied();
}
