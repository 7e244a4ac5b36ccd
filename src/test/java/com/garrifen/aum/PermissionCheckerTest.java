/*
 * Tests that PermissionChecker.DoCheck reports to the Unity object whether the phone-state,
 * storage and camera permissions are held. When all three are already granted, the answer "true"
 * is logged at once and no activity is started. Otherwise DoCheck starts the GrantAp
 * PermissionActivity. answerRequest builds that activity from the started intent and feeds it the
 * user's reply. The test then checks the toast and the "true" or "false" message that
 * UnityMessages reads back from the Unity log tag.
 */
package com.garrifen.aum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.example.captain_miao.grantap.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {
    /**
     * Order matters: answerRequest compares this array element by element with what
     * PermissionActivity requested, so DoCheck must ask for exactly these three, in this order.
     */
    private static final String[] NEEDED = {android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA};

    /**
     * JUnit makes a new test object for each test method, so every test gets a freshly set-up
     * activity with no permissions granted.
     */
    private final CustomUnityActivity activity = Robolectric.buildActivity(CustomUnityActivity.class).setup().get();

    @Test
    public void heldPermissionsGiveTrueAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(NEEDED);
        PermissionChecker.GetInstance().DoCheck("Obj", "OnPermission");
        assertEquals("true", UnityMessages.last("Obj.OnPermission"));
        // No started activity shows that no permission request was made when everything was
        // already held.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void grantingRequestedPermissionsGivesTrue() {
        answerRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.google_permission_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("true", UnityMessages.last("Obj.OnPermission"));
    }

    @Test
    public void refusingRequestedPermissionsGivesFalse() {
        answerRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.google_permission_no), ShadowToast.getTextOfLatestToast());
        assertEquals("false", UnityMessages.last("Obj.OnPermission"));
    }

    /** Runs DoCheck with nothing held and answers Android's request for the three permissions. */
    private void answerRequest(int grant) {
        PermissionChecker.GetInstance().DoCheck("Obj", "OnPermission");
        Intent started = shadowOf(activity).getNextStartedActivity();
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertArrayEquals(NEEDED, request.requestedPermissions);
        // Nothing is sent before the reply; the result only arrives through
        // onRequestPermissionsResult below.
        assertNull(UnityMessages.last("Obj.OnPermission"));

        if (grant == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application as well keeps Android's recorded state in line
            // with the grant results passed next.
            shadowOf(activity.getApplication()).grantPermissions(NEEDED);
        }
        asking.onRequestPermissionsResult(request.requestCode, NEEDED, new int[] {grant, grant, grant});
        // Runs work posted to the UI thread, so the toast and the Unity message exist before the
        // caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
