/*
 * Maps the base settings screen onto ESetting values. The base class passes each preference's
 * setting object, which is cast here to ESetting and read or written through the settings UI
 * controller. CallIntercept alone is held as an enum and crosses as its constant name. Two keys
 * are made clickable and handled here, and any other click goes to the base class.
 */
package com.lanvino.voip.ui;

import android.content.Intent;
import android.preference.Preference;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.util.BriaSendLog;
import com.solmetro.gd.R;

import java.util.Map;

/**
 * The application's settings: each preference stands for the global setting of its GUI key, read
 * when the service connects and written back when the screen stops. "Colors" opens the color
 * picker, "Send log" uploads the logs.
 */
public class PreferencesAct extends SettingsActivityBase {

	@Override
	protected void loadPreferencesFromResource() {
		addPreferencesFromResource(R.xml.preferences);
		// Registers the two keys that onPreferenceClick handles here.
		setClickablePreferences(new int[] { R.string.Colors_PrefKey, R.string.SendLog_PrefKey });
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		if (LocalString.getStr(R.string.Colors_PrefKey).equals(pref.getKey())) {
			startActivity(new Intent(this, CustomColorPickerPreferenceActivity.class));
			return true;
		}
		if (LocalString.getStr(R.string.SendLog_PrefKey).equals(pref.getKey())) {
			// The uploader is handed to the base class through setBriaSendLog before the upload
			// starts.
			BriaSendLog bsl = new BriaSendLog(this, getUIController(), getUIController().getStatusBarUICBase().getUICtrlEvents());
			setBriaSendLog(bsl);
			bsl.uploadFile();
			return true;
		}
		return super.onPreferenceClick(pref);
	}

	@Override
	protected String getStringValue(Object setting, String prefKey) {
		// CallIntercept is read as an enum and passed on as its constant name, for example Always.
		if (setting == ESetting.CallIntercept)
			return mSettingsUiCtrl.<EInterceptType>getEnum(ESetting.CallIntercept, EInterceptType.class).name();
		return mSettingsUiCtrl.getStr((ESetting) setting);
	}

	@Override
	protected boolean getBoolValue(Object setting, String prefKey) {
		return mSettingsUiCtrl.getBool((ESetting) setting);
	}

	@Override
	protected void setStringValue(Object setting, String prefKey, String value) {
		// Reverses getStringValue by turning the name back into the constant, and valueOf throws
		// IllegalArgumentException for a name that matches none.
		if (setting == ESetting.CallIntercept)
			mSettingsUiCtrl.set(ESetting.CallIntercept, EInterceptType.valueOf(value));
		else
			mSettingsUiCtrl.set((ESetting) setting, value);
	}

	@Override
	protected void setBoolValue(Object setting, String prefKey, boolean flag) {
		mSettingsUiCtrl.set((ESetting) setting, flag);
	}

	@Override
	protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities() {
		return mSettingsUiCtrl.getGuiVisibilities();
	}
}
