/*
 * create stores the settings and the listener, and it must run before any broadcast is handled,
 * because every result goes through them. handleBillingReceiverCommand branches on the broadcast
 * action. A purchase state change is passed to the listener order by order, but only after verify
 * accepts its signature. A response code is turned into a GenericError notification unless it is
 * OK or a user cancellation. Any other action is only logged. purchase never contacts the Store
 * and at once reports GoogleBillingNotSupported.
 */
package com.lanvino.common.controller.billing.google;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.IBillingImplListener;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Google Play in-app billing, version 2, whose answers come as broadcasts (GoogleBillingReceiver)
 * that BriaVoipService hands to handleBillingReceiverCommand. A purchase state change counts only
 * when its data carries the Store's signature under the application's public key (setting
 * PublicKey). Buying and querying go through the Store's version 2 billing service, which this
 * build does not bind; Google builds buy through version 3 (GoogleBilling3Impl).
 */
public class GoogleBillingImpl implements IBillingImpl {

	/**
	 * Only this purchaseState counts as purchased; cancelled (1) and refunded (2) both report the
	 * item as not purchased.
	 */
	private static final int PURCHASED = 0;

	private ISettingsCtrlActions mSettingsCtrl;
	private IBillingImplListener mListener;

	@Override
	public void create(Context context, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener) {
		mSettingsCtrl = settingsCtrl;
		mListener = listener;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void purchase(EBillingItem item, Context context) {
		// Reported with code -1 and no text.
		mListener.onBillingNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GoogleBillingNotSupported, -1, null));
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void handleBillingReceiverCommand(Intent intent, int startId) {
		String action = intent.getAction();
		Log.d("GoogleBillingImpl", "handleBillingReceiverCommand(" + action + ", " + startId + ") from " + intent.getStringExtra("EXTRA_INTENT_SOURCE"));
		if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			purchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// A missing extra defaults to RESULT_ERROR's ordinal 6, and a number outside the enum,
			// e.g. 9, also becomes RESULT_ERROR.
			GoogleBillingConsts.ResponseCode code = GoogleBillingConsts.ResponseCode.valueOf(intent.getIntExtra("response_code", GoogleBillingConsts.ResponseCode.RESULT_ERROR.ordinal()));
			Log.d("GoogleBillingImpl", "request " + intent.getLongExtra("request_id", -1L) + ": " + code);
			// For example, 3 (RESULT_BILLING_UNAVAILABLE) becomes a GenericError notification with
			// code 3 and name "RESULT_BILLING_UNAVAILABLE".
			if (code != GoogleBillingConsts.ResponseCode.RESULT_OK && code != GoogleBillingConsts.ResponseCode.RESULT_USER_CANCELED)
				mListener.onBillingNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GenericError, code.ordinal(), code.name()));
		} else {
			Log.w("GoogleBillingImpl", action + " needs the version 2 billing service, which is not bound");
		}
	}

	/**
	 * Signed data: {"nonce":..,"orders":[{"productId":..,"purchaseState":0 purchased, 1 cancelled,
	 * 2 refunded},..]}.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		// Nothing reaches the listener unless the signature checks out.
		if (!verify(signedData, signature)) {
			Log.w("GoogleBillingImpl", "purchase state change not signed by the Store, ignored");
			return;
		}
		try {
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			// A missing orders array gives no callbacks, which is why the loop tests for null.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// A productId that is no EBillingItem name makes valueOf throw, which ends the
				// loop. Orders before it have already been reported.
				mListener.onItemPurchasedStateChange(EBillingItem.valueOf(order.getString("productId")), order.getInt("purchaseState") == PURCHASED);
			}
		} catch (Exception e) {
			Log.e("GoogleBillingImpl", "unreadable purchase state change", e);
		}
	}

	private boolean verify(String signedData, String signature) {
		String publicKey = mSettingsCtrl.getStr(ESetting.PublicKey);
		// A missing key, data or signature counts as unverified, so the change is dropped.
		if (TextUtils.isEmpty(publicKey) || signedData == null || TextUtils.isEmpty(signature))
			return false;
		try {
			// The setting holds a Base64 X.509-encoded RSA public key. The signature, also Base64,
			// is checked as SHA1withRSA over the UTF-8 bytes of the exact signed string.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(android.util.Base64.decode(publicKey, android.util.Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
		} catch (Exception e) {
			// Any decoding or crypto failure counts as unverified.
			Log.e("GoogleBillingImpl", "signature not verified", e);
			return false;
		}
	}
}
