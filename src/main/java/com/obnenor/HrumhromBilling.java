/*
 * Provides in-app purchases through the Google Play billing service, bound in the constructor. The
 * service works over an AIDL binder at API version 3 for "inapp" items. Binding is asynchronous:
 * onServiceConnected stores the service proxy and sets mInAppBillingSupported, and buy and
 * consumeBuy fail with "Not supported." until that happens. buy starts the purchase screen; the
 * activity's result must then be passed to process, which stores the purchase data and signature
 * for the getters. consumeBuy pages through owned items and consumes the first one whose SKU
 * matches. Outcomes are reported through boolean returns plus the message in mError, and release
 * unbinds.
 */
package com.obnenor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.obnenor.e_service.e_service;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HrumhromBilling {
	/**
	 * Numeric codes read from the RESPONSE_CODE entry; the class only compares against OK, and the
	 * others help when reading logged codes.
	 */
	public final static int BILLING_RESPONSE_RESULT_OK = 0;
	public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
	public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	/**
	 * Keys of the Bundle and Intent extras that the service fills; INAPP_CONTINUATION_TOKEN pages
	 * the getPurchases results.
	 */
	public final static String RESPONSE_CODE = "RESPONSE_CODE";
	public final static String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public final static String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public final static String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public final static String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public final static String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public final static String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public final static String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public final static String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	 
    /**
     * Passed to startIntentSenderForResult, so the hosting activity's onActivityResult can match
     * it before handing the intent to process.
     */
    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase data

    /**
     * Set only when isBillingSupported returns OK after connecting, so buy and consumeBuy refuse
     * any calls made before the binding finishes.
     */
    boolean mInAppBillingSupported = false;

    private Activity mActivity = null;
    
    /**
     * Null until onServiceConnected runs, and reset to null on disconnect.
     */
    IInAppBillingService mAppBillingService = null;
    
    /**
     * When non-null, replaces the SKU sent to getBuyIntent and the one matched in consumeBuy.
     */
    private String TEST_PRODUCT = null;
    
    /**
     * Last failure message; buy, consumeBuy and process set it to null on success.
     */
    private String mError = null;
    
    private String mData = null;
    private String mSignature = null;
    
    /**
     * bindService returns at once and the service proxy arrives later through the connection
     * callback; setPackage makes the intent explicit, so only the Play Store package can answer
     * it.
     */
    HrumhromBilling(Activity activity) {
    	mActivity = activity;
    	
    	Intent serviceIntent = new Intent(
    			"com.android.vending.billing.InAppBillingService.BIND");
    	serviceIntent.setPackage("com.android.vending");
    	activity.bindService(serviceIntent, mAppBillingServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /** Billing **/
    /** Обрабатывваем работу с сервисом in-app billing **/
   
    /** Отключаемся от сервиса **/
    void release() {
    	// Unbinds only while a proxy is held; after onServiceDisconnected the field is null and no
    	// unbind is attempted.
    	if (mAppBillingService != null) { mActivity.unbindService(mAppBillingServiceConnection); }
    }
        
    /** Подключаемя к сервису **/
    ServiceConnection mAppBillingServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mAppBillingService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the raw binder in the AIDL proxy used by every later call.
			mAppBillingService = IInAppBillingService.Stub.asInterface(service);
			/** Проверим поддержку in-app productd **/ 
			String packageName = mActivity.getPackageName();
			try {
				// A nonzero code or a thrown remote error leaves the flag false, and the outcome
				// is logged in either case.
				int response = mAppBillingService.isBillingSupported(3, packageName, "inapp");
				if (response == BILLING_RESPONSE_RESULT_OK) { mInAppBillingSupported = true; }
				else { e_service.log("Billing::BillingService: check support error code: " + response + "..."); }
			} catch (Exception e) { e_service.log("Billing::BillingService: check support exception: " + e + "..."); }
			e_service.log("Billing::BillingService: billing supported " + mInAppBillingSupported + "...");
    	}
    };
    
    /** Работаем с покупками **/
    
    /** Получаем код ответa из Bundle **/
    int getResponseCodeFromBundle(Bundle bundle) {
		// A missing code counts as OK, and a Long is narrowed to int. Any other type throws a
		// RuntimeException that buy and consumeBuy do not catch.
		Object responseCode = bundle.get(RESPONSE_CODE);
		if (responseCode == null) return BILLING_RESPONSE_RESULT_OK;
		else if (responseCode instanceof Integer) return ((Integer) responseCode).intValue();
		else if (responseCode instanceof Long) return (int) ((Long) responseCode).longValue();
		else throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
	};
	
	/** Получаем код ответa из Intent-а **/
	int getResponseCodeFromIntent(Intent intent) {
		// Follows the same rules as the Bundle version, but getExtras() must be non-null, so the
		// intent has to carry extras.
		Object responseCode = intent.getExtras().get(RESPONSE_CODE);
		if (responseCode == null) return BILLING_RESPONSE_RESULT_OK;
		else if (responseCode instanceof Integer) return ((Integer) responseCode).intValue();
		else if (responseCode instanceof Long) return (int) ((Long) responseCode).longValue();
		else throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
	};
    
    /** Покупка продукта **/
    boolean buy(String user, String product, String id) {
    	e_service.log("Billing: Getting buy intent...");
    	if (!mInAppBillingSupported) { mError = "Not supported."; return false; }
    	Bundle buyIntentBundle = null;
    	// The developer payload joins the three arguments, so user "u1", product "coins" and id
    	// "7" give "u1/coins/7", always built from the caller's product even when TEST_PRODUCT
    	// replaces the SKU. A remote exception is swallowed and surfaces as "No bundle."
    	try { buyIntentBundle = mAppBillingService.getBuyIntent(3, mActivity.getPackageName(), TEST_PRODUCT != null ? TEST_PRODUCT : product, "inapp", user + "/" + product + "/" + id); }
    	catch (Exception e) {}
    	if (buyIntentBundle == null) { mError = "No bundle."; return false; }
    	int response = getResponseCodeFromBundle(buyIntentBundle);
    	if (response != BILLING_RESPONSE_RESULT_OK) { mError = "Wrong intent response code (" + response + ").";  return false; }
    	// A true return only means the purchase screen was launched; the payment result comes back
    	// later through onActivityResult and process.
    	PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
    	// The three zeros are flagsMask, flagsValues and extraFlags for the IntentSender launch.
    	try { mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_REQUEST, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0)); mError = null; return true; }
    	catch (Exception e) { mError = "Couldn't start intent."; return false; }
    }
    
    /** Consuming **/
    boolean consumeBuy(String product) {
    	if (!mInAppBillingSupported) { mError = "Not supported."; return false; }
    	if (TEST_PRODUCT != null) product = TEST_PRODUCT; 
    	String c_token = null;
    	// The first getPurchases call uses a null token, and each later call passes the
    	// continuation token from the previous page.
    	do {
    		Bundle ownedItems = null;
    		try { ownedItems = mAppBillingService.getPurchases(3, mActivity.getPackageName(), "inapp", c_token); }
    		catch (Exception e) {}
    		if (ownedItems == null) { mError = "No bundle."; return false; }
    		int response = getResponseCodeFromBundle(ownedItems);
    		if ((response) != BILLING_RESPONSE_RESULT_OK) { mError = "Wrong response code (" + response + ")."; return false; }
    		// The SKU list and the purchase data list run in parallel, so index i in one matches
    		// index i in the other.
    		ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
    		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
    		for (int i = 0; i < ownedSkus.size(); ++i) {
    			String purchaseData = purchaseDataList.get(i);
    			String sku = ownedSkus.get(i);
    			// Only the first matching SKU is consumed, and the method returns without reading
    			// further pages.
    			if (sku.equals(product)) {
    				// и выйдем для потребления...
    				JSONObject o = null;
    				String token = null;
    				// purchaseData is a JSON string; if parsing fails or "purchaseToken" is
    				// absent, token stays null.
    				try { o = new JSONObject(purchaseData); token = o.getString("purchaseToken"); }
    				catch (JSONException e) {}
    				if (token == null) { mError = "Couldn't get purchase token."; return false; }
    				try { mAppBillingService.consumePurchase(3, mActivity.getPackageName(), token); }
    				catch (Exception e) { mError = "Couldn't consume purchase."; return false; }
    				mError = null; return true;
    			}
    		}
    		// A null continuation token means the last page has been read.
    		c_token = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
    	} while (c_token != null);
    	// Reaching here means no owned item matched, yet the method returns true, so only
    	// getError() tells this case apart from a consumed purchase.
    	mError = "No purchase.";
    	return true;
    }
    
    /** Обработка полученного результата чека **/
    boolean process(Intent intent) {
    	// Any code other than OK, including a user cancel (1), sets "unknown" and leaves mData and
    	// mSignature from the previous success.
    	int i_code = getResponseCodeFromIntent(intent);
    	String purchaseData = intent.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
    	String dataSignature = intent.getStringExtra(RESPONSE_INAPP_SIGNATURE);
    	if (i_code == BILLING_RESPONSE_RESULT_OK) {
    		// Stored as received from the result intent, for getPurchaseData and getSignature.
    		mData = purchaseData;
    		mSignature = dataSignature;
    		mError = null;
    		return true;
    	} else {
    		mError = "unknown";
    		return false;
    	}
    }
    
    /** Результаты Billing-а  **/
    String getPurchaseData() { return mData; }
    String getSignature() { return mSignature; }
    String getError() { return mError; }
}
