/*
 * Bridges in-app billing through IabHelper to a Unity object, reporting each outcome with
 * UnitySendMessage as a JSON string. One shared instance is used in order: SetActivitiy, then Init
 * for the key and Unity receiver names, then OnSetUp, which prepares the helper, queries owned
 * "inapp" items and reports every unconsumed one to Unity. OnReConsume then consumes the items
 * from that query, and OnPurchase launches a purchase whose success is sent to Unity before the
 * item is consumed. The host activity must forward its results to OnActivityResult so the purchase
 * flow can finish.
 */
package lib.bluegames.com.clubaudition.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.garrifen.aum.R;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import lib.bluegames.com.clubaudition.iap.util.IabHelper;
import lib.bluegames.com.clubaudition.iap.util.IabResult;
import lib.bluegames.com.clubaudition.iap.util.Inventory;
import lib.bluegames.com.clubaudition.iap.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPManager {

	
	static public final String LOG_TAG = "BlueLIB";
	
	
	/**
	 * Created on first GetInstance call; every piece of billing state below belongs to this one
	 * object.
	 */
	static private IAPManager _instance = null;

	private Activity mActivity = null;
	
	/**
	 * Passed to launchPurchaseFlow so the purchase's activity result comes back with this code
	 * through OnActivityResult.
	 */
	static public final int REQUEST_CODE = 1001;
	
	/**
	 * Unity object that receives every message; the next fields are method names on it.
	 */
	private String mReciveUnityObjName = null;
	private String mReciveUnityFunPurchaseName = null;
	private String mReciveUnityFunConsumeName = null;
	private String mReciveUnityReConSumeName = null;
	/**
	 * Set by OnSetUp rather than Init; receives the count of unconsumed owned items.
	 */
	private String mReciveUnityReConsSumAmountName = null;
	private String mPublicKey = null;
	
	private IabResult mResult;
	/**
	 * Filled only by a successful inventory query; OnReConsume does nothing while it is null.
	 */
	private Inventory mInven;
	private IabHelper mHelper;
	
	static public IAPManager GetInstance(){
		
		if(_instance == null){
			_instance = new IAPManager();
		}
		return _instance;
	}
	
	public void SetActivitiy(Activity pActivity){
		mActivity = pActivity;
	}
	
	public void OnActivityResult(int requestCode, int resultCode, Intent data){
		
		// With no helper, the activity result is dropped; the return value of handleActivityResult
		// is not acted on.
		if( mHelper == null ) return;
		if( ! mHelper.handleActivityResult( requestCode, resultCode, data ) ){
		
		}
	}
	
	/**
	 * Only stores values; it must run before OnSetUp, which builds the helper from mPublicKey.
	 */
	public void Init(String pPublicKey, String pReciveUnityObjName, String pReciveUnityFunPurchaseName,
						String pReciveUnityFunConsumeName, String pReciveUnityReConSumeName){
		
		mPublicKey = pPublicKey;
		mReciveUnityObjName = pReciveUnityObjName;
		mReciveUnityFunPurchaseName = pReciveUnityFunPurchaseName;
		mReciveUnityFunConsumeName = pReciveUnityFunConsumeName;
		mReciveUnityReConSumeName = pReciveUnityReConSumeName;
	}
	
	/**
	 * True once an activity has been set, regardless of whether billing setup succeeded.
	 */
	public boolean Isable(){
		
		if( mActivity == null )return false;
		
		return true;
	}
	
	/**
	 *	Non consumable item 만 체크한다.
	 * 	mHelper를 생성한다.
	 * @param pReciveUnityReConsSumAmountName 유니티 다시 구매할 아이템 amount 함수 이름
	 */
	public void OnSetUp(final String pReciveUnityReConsSumAmountName){
		
		if( mActivity == null ) return;
		
		mReciveUnityReConsSumAmountName = pReciveUnityReConsSumAmountName;
		
		// A new helper replaces any helper already held, so each OnSetUp call repeats setup and
		// the inventory query.
		mHelper = new IabHelper(mActivity, mPublicKey);
		
		mHelper.enableDebugLogging(false, LOG_TAG);	
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				if( ! result.isSuccess() ){
					ShowMsg( GetResString(R.string.iap_init_fail) ); 
					
					// Clearing the helper after a failed setup makes OnPurchase build a fresh one.
					if( mHelper != null ){
						mHelper.disposeWhenFinished();
						mHelper = null;
					}
				}else{
					try {
						// The result arrives in OnCheckNotConsumeItems, which stores the inventory
						// and notifies Unity.
						mHelper.queryInventoryAsync(OnCheckNotConsumeItems);
					} catch (IabHelper.IabAsyncInProgressException e) {
						ShowMsg(GetResString(R.string.iap_init_query) + e.getLocalizedMessage());
					} 
					  catch (IllegalArgumentException e){
						  
					  }catch(Exception e){
						ShowMsg(GetResString(R.string.iap_init_query) + e.getLocalizedMessage());
					}
				}
					
			}
		});
	}
	
	/**
	 * 아직 소비 시키지 않은 아이템들을 다시 소비 시킨다.
	 */
	public void OnReConsume(){
		
		if( mActivity == null ) return;
		if( mInven == null )return;
		
		mActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				
				// Uses the inventory snapshot from setup, not a fresh query; each consume outcome
				// is only logged.
				List<String> list = mInven.getAllOwnedSkus("inapp");
				
				for( String element : list ){

					Purchase p = mInven.getPurchase(element);
					
					try {
						// An in-progress exception skips only this item; the loop goes on to the
						// next SKU.
						mHelper.consumeAsync(p, OnReConsumeFinishedListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						
						ShowMsg(GetResString(R.string.iap_consume_error) + e.getLocalizedMessage());
					}
				}
			}
		});
	}
	
	
	/**
	 * 구매한다.
	 * 
	 * @param pProductId 구매할 상품 아이디
	 * @param pPayLoad 구매 요청에 함께 보낼 developer payload
	 */
	public void OnPurchase(final String pProductId, final String pPayLoad){

		if( mActivity == null ) return;
		
		// When OnSetUp never ran or its setup failed, a helper is made here without startSetup
		// being called on it.
		if( mHelper == null ){
			mHelper = new IabHelper(mActivity, mPublicKey);
		}

	mActivity.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				
				if( mHelper != null ){
					try {

						mHelper.launchPurchaseFlow(mActivity,
								pProductId,REQUEST_CODE, 
								OnPurhcasedFinishListener, 
								pPayLoad);

					} catch (IllegalStateException e) {

						// Both failure paths call flagEndAsync after showing the message.
						ShowMsg( GetResString(R.string.iap_purchase_fail) );
						mHelper.flagEndAsync();

					} catch (IabHelper.IabAsyncInProgressException e) {

						ShowMsg( GetResString(R.string.iap_purchasetry_error) + e.getLocalizedMessage() );
						mHelper.flagEndAsync();

					}
				}
			}
		});
	}
	

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener OnPurhcasedFinishListener = new IabHelper.OnIabPurchaseFinishedListener(){
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			
			// On failure, purchase may be null; SendIAPResult then sends only the Result field.
			if (result.isFailure()) {
				ShowMsg(GetResString(R.string.iap_purchase_error) + result.getResponse());	
				SendIAPResult( mReciveUnityFunPurchaseName, purchase,result );
			}
			else if (purchase != null) {
				
				// The check only affects logging; the result is sent and the item consumed either
				// way.
				if (!IsverifyDeveloperPayload(purchase)) {
					Log.d(LOG_TAG, "Error purchasing. Authenticity verification failed.");
				}
				
				// Unity is told of the purchase before consumption starts; the consume outcome is
				// only logged.
				SendIAPResult( mReciveUnityFunPurchaseName, purchase, result );
				
				try {
					mHelper.consumeAsync(purchase,OnConsumeFinishedListener );
				} catch (IabHelper.IabAsyncInProgressException e) {
					ShowMsg(GetResString(R.string.iap_consume_error) + e.getLocalizedMessage());
				}
			}
		}
		
	};
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener OnConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(LOG_TAG, "OnConsumeFinishedListener finished. Purchase: " + purchase + ", result: " + result);
		}
	};
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener OnReConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(LOG_TAG, "OnReConsumeFinishedListener finished. Purchase: " + purchase + ", result: " + result);
		}
	};

	/**
	 * 소비시키지 않은 아이템이 있을때 그 아이템들을 모두 가져온다.
	 */
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener OnCheckNotConsumeItems = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result,Inventory inventory) { 
			
			// On failure nothing is stored and Unity is not notified, so mInven stays null and
			// OnReConsume returns at once.
			if (result.isFailure()) {
				return;
			}

			mInven = inventory;
			mResult = result;
			
			List<String> list = mInven.getAllOwnedSkus("inapp");
			int ownitemcount = list.size();
			
			// The count goes first as a decimal string, for example "2" for two owned items,
			// followed by one JSON message per item to the re-consume method.
			UnityPlayer.UnitySendMessage(mReciveUnityObjName, mReciveUnityReConsSumAmountName, String.valueOf(ownitemcount));

			for( String element : list ){
				
				Purchase p = mInven.getPurchase(element);
				
				SendIAPResult( mReciveUnityReConSumeName, p, result );
			}
		}

	};
	
	/**
	 * 아이템 구매 결과를 받았을때 유니티로 결과를 전송한다.
	 * @param pUnityMethodName 전송할 함수명
	 * @param r IabResult 에서 구매 자체의 성공 여부의 결과를 전달 한다.
	 */
	protected void SendIAPResult(String pUnityMethodName, Purchase p, IabResult r){
			
		// With a null purchase the message holds only Result, for example {"Result":<response
		// code>}; otherwise the order id, token, SKU, signature and payload are added.
		JSONObject jsonObject = new JSONObject(); 
		
		try {
			jsonObject.put("Result", r.getResponse());
			if( p != null ){
			jsonObject.put("OrderId", p.getOrderId());
			jsonObject.put("purchaseToken", p.getToken());
			jsonObject.put("Sku", p.getSku());
			jsonObject.put("signature", p.getSignature());
			jsonObject.put("developerPayload", p.getDeveloperPayload());
			}
		} catch (JSONException e) {
			// If a put fails, the partly filled object is still sent to Unity.
			e.printStackTrace();
		}
		
		SendForUnity(pUnityMethodName, jsonObject.toString());
	}
		
	
	private void ShowMsg(final String pMsg){

		if( mActivity == null ) return;
		// Posting to the UI thread lets billing callbacks call this from any thread.
		mActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Toast.makeText(mActivity.getApplicationContext(),pMsg, Toast.LENGTH_LONG).show();
			}			
		});
	}
	
	private void SendForUnity(String pFunName, String pValue){

		UnityPlayer.UnitySendMessage(mReciveUnityObjName, pFunName, pValue);		
	}
	
	/**
	 * A negative id yields an empty string; other ids are resolved through
	 * UnityPlayer.currentActivity, not mActivity.
	 */
	private String GetResString(int pId) {
		if (pId < 0) {
			return "";
		}

		return UnityPlayer.currentActivity.getString(pId);
	}
	

	private boolean IsverifyDeveloperPayload(Purchase purchase) {
		
		//구매 페이로드의 보안 검사 해야 한다.
		return true;
		
	}
	
}
