package com.lanvino.voip.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

/**
 * Takes over calls dialed in the device's dialer while CallIntercept is Always: the native call
 * is cancelled and the service is asked to call the number through this app. Emergency numbers
 * are left to the device.
 */
public class CallInterceptBroadcastReceiver extends BroadcastReceiver {

	private final UIController mUiController;

	public CallInterceptBroadcastReceiver(UIController uiController) {
		mUiController = uiController;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String number = getResultData();
		if (number == null)
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		ISettingsUiCtrlActions settings = mUiController.getSettingsUICBase().getUICtrlEvents();
		if (number == null || settings.getEnum(ESetting.CallIntercept, EInterceptType.class) != EInterceptType.Always)
			return;
		if (Validator.isEmergencyNumber(settings.<String>getList(ESetting.EmergencyNumbers, String.class), number))
			return;
		Log.i("CallInterceptBroadcastReceiver", "intercepting native call to " + number);
		setResultData(null);
		Intent call = new Intent(context, BriaVoipService.class);
		call.setAction("com.lanvino.voip.action.CALL_INTERCEPT");
		call.putExtra("number", number);
		context.startService(call);
	}
}
