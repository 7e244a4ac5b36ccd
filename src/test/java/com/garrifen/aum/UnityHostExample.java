package com.garrifen.aum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;
import java.util.Base64;

import lib.bluegames.com.clubaudition.iap.IAPManager;

/**
 * Does the Unity game's part, and no more, under Robolectric: starts CustomUnityActivity and makes
 * the calls that the game's scripts make, then prints what the game would receive.
 * Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Built and set up as Unity's player would start it; the calls below are those the game's
        // scripts make.
        CustomUnityActivity activity = Robolectric.buildActivity(CustomUnityActivity.class).setup().get();

        activity.SetListener("GameManager", "OnActivityResult");
        System.out.println("GetGalleryPath: " + activity.GetGalleryPath());

        // Asks Android for the permissions; the answer comes when the user replies.
        PermissionChecker.GetInstance().DoCheck("GameManager", "OnPermission");

        // The game passes its store public key; this run makes one of its own.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Init receives the public key as Base64 of its X.509 encoding, which getEncoded gives for
        // an RSA key.
        IAPManager.GetInstance().Init(Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()),
                "Shop", "OnPurchased", "OnConsumed", "OnReConsume");
        IAPManager.GetInstance().OnSetUp("OnNotConsumedCount");
        // OnSetUp answers later; await idles the main looper until Shop.OnNotConsumedCount
        // arrives, or fails after about ten seconds.
        UnityMessages.await("Shop.OnNotConsumedCount");

        // Every message sent to Unity is logged under the tag Unity, in the order sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println(item.msg);
        }
    }
}
