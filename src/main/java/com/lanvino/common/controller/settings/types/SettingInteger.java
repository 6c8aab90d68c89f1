package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

/**
 * Holds one Integer setting, written as decimal text.
 */
public class SettingInteger extends SimpleSettingValue<Integer> {
	private Integer mValue = 0;

	public SettingInteger(SettingType type) {
		super(type);
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if (value instanceof Integer)
			mValue = (Integer) value;
		else if (value instanceof Long)
			mValue = ((Long) value).intValue();
		else if (value instanceof String)
			mValue = Integer.parseInt((String) value);
		else if (value instanceof Variant)
			mValue = ((Variant) value).getInt();
		else {
			String msg = "Can not assign " + (value == null ? "null" : value.getClass().getName()) + " to the " + getClass().getName() + ".";
			Log.e("SettingInteger", msg);
			throw new IllegalArgumentException(msg);
		}
	}

	@Override
	public Object convert(Object target, Type... packedParameters) {
		if (target instanceof Variant) {
			((Variant) target).set(mValue.intValue());
			return target;
		}
		if (packedParameters == null || packedParameters.length == 0)
			return mValue;
		Class<?> targetClass = (Class<?>) packedParameters[0];
		if (targetClass.equals(Integer.class))
			return mValue;
		if (targetClass.equals(Long.class))
			return mValue.longValue();
		if (targetClass.equals(String.class))
			return mValue.toString();
		if (targetClass.equals(Variant.class))
			return new Variant(mValue.intValue());
		String msg = "Can not convert " + getClass().getName() + " to " + targetClass.getName() + ".";
		Log.e("SettingInteger", msg);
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
		mValue = Integer.parseInt(value[0]);
	}

	@Override
	public SettingValue clone() {
		SettingInteger setting = new SettingInteger(mType);
		setting.mValue = mValue;
		return setting;
	}

	@Override
	public boolean equals(SettingValue sv) {
		return (sv instanceof SettingInteger) && mValue.equals(((SettingInteger) sv).mValue);
	}

	@Override
	public String toString() {
		return mValue.toString();
	}
}
