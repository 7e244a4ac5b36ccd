/*
 * Runs IAPManager against InAppBillingStandIn, which tests fill with owned purchases, and reads
 * what reaches the game through UnityMessages. A 2048-bit RSA key pair is made once. Its public
 * half goes to Init, and its private half signs purchase JSON with SHA1withRSA, the algorithm
 * IabHelper checks. The tests cover setup, re-consuming owned items, paid, forged and cancelled
 * purchases, and a refused bind.
 */
package com.garrifen.aum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import lib.bluegames.com.clubaudition.iap.IAPManager;

@RunWith(RobolectricTestRunner.class)
public class IAPManagerTest {
    /**
     * Static, so the costly key generation runs once for the class instead of before every test.
     */
    private static KeyPair keys;
    private CustomUnityActivity activity;
    /**
     * setUp calls Init on this instance before every test.
     */
    private final IAPManager iap = IAPManager.GetInstance();

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        activity = Robolectric.buildActivity(CustomUnityActivity.class).setup().get();
        // getEncoded gives the X.509 form of the public key, which an X509EncodedKeySpec reads
        // after Base64 decoding.
        iap.Init(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
                "Shop", "OnPurchased", "OnConsumed", "OnReConsume");
    }

    @Test
    public void setupWithNothingOwnedTellsZero() throws Exception {
        iap.OnSetUp("OnOwnedCount");
        // With nothing owned, the count arrives as the string "0".
        assertEquals("0", UnityMessages.await("Shop.OnOwnedCount"));
    }

    @Test
    public void ownedItemIsReportedAndReconsumed() throws Exception {
        String data = purchase("gem100", "token-owned", "");
        // Added as owned before setup, so setup finds it.
        InAppBillingStandIn.addOwnedPurchase(data, sign(data));

        iap.OnSetUp("OnOwnedCount");
        assertEquals("1", UnityMessages.await("Shop.OnOwnedCount"));
        // Setup also passes the owned purchase to OnReConsume, with Result 0 and its token.
        JSONObject owned = new JSONObject(UnityMessages.last("Shop.OnReConsume"));
        assertEquals(0, owned.getInt("Result"));
        assertEquals("token-owned", owned.getString("purchaseToken"));

        iap.OnReConsume();
        // Waits until the consume has emptied the owned list.
        UnityMessages.idleUntil(() -> ownedCount() == 0);
    }

    @Test
    public void paidPurchaseReachesGameAndIsConsumed() throws Exception {
        iap.OnSetUp("OnOwnedCount");
        UnityMessages.await("Shop.OnOwnedCount");
        iap.OnPurchase("gem100", "payload-1");
        // The buy intent must be started with IAPManager's request code.
        assertEquals(IAPManager.REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        String data = purchase("gem100", "token-paid", "payload-1");
        String signature = sign(data);
        // Made owned so that the later consume has something to remove.
        InAppBillingStandIn.addOwnedPurchase(data, signature);
        // RESULT_OK with signed data takes the place of the store's answer.
        activity.onActivityResult(IAPManager.REQUEST_CODE, Activity.RESULT_OK, storeAnswer(data, signature));

        JSONObject result = new JSONObject(UnityMessages.last("Shop.OnPurchased"));
        assertEquals(0, result.getInt("Result"));
        // The order id is "order-" plus the token, as built by purchase().
        assertEquals("order-token-paid", result.getString("OrderId"));
        assertEquals("token-paid", result.getString("purchaseToken"));
        assertEquals("gem100", result.getString("Sku"));
        assertEquals(signature, result.getString("signature"));
        assertEquals("payload-1", result.getString("developerPayload"));
        // A successful purchase is consumed afterwards.
        UnityMessages.idleUntil(() -> ownedCount() == 0);
    }

    @Test
    public void forgedAndCancelledPurchasesFail() throws Exception {
        iap.OnSetUp("OnOwnedCount");
        UnityMessages.await("Shop.OnOwnedCount");

        iap.OnPurchase("gem100", "payload-2");
        String data = purchase("gem100", "token-forged", "payload-2");
        // The signature covers "{}" rather than data, so verification fails.
        activity.onActivityResult(IAPManager.REQUEST_CODE, Activity.RESULT_OK, storeAnswer(data, sign("{}")));
        JSONObject forged = new JSONObject(UnityMessages.last("Shop.OnPurchased"));
        assertNotEquals(0, forged.getInt("Result"));
        // A failed result carries no Sku.
        assertFalse(forged.has("Sku"));

        iap.OnPurchase("gem100", "payload-3");
        activity.onActivityResult(IAPManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        JSONObject cancelled = new JSONObject(UnityMessages.last("Shop.OnPurchased"));
        assertNotEquals(0, cancelled.getInt("Result"));
        // Cancelling gives a nonzero result that differs from the verification failure.
        assertNotEquals(forged.getInt("Result"), cancelled.getInt("Result"));
    }

    @Test
    public void refusedBindFailsSetupAndPurchase() {
        // Declaring the action unbindable makes bindService return false, so setup fails at once.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        iap.OnSetUp("OnOwnedCount");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.iap_init_fail), ShadowToast.getTextOfLatestToast());

        // A purchase after the failed setup must show the purchase-failure toast.
        iap.OnPurchase("gem100", "payload-4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.iap_purchase_fail), ShadowToast.getTextOfLatestToast());
    }

    private static String purchase(String sku, String token, String payload) throws Exception {
        // Builds purchase JSON with the keys that Purchase reads; for example, token "token-paid"
        // gives orderId "order-token-paid".
        return new JSONObject().put("orderId", "order-" + token).put("packageName", "com.garrifen.aum")
                .put("productId", sku).put("purchaseState", 0).put("developerPayload", payload)
                .put("purchaseToken", token).toString();
    }

    private static String sign(String data) throws Exception {
        // The same algorithm, and the same UTF-8 bytes, that verifyPurchase checks.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /**
     * The extras that handleActivityResult reads; RESPONSE_CODE 0 means success.
     */
    private static Intent storeAnswer(String data, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static int ownedCount() {
        // Asks the billing interface directly for owned items at API version 3 and counts
        // INAPP_PURCHASE_ITEM_LIST.
        try {
            return IInAppBillingService.Stub.asInterface(null).getPurchases(3, "com.garrifen.aum", "inapp", null)
                    .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size();
        } catch (Exception e) {
            // Any error fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }
}
