package com.lanvino.common.controller.settings.types;

/**
 * A string setting that holds an XML document.
 */
public class SettingXml extends SettingString {

	public SettingXml(SettingType type) {
		super(type);
	}

	@Override
	public SettingValue clone() {
		SettingXml setting = new SettingXml(mType);
		setting.setValue(getValue());
		return setting;
	}
}
