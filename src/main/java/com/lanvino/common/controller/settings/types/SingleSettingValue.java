package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

/**
 * A setting holding one value, written as its text and read back by parse.
 */
public abstract class SingleSettingValue<T> extends SimpleSettingValue<T> {
	protected T mValue;

	public SingleSettingValue(SettingType type, T value) {
		super(type);
		mValue = value;
	}

	/** The value that text stands for. */
	protected abstract T parse(String text);

	/** The error for a value that cannot be assigned, logged. */
	protected IllegalArgumentException cannotAssign(Object value) {
		String msg = "Can not assign " + (value == null ? "null" : value.getClass().getName()) + " to the " + getClass().getName() + ".";
		Log.e(getClass().getSimpleName(), msg);
		return new IllegalArgumentException(msg);
	}

	/** The error for a class the value cannot be converted to, logged. */
	protected RuntimeException cannotConvert(Class<?> targetClass) {
		String msg = "Can not convert " + getClass().getName() + " to " + targetClass.getName() + ".";
		Log.e(getClass().getSimpleName(), msg);
		return new RuntimeException(msg);
	}

	@Override
	public String[] serialize() {
		return new String[] { mValue.toString() };
	}

	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0)
			throw new IllegalArgumentException("Value can not be null or empty");
		mValue = parse(value[0]);
	}

	@Override
	@SuppressWarnings("unchecked")
	public SettingValue clone() {
		SingleSettingValue<T> setting = (SingleSettingValue<T>) mType.getInstance();
		setting.mValue = mValue;
		return setting;
	}

	@Override
	public boolean equals(SettingValue sv) {
		return sv != null && sv.getClass() == getClass() && mValue.equals(((SingleSettingValue<?>) sv).mValue);
	}

	@Override
	public String toString() {
		return mValue.toString();
	}
}
