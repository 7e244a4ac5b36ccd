/*
 * Robolectric tests that build a CustomUnityActivity and drive its calls from the game side. What
 * it sends to Unity is read back through UnityMessages under an "object.method" key. Started
 * activities, dialogs and toasts come from Robolectric shadows.
 */
package com.garrifen.aum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityActivityTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets a fresh activity.
     */
    private final CustomUnityActivity activity = Robolectric.buildActivity(CustomUnityActivity.class).setup().get();

    @Test
    public void activityResultReachesUnity() {
        activity.SetListener("Obj", "Method");
        // resultCode -1 is RESULT_OK; the expected message joins the request code and the result
        // code with "|".
        activity.onActivityResult(100, -1, null);
        assertEquals("100|-1", UnityMessages.last("Obj.Method"));
    }

    @Test
    public void galleryPathIsPublicPictures() throws Exception {
        File shared = Files.createTempDirectory("shared-storage").toFile();
        // Pointing public storage at a temp directory makes the expected Pictures path known.
        ShadowEnvironment.setExternalStoragePublicDirectory(shared.toPath());
        assertEquals(new File(shared, Environment.DIRECTORY_PICTURES).getAbsolutePath(), activity.GetGalleryPath());
    }

    @Test
    public void reviewConfirmOpensStoreAndCancelOpensNothing() {
        activity.openReviewPopup("Obj", "OnReview");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(activity.getString(R.string.review_desc1)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets anything posted to it run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirm starts a market URI for the package and sends "y" to Unity.
        assertEquals("market://details?id=com.garrifen.aum", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("y", UnityMessages.last("Obj.OnReview"));

        activity.openReviewPopup("Obj", "OnReview");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel starts nothing and sends "n".
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("n", UnityMessages.last("Obj.OnReview"));
    }

    @Test
    public void shareOpensChooserOfInstalledShareApps() {
        activity.sharedIntentView();
        // While no app resolves the share intent, nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Two apps are registered for a text/plain ACTION_SEND; their order decides the assertions
        // below.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, shareApp("com.kakao.talk"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, shareApp("jp.naver.line.android"));
        activity.sharedIntentView();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.shared_main_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The first resolved app becomes the chooser's main intent and the rest go into
        // EXTRA_INITIAL_INTENTS, so exactly one is left there.
        Intent kakao = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.kakao.talk", kakao.getPackage());
        // The subject is the title followed by a newline.
        assertEquals(activity.getString(R.string.shared_main_title) + "\n", kakao.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = kakao.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=com.garrifen.aum"));
        assertTrue(text.contains("https://apps.apple.com/app/id1468233362"));
        android.os.Parcelable[] rest = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, rest.length);
        assertEquals("jp.naver.line.android", ((Intent) rest[0]).getPackage());
    }

    @Test
    public void signatureAndApkHash() throws Exception {
        // The test only compares digests, so these bytes need not form a real certificate.
        byte[] certificate = {0x30, 0x0a, 0x01, 0x02, 0x03};
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signatures = new Signature[] {new Signature(certificate)};
        // The expected key hash is the Base64 of the SHA-1 of those bytes, with no line breaks.
        String keyHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate));
        assertEquals(keyHash, activity.getSignature());

        File apk = new File(activity.getPackageCodePath());
        StringBuilder hex = new StringBuilder();
        // The whole APK file is hashed with SHA-256 and written as two lowercase hex digits per
        // byte, which is the expected form.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), activity.getApkHash());
    }

    /**
     * Only the package and activity names are filled in.
     */
    private static ResolveInfo shareApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        return info;
    }
}
