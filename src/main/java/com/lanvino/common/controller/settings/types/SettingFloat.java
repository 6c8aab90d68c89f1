package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

/**
 * Holds one Float setting, written as decimal text.
 */
public class SettingFloat extends SimpleSettingValue<Float> {
	private Float mValue = 0f;

	public SettingFloat(SettingType type) {
		super(type);
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if (value instanceof Number)
			mValue = ((Number) value).floatValue();
		else if (value instanceof String)
			mValue = Float.parseFloat((String) value);
		else {
			String msg = "Can not assign " + (value == null ? "null" : value.getClass().getName()) + " to the " + getClass().getName() + ".";
			Log.e("SettingFloat", msg);
			throw new IllegalArgumentException(msg);
		}
	}

	@Override
	public Object convert(Object target, Type... packedParameters) {
		if (packedParameters == null || packedParameters.length == 0)
			return mValue;
		Class<?> targetClass = (Class<?>) packedParameters[0];
		if (targetClass.equals(Float.class))
			return mValue;
		if (targetClass.equals(String.class))
			return mValue.toString();
		String msg = "Can not convert " + getClass().getName() + " to " + targetClass.getName() + ".";
		Log.e("SettingFloat", msg);
		throw new RuntimeException(msg);
	}

	@Override
	public String[] serialize() {
		return new String[] { mValue.toString() };
	}

	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0)
			throw new IllegalArgumentException("Value can not be null or empty");
		mValue = Float.parseFloat(value[0]);
	}

	@Override
	public SettingValue clone() {
		SettingFloat setting = new SettingFloat(mType);
		setting.mValue = mValue;
		return setting;
	}

	@Override
	public boolean equals(SettingValue sv) {
		return (sv instanceof SettingFloat) && mValue.equals(((SettingFloat) sv).mValue);
	}

	@Override
	public String toString() {
		return mValue.toString();
	}
}
