package com.lanvino.common.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

/**
 * Hands connectivity changes to the registered handler: message 204 when no data network is
 * connected, otherwise a message with the network type in arg1 and its subtype in arg2.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
	static final int MSG_DISCONNECTED = 204;
	static final int MSG_CONNECTED = 203;

	private Handler mHandler;

	public void registerHandler(Handler handler) {
		mHandler = handler;
	}

	public void unregisterHandler() {
		mHandler = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Handler handler = mHandler;
		if (handler == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
			return;
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (conMgr != null) ? conMgr.getActiveNetworkInfo() : null;
		if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) || info == null || !info.isConnected())
			handler.sendEmptyMessage(MSG_DISCONNECTED);
		else
			handler.sendMessage(Message.obtain(handler, MSG_CONNECTED, info.getType(), info.getSubtype()));
	}
}
