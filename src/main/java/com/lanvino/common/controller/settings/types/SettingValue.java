/*
 * Abstract base for setting values: it keeps the SettingType that created the value and declares
 * assignment, conversion, serialization, cloning and value equality for its subclasses.
 */
package com.lanvino.common.controller.settings.types;

import java.lang.reflect.Type;

public abstract class SettingValue {

	public SettingValue(SettingType type) {
		this.mType = type;
	}

	public SettingType getType() {
		return mType;
	}

	public abstract void assign(Object value);
	public abstract Object convert(Object target, Type... packedParameters);
	public abstract String[] serialize();
	public abstract void deserialize(String[] value);
	public abstract SettingValue clone();
	public abstract boolean equals(SettingValue sv);
	
	protected SettingType mType;
}
