/*
 * Binds the Play Store's billing service in create and, once onServiceConnected runs, tells the
 * listener whether in-app items are supported. It then restores ownership of every EBillingItem
 * from the Store's purchase list. purchase needs the bound service and an Activity context, and it
 * starts the Store's buy screen under REQUEST_CODE. The host activity must pass its results to
 * handleActivityResult, which marks the bought item purchased. mService is null before the
 * connection, after a disconnect and after destroy, and purchase reports billing as not supported
 * while it is.
 */
package com.lanvino.common.controller.billing.google3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.IBillingImplListener;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Google Play In-app Billing, version 3. Binds the Play Store's billing service, reports whether
 * in-app items are supported, restores the items the user owns and buys through the Store's buy
 * screen, whose result comes back through handleActivityResult. Product ids are the item names.
 */
public class GoogleBilling3Impl implements IBillingImpl, ServiceConnection {

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";
	/**
	 * Billing API response code for success, compared with the RESPONSE_CODE values; it is not
	 * Activity.RESULT_OK, which handleActivityResult checks for the buy screen's own result.
	 */
	private static final int RESULT_OK = 0;
	/**
	 * Tags the buy screen's result so handleActivityResult can tell it apart from other activity
	 * results.
	 */
	private static final int REQUEST_CODE = 10001;

	private Context mContext;
	private IBillingImplListener mListener;
	private IInAppBillingService mService;
	private boolean mBound;

	@Override
	public void create(Context context, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener) {
		mContext = context;
		mListener = listener;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// Binding completes asynchronously, so on success the support result arrives later from
		// onServiceConnected; only a failed bind is answered here.
		mBound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		if( !mBound )
			mListener.onBillingSupportedResult(false);
	}

	@Override
	public void destroy() {
		// unbindService throws for a connection that was never bound, hence the guard; clearing
		// mService makes a later purchase report billing as not supported.
		if( mBound )
			mContext.unbindService(this);
		mBound = false;
		mService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		mService = IInAppBillingService.Stub.asInterface(binder);
		try {
			boolean supported = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE) == RESULT_OK;
			mListener.onBillingSupportedResult(supported);
			if( supported )
				restorePurchases();
		} catch (RemoteException e) {
			Log.e("GoogleBilling3Impl", "onServiceConnected", e);
			mListener.onBillingSupportedResult(false);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// purchase answers GoogleBillingNotSupported until onServiceConnected runs again, which
		// also re-reports support and restores purchases.
		mService = null;
	}

	/**
	 * Items the Store lists as owned are purchased, all others are revoked.
	 */
	private void restorePurchases() throws RemoteException {
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE, null);
		int code = owned.getInt("RESPONSE_CODE");
		if( code != RESULT_OK ) {
			mListener.onBillingNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GoogleCouldNotRestoreTransactions, code, null));
			return;
		}
		// A missing list counts as owning nothing, so every item is then reported revoked;
		// matching is by the enum constant's exact name.
		ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		for( EBillingItem item : EBillingItem.values() )
			mListener.onItemPurchasedStateChange(item, skus != null && skus.contains(item.name()));
	}

	@Override
	public void purchase(EBillingItem item, Context context) {
		if( mService == null ) {
			mListener.onBillingNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GoogleBillingNotSupported, -1, null));
			return;
		}
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), item.name(), ITEM_TYPE, null);
			int code = buy.getInt("RESPONSE_CODE");
			// A refused start is only logged; the listener gets no notification.
			if( code != RESULT_OK ) {
				Log.d("GoogleBilling3Impl", "purchase " + item + " not started, response " + code);
				return;
			}
			// context must be an Activity, because the buy screen is started for a result that
			// comes back to that activity.
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			((Activity)context).startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			Log.e("GoogleBilling3Impl", "purchase " + item, e);
			mListener.onBillingNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GenericError, -1, e.getMessage()));
		}
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the caller hand the result on to other handlers.
		if( requestCode != REQUEST_CODE )
			return false;
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		// A cancelled or failed purchase, or one without purchase data, changes nothing but still
		// counts as handled.
		if( resultCode == Activity.RESULT_OK && purchaseData != null ) {
			try {
				String sku = new JSONObject(purchaseData).getString("productId");
				// valueOf throws IllegalArgumentException for a product id with no matching
				// EBillingItem; it is caught below together with bad JSON and only logged.
				mListener.onItemPurchasedStateChange(EBillingItem.valueOf(sku), true);
			} catch (JSONException | IllegalArgumentException e) {
				Log.e("GoogleBilling3Impl", "handleActivityResult - unreadable purchase data", e);
			}
		}
		return true;
	}
}
