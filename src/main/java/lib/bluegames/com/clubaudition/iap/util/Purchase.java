/*
 * Parses the purchase JSON once in the constructor into final fields, keeping the raw JSON for
 * toString and the signature for callers. Keys that are absent become empty strings through
 * optString, so only malformed JSON throws.
 */
package lib.bluegames.com.clubaudition.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
	private final String mItemType;
	private final String mOrderId;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		// Malformed JSON throws here before any field is set, so no half-built Purchase exists.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	/**
	 * Package-private; Inventory filters owned SKUs by this type.
	 */
	String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "Purchase(" + mItemType + "): " + mOriginalJson;
	}
}
