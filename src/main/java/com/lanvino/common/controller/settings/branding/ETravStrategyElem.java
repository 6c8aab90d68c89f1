package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;

import java.util.EnumMap;
import java.util.Map;

/**
 * The elements a NAT traversal strategy switches: STUN on WiFi, STUN on mobile data, DNS SRV.
 */
public enum ETravStrategyElem {
	Stun(ESetting.UseStun),
	Stun3G(ESetting.UseStun3G),
	Dns(ESetting.DnsSrv);

	private final ESetting mSetting;

	private ETravStrategyElem(ESetting setting) {
		mSetting = setting;
	}

	public ESetting getSetting() {
		return mSetting;
	}

	public static ESetting[] getAllSettings() {
		ETravStrategyElem[] elems = values();
		ESetting[] settings = new ESetting[elems.length];
		for (int i = 0; i < elems.length; i++)
			settings[i] = elems[i].mSetting;
		return settings;
	}

	/**
	 * The current value of each element setting.
	 */
	public static Map<ETravStrategyElem, Boolean> getValuesMap(ISettings<ESetting> settings) {
		Map<ETravStrategyElem, Boolean> values = new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
		for (ETravStrategyElem elem : values())
			values.put(elem, settings.getBool(elem.mSetting));
		return values;
	}
}
