/*
 * Extends ISettingsReader with writers for settings keyed by the generic type E.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.List;
import java.util.Map;

/**
 * Typed reading and writing of settings keyed by E.
 */
public interface ISettings<E> extends ISettingsReader<E> {
	/**
	 * There is one overload per value kind; enums, lists and maps use the generic overloads, and
	 * SettingValue is the value type AppFeaturesManager validates.
	 */
	void set(E setting, String value);
	void set(E setting, Boolean value);
	void set(E setting, int value);
	void set(E setting, long value);
	void set(E setting, Variant value);
	void set(E setting, SettingValue value);
	<T extends Enum<?>> void set(E setting, T value);
	<T> void set(E setting, List<T> value);
	<K, V> void set(E setting, Map<K, V> value);
}
