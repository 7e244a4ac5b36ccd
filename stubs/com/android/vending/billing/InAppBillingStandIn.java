/*
 * Stand-in for the store's billing service, in this process. It answers unpaid: billing supported,
 * nothing owned, a buy intent that nothing completes by itself, and a consume of a token it doesn't
 * hold refused. Only a test's own call to addOwnedPurchase makes an item owned.
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class InAppBillingStandIn implements IInAppBillingService {
    static final InAppBillingStandIn INSTANCE = new InAppBillingStandIn();

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Owned purchases by token: the purchase JSON, its signature and its SKU. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    private InAppBillingStandIn() {
    }

    /** Records a paid purchase, as the store would after a payment. For tests only. */
    public static void addOwnedPurchase(String purchaseData, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(purchaseData);
        synchronized (INSTANCE) {
            INSTANCE.owned.put(purchase.getString("purchaseToken"),
                    new String[] {purchaseData, signature, purchase.getString("productId")});
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0,
                purchase, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[2]);
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
