package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

/**
 * Holds one Boolean setting, written as "true" or "false".
 */
public class SettingBoolean extends SimpleSettingValue<Boolean> {
	private Boolean mValue = false;

	public SettingBoolean(SettingType type) {
		super(type);
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if (value instanceof Boolean)
			mValue = (Boolean) value;
		else if (value instanceof String)
			mValue = Boolean.parseBoolean((String) value);
		else if (value instanceof Variant)
			mValue = ((Variant) value).getBoolean();
		else {
			String msg = "Can not assign " + (value == null ? "null" : value.getClass().getName()) + " to the " + getClass().getName() + ".";
			Log.e("SettingBoolean", msg);
			throw new IllegalArgumentException(msg);
		}
	}

	@Override
	public Object convert(Object target, Type... packedParameters) {
		if (target instanceof Variant) {
			((Variant) target).set(mValue.booleanValue());
			return target;
		}
		if (packedParameters == null || packedParameters.length == 0)
			return mValue;
		Class<?> targetClass = (Class<?>) packedParameters[0];
		if (targetClass.equals(Boolean.class))
			return mValue;
		if (targetClass.equals(String.class))
			return mValue.toString();
		if (targetClass.equals(Variant.class))
			return new Variant(mValue.booleanValue());
		String msg = "Can not convert " + getClass().getName() + " to " + targetClass.getName() + ".";
		Log.e("SettingBoolean", msg);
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
		mValue = Boolean.parseBoolean(value[0]);
	}

	@Override
	public SettingValue clone() {
		SettingBoolean setting = new SettingBoolean(mType);
		setting.mValue = mValue;
		return setting;
	}

	@Override
	public boolean equals(SettingValue sv) {
		return (sv instanceof SettingBoolean) && mValue.equals(((SettingBoolean) sv).mValue);
	}

	@Override
	public String toString() {
		return mValue.toString();
	}
}
