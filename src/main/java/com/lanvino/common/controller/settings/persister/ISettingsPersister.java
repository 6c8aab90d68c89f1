package com.lanvino.common.controller.settings.persister;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.ArrayList;

/**
 * A store of settings as text lines. Simple settings take one line under their persist name,
 * others one line per element.
 */
public interface ISettingsPersister {
	boolean isPersisted(ESetting setting);
	ArrayList<String> readRaw(ESetting setting);
	void writeRaw(ESetting setting, String[] value);
	void writeSettingValue(ESetting setting, SettingValue value);
	void flush();
}
