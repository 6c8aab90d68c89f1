package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;

/**
 * The codecs; each is switched on and off by its <name>Cell and <name>Wifi settings.
 */
public enum ECodecType {
	G711u,
	G711a,
	GSM,
	ILBC,
	G729,
	G722,
	SILKNB,
	SILKWB,
	SILKHD,
	AMRWB,
	OPUSFB,
	H264,
	VP8;

	public ESetting getCellSetting() {
		return ESetting.valueOf(name() + "Cell");
	}

	public ESetting getWifiSetting() {
		return ESetting.valueOf(name() + "Wifi");
	}

	public static boolean isCodecSetting(ESetting setting) {
		for (ECodecType codec : values()) {
			if (codec.getCellSetting() == setting || codec.getWifiSetting() == setting)
				return true;
		}
		return false;
	}
}
