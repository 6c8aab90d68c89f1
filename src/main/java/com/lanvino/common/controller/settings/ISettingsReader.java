/*
 * Declares typed getters, one per value kind, each reading a single setting by its key; the Type
 * arguments name the enum, element, key and value types to build.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingValue;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Typed reading of settings keyed by E (ESetting or EAccSetting).
 */
public interface ISettingsReader<E> {
	String getStr(E setting);
	int getInt(E setting);
	long getLong(E setting);
	float getFloat(E setting);
	boolean getBool(E setting);
	<T extends Enum<?>> T getEnum(E setting, Type type);
	<T> List<T> getList(E setting, Type type);
	<K, V> Map<K, V> getMap(E setting, Type keyType, Type valueType);
	/**
	 * Returns the untyped SettingValue behind a setting.
	 */
	SettingValue getSettingValue(E setting);
}
