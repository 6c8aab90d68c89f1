/*
 * The value is checked against the enum class on assign, read back by exact name, and converted to
 * any class the constant is an instance of, or to its name as a String.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

/**
 * Holds one constant of the enum class that the setting type carries in its tag, written as the
 * constant's name. It starts as null.
 */
public class SettingEnum extends SimpleSettingValue<Enum<?>> {
	private Enum<?> mValue = null;

	public SettingEnum(SettingType type) {
		super(type);
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Enum<?>> getEnumClass() {
		return (Class<? extends Enum<?>>) mType.getTag();
	}

	/**
	 * Scans all constants for an exact, case-sensitive name match; an unknown name is logged and
	 * rejected with IllegalArgumentException.
	 */
	private Enum<?> valueOf(String name) {
		for (Enum<?> constant : getEnumClass().getEnumConstants()) {
			if (constant.name().equals(name))
				return constant;
		}
		String msg = "No constant \"" + name + "\" in " + getEnumClass().getName();
		Log.e("SettingEnum", msg);
		throw new IllegalArgumentException(msg);
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		// Null clears the value, a constant of the tagged enum is kept as it is, and a String is
		// looked up by name.
		if (value == null)
			mValue = null;
		else if (getEnumClass().isInstance(value))
			mValue = (Enum<?>) value;
		else if (value instanceof String)
			mValue = valueOf((String) value);
		else {
			String msg = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
			Log.e("SettingEnum", msg);
			throw new IllegalArgumentException(msg);
		}
	}

	@Override
	public Object convert(Object target, Type... packedParameters) {
		// A null value or no requested class returns the value unchanged, so null never reaches
		// the conversion checks.
		if (mValue == null || packedParameters == null || packedParameters.length == 0)
			return mValue;
		Class<?> targetClass = (Class<?>) packedParameters[0];
		if (targetClass.isInstance(mValue))
			return mValue;
		if (targetClass.equals(String.class))
			return mValue.name();
		String msg = "Can not convert " + getClass().getName() + " to " + targetClass.getName() + ".";
		Log.e("SettingEnum", msg);
		throw new RuntimeException(msg);
	}

	@Override
	public String[] serialize() {
		return new String[] { (mValue == null) ? "_null_" : mValue.name() };
	}

	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0)
			throw new IllegalArgumentException("Value can not be null or empty");
		// "_null_" is the written form of a null value, matching serialize.
		mValue = value[0].equals("_null_") ? null : valueOf(value[0]);
	}

	@Override
	public SettingValue clone() {
		SettingEnum setting = new SettingEnum(mType);
		setting.mValue = mValue;
		return setting;
	}

	@Override
	public boolean equals(SettingValue sv) {
		// Enum constants are singletons, so identity comparison is enough; the setting type must
		// match as well.
		return (sv instanceof SettingEnum) && mType.equals(sv.getType()) && mValue == ((SettingEnum) sv).mValue;
	}

	@Override
	public String toString() {
		return (mValue == null) ? "" : mValue.name();
	}
}
