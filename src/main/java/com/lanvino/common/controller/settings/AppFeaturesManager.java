/*
 * Keeps user settings consistent with the Feature* switches. A fixed table maps each dependent
 * setting to the feature that gates it. valideateDependantSetting checks one incoming value
 * against the live settings. forceDependantSettingsValues sweeps a whole update transaction and
 * turns off every dependent whose feature reads false.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.EnumMap;
import java.util.Map;

/**
 * Application features are switched by Feature* settings. A user setting that depends on a
 * feature can't be on while its feature is off.
 */
public class AppFeaturesManager {
	/**
	 * The key is the dependent setting and the value is its feature. One feature may gate several
	 * keys, as FeatureImps does for ImPresence and Sms. EnumMap visits keys in ESetting
	 * declaration order.
	 */
	private static final EnumMap<ESetting, ESetting> sDependantSettings = new EnumMap<ESetting, ESetting>(ESetting.class);

	static {
		sDependantSettings.put(ESetting.VideoEnabled, ESetting.FeatureVideo);
		sDependantSettings.put(ESetting.ImPresence, ESetting.FeatureImps);
		sDependantSettings.put(ESetting.Sms, ESetting.FeatureImps);
		sDependantSettings.put(ESetting.IMAPSyncEnabled, ESetting.FeatureIMAPSync);
		sDependantSettings.put(ESetting.LdapEnabled, ESetting.FeatureLdap);
		sDependantSettings.put(ESetting.CallRecordingEnabled, ESetting.FeatureCallRecording);
		sDependantSettings.put(ESetting.AutoRecordCalls, ESetting.FeatureCallRecording);
		sDependantSettings.put(ESetting.CustomPrefixCallingEnabled, ESetting.FeatureCustomPrefixCalling);
		sDependantSettings.put(ESetting.UseTsm, ESetting.FeatureTsmTunnel);
	}

	private final SettingsCtrl mSettingsCtrl;

	public AppFeaturesManager(IController controller, SettingsCtrl settingsCtrl) {
		mSettingsCtrl = settingsCtrl;
	}

	/**
	 * Turns the value off when it depends on a feature that is off.
	 */
	public void valideateDependantSetting(ESetting setting, SettingValue value) {
		ESetting feature = sDependantSettings.get(setting);
		// Only a value that converts to true is changed; false, or a null conversion result, is
		// left alone. For example, Sms arriving as true while FeatureImps is off is assigned
		// false.
		if (feature != null && !checkFeature(feature) && Boolean.TRUE.equals(value.convert(null, Boolean.class)))
			value.assign(false);
	}

	public void forceDependantSettingsValues(SettingsCtrl.SettingsUpdateTransaction transaction) {
		for (Map.Entry<ESetting, ESetting> entry : sDependantSettings.entrySet()) {
			// Both flags are read from the transaction, so a feature switched off in the same
			// transaction already forces its dependents off.
			if (!transaction.getBool(entry.getValue()) && transaction.getBool(entry.getKey()))
				transaction.set(entry.getKey(), false);
		}
	}

	public boolean checkFeature(ESetting feature) {
		return mSettingsCtrl.getBool(feature);
	}

	public boolean isFeatureAvailable(ESetting feature) {
		return checkFeature(feature);
	}
}
