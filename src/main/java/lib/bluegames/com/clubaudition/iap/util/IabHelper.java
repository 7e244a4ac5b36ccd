/*
 * startSetup binds to the service, and its connection callback sets mSetupDone; purchase,
 * inventory and consume calls check that flag first. Each asynchronous operation claims
 * mAsyncOperation through flagStartAsync and frees it through flagEndAsync. flagEndAsync also runs
 * a dispose that disposeWhenFinished deferred. A purchase spans two calls: launchPurchaseFlow
 * stores the request code and the listener, and handleActivityResult matches the activity result
 * against them. Inventory queries and consumes run on a new thread and post their reports through
 * the main-looper handler, and purchase data becomes a Purchase only after verifyPurchase accepts
 * its signature.
 */
package lib.bluegames.com.clubaudition.iap.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (version 3, managed "inapp" items): setup, the owned
 * items, purchases and their consumption. One asynchronous operation runs at a time; listeners are
 * called on the UI thread. Every purchase must carry a valid signature of the game's public key.
 */
public class IabHelper {
	/**
	 * The store codes the helper compares against; any other store code reaches the IabResult
	 * unchanged.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own failures
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * The helper's own codes are negative, so they stay apart from 0 and 3; IabResult counts only
	 * 0 as success, so each of them is a failure.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * The only item type this helper sends to the service.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * The billing API version passed on every service call.
	 */
	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Thrown by flagStartAsync while another operation holds the flag; the caller has to wait for
	 * it to end.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/**
	 * An application context, so the binding does not keep a caller's activity alive.
	 */
	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * postResult uses this handler to bring reports from worker threads back to the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";

	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * True only when bindService accepted the bind; dispose unbinds only in that case.
	 */
	private boolean mBound = false;
	private boolean mSetupDone = false;
	/**
	 * Once set, a late service connection is ignored and postResult drops reports.
	 */
	private boolean mDisposed = false;

	// The running asynchronous operation, or null
	private String mAsyncOperation = null;
	/**
	 * Set by disposeWhenFinished while an operation runs; flagEndAsync then disposes.
	 */
	private boolean mDisposeAfterAsync = false;

	// The running purchase
	private int mRequestCode;
	/**
	 * Non-null only from a launched buy intent until its handleActivityResult or dispose, so it
	 * also marks a pending purchase.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Binds to the store's billing service and checks that in-app billing is supported. A refused
	 * bind or no support is reported as a failure.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// While setup is done, a second call throws instead of binding again.
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A helper disposed before the bind completed stays inert and never calls the
				// listener.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					// A remote failure becomes -1001, which leaves setup not done.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only response 0 marks setup done; for example, 3 leaves mSetupDone false and the
				// listener gets a failure with code 3.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				logDebug("Setup finished, response " + response);
				listener.onIabSetupFinished(new IabResult(response,
						mSetupDone ? "Setup successful." : "In-app billing v3 is not supported."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package limits the bind to the store app; newer Android versions reject
		// implicit service intents.
		serviceIntent.setPackage("com.android.vending");
		mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		// When bindService returns false no connection callback follows, so the failure is
		// reported at once with code 3.
		if (!mBound) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Unbinds now, or once the running asynchronous operation ends. */
	public synchronized void disposeWhenFinished() {
		// A running operation defers disposal to its flagEndAsync, so the service stays bound
		// until that operation ends.
		if (mAsyncOperation != null) {
			mDisposeAfterAsync = true;
		} else {
			dispose();
		}
	}

	private synchronized void dispose() {
		mSetupDone = false;
		mDisposed = true;
		mPurchaseListener = null;
		// Unbinding only while bound avoids the exception that unbindService throws for a
		// connection that is not registered.
		if (mBound) {
			mContext.unbindService(mServiceConn);
			mBound = false;
		}
		mService = null;
	}

	/**
	 * Asks the store for a buy intent and starts it for result with requestCode; the result comes
	 * back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		// Setup is checked before the flag is claimed, so the IllegalStateException leaves no flag
		// behind.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");

		IabResult failure;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A missing RESPONSE_CODE counts as success.
			int response = buyIntentBundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// These are stored before the intent starts so that handleActivityResult can match
				// the result.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Returns with the async flag still held; handleActivityResult frees it.
				return;
			}
			failure = new IabResult(response, "Unable to buy item " + sku);
		} catch (IntentSender.SendIntentException e) {
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Each failure path clears the pending listener and frees the flag, then reports with a
		// null purchase.
		mPurchaseListener = null;
		flagEndAsync();
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Takes the result of the running purchase; false for any other request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The listener is read into a local so the field can be cleared before the listener runs.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// A different request code, or no pending purchase, leaves all state untouched and returns
		// false, so the caller can route the result elsewhere.
		if (listener == null || requestCode != mRequestCode) return false;
		mPurchaseListener = null;
		// The flag is freed before the outcome is judged, so the listener may start the next
		// operation.
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// Cancel is checked first: resultCode 0 (RESULT_CANCELED) gives -1005 whether or not data
		// came.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Unexpected purchase result " + resultCode);
		} else if (data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK), "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// The signature is checked before parsing, so unverified data never becomes a
				// Purchase.
				if (verifyPurchase(purchaseData, dataSignature)) {
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} else {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
				}
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Reads the owned items off the UI thread and reports them on it. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");

		// The blocking service calls run on a new thread rather than on the caller's.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// The flag is freed on the worker thread before the report is posted; if disposal
				// was deferred it happens here, and postResult then drops the report.
				flagEndAsync();
				final IabResult queryResult = result;
				postResult(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(queryResult, inv);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		// A null continuation token asks for the list from its start.
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// Both lists must be present, because they are read side by side by index.
		if (purchaseDataList == null || signatureList == null) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
		}
		// One bad signature fails the whole query, but purchases already added stay in inv, which
		// the listener still receives.
		for (int i = 0; i < purchaseDataList.size(); ++i) {
			if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
				return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
			}
			inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/** Consumes the purchase off the UI thread and reports on it. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		checkSetupDone("consume");
		flagStartAsync("consume");

		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The purchase token, not the SKU, tells the service what to consume.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				logDebug(result.toString());
				flagEndAsync();
				final IabResult consumeResult = result;
				postResult(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, consumeResult);
					}
				});
			}
		}).start();
	}

	private void postResult(Runnable report) {
		// Reports of an operation that ends after dispose are dropped, so no listener runs on a
		// disposed helper.
		if (!mDisposed) {
			mHandler.post(report);
		}
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Synchronized together with flagEndAsync and disposeWhenFinished, so testing and claiming the
	 * flag is one step across threads.
	 */
	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
	}

	/** Ends the running asynchronous operation, and disposes if that was asked for meanwhile. */
	public synchronized void flagEndAsync() {
		mAsyncOperation = null;
		if (mDisposeAfterAsync) {
			dispose();
		}
	}

	/** True when signature is the SHA1withRSA signature of signedData under the game's public key. */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded from Base64 and rebuilt on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The UTF-8 bytes of the JSON are checked exactly as received, so the string must not
			// be re-serialized before verification.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(mDebugTag, "Purchase verification failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
