package com.lanvino.common.controller.settings.types;

/**
 * A string setting for secrets. It is kept and persisted as given (no global setting uses this
 * type); branding hands it its value through assign.
 */
public class SettingEncryptedString extends SettingString {

	public SettingEncryptedString(SettingType type) {
		super(type);
	}

	@Override
	public SettingValue clone() {
		SettingEncryptedString setting = new SettingEncryptedString(mType);
		setting.setValue(getValue());
		return setting;
	}
}
