/*
 * Tests the profile-image flow. openCamera and openAlbum start ProfileActivity, which launches a
 * capture or a pick, then a crop, and finally sends the saved image's absolute path to the Unity
 * object. openPhotoView starts PhotoActivity, which shows either that image or a placeholder.
 * External storage points at one temp folder. setUp mounts it and deletes any earlier image, so
 * every test starts without a profile picture. Each started intent is answered by hand through
 * receiveResult.
 */
package com.garrifen.aum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import lib.bluegames.com.clubaudition.photo.PhotoActivity;
import lib.bluegames.com.clubaudition.photo.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    // FileProvider keeps the storage root it first saw, so every test uses the same one.
    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "aum-external-storage");
    /**
     * The app's own external files folder under the storage root; this is the path the code is
     * expected to write and report.
     */
    private static final File PROFILE_IMAGE = new File(STORAGE, "Android/data/com.garrifen.aum/files/profileimage.jpg");

    private CustomUnityActivity activity;

    @Before
    public void setUp() {
        // Storage is redirected before the activity is built below, so the activity only ever sees
        // the temp root.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Creates the folders so that photoViewShowsSavedImageOrPlaceholder can write the image
        // file directly.
        PROFILE_IMAGE.getParentFile().mkdirs();
        // Removing any image left by an earlier test lets openPhotoView first find no file.
        PROFILE_IMAGE.delete();
        activity = Robolectric.buildActivity(CustomUnityActivity.class).setup().get();
    }

    @Test
    public void cameraCaptureIsCroppedSquareAndPathSent() {
        grantCameraAndStorage();
        // Registers an activity that answers ACTION_IMAGE_CAPTURE, so a package-manager query for
        // a camera finds one.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        activity.openCamera("Obj", "OnReciveProfileImagePath");
        // The intent that openCamera started becomes ProfileActivity's intent.
        // getNextStartedActivity consumes it, so each helper call takes the next one.
        ProfileActivity profile = startProfile();
        ShadowActivity.IntentForResult capture = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Null data: the capture result carries no intent of its own, and the flow still moves on
        // to cropping.
        shadowOf(profile).receiveResult(capture.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The camera path asks for a square crop, 1 by 1.
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, null);

        assertEquals(PROFILE_IMAGE.getAbsolutePath(), UnityMessages.last("Obj.OnReciveProfileImagePath"));
        // After sending the path, ProfileActivity finishes itself.
        assertTrue(profile.isFinishing());
    }

    @Test
    public void albumPickIsCroppedFreelyAndPathSent() {
        grantCameraAndStorage();
        activity.openAlbum("Obj", "OnPicked");
        ProfileActivity profile = startProfile();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The crop must receive this same URI as its data, checked two lines below.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        // The album path sets no aspect extras, which leaves the crop free.
        assertFalse(crop.intent.hasExtra("aspectX"));
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, null);

        assertEquals(PROFILE_IMAGE.getAbsolutePath(), UnityMessages.last("Obj.OnPicked"));
    }

    @Test
    public void unmountedStorageAndRefusedPermissionAreShown() {
        grantCameraAndStorage();
        // Unmounted only after the grants, so storage state is the sole reason the camera path
        // stops with the toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.openCamera("Obj", "OnReciveProfileImagePath");
        startProfile();
        assertEquals(activity.getString(R.string.camera_cannot_access_storage), ShadowToast.getTextOfLatestToast());

        // With CAMERA denied, even the album path asks for permission, which is why a request
        // exists to answer here.
        shadowOf(activity.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        activity.openAlbum("Obj", "OnPicked");
        ProfileActivity profile = startProfile();
        ShadowActivity.PermissionsRequest request = shadowOf(profile).getLastRequestedPermission();
        // A single -1, which is PERMISSION_DENIED, whatever the request listed; this refusal must
        // produce the grant-permission toast.
        profile.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        assertEquals(activity.getString(R.string.camera_permission_grant), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoViewShowsSavedImageOrPlaceholder() throws Exception {
        // setUp deleted the image, so this first view must show the placeholder, whose intrinsic
        // width is 64.
        activity.openPhotoView();
        Drawable placeholder = shownImage(startPhoto());
        assertEquals(64, placeholder.getIntrinsicWidth());

        // A 3 by 5 bitmap has unequal sides, so the 3 and 5 checked below show that the drawable
        // was decoded from this file and not rotated.
        Bitmap saved = Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(PROFILE_IMAGE)) {
            saved.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.openPhotoView();
        Drawable shown = shownImage(startPhoto());
        assertEquals(3, shown.getIntrinsicWidth());
        assertEquals(5, shown.getIntrinsicHeight());
    }

    private void grantCameraAndStorage() {
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private ProfileActivity startProfile() {
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private Drawable shownImage(Activity photo) {
        // Assumes PhotoActivity's content view has the ImageView as its first child; any other
        // layout makes the cast fail.
        return ((ImageView) ((ViewGroup) photo.findViewById(android.R.id.content)).getChildAt(0)).getDrawable();
    }

    private PhotoActivity startPhoto() {
        return Robolectric.buildActivity(PhotoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }
}
