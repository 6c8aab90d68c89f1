package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

/**
 * Holds a value of any setting type together with its type id, on one line:
 * "typeId:line1|line2..." (lines escaped). The held type's factory must have run before a stored
 * container is read back, since the type is looked up by id.
 */
public class SettingContainer extends SimpleSettingValue<SettingValue> {
	private static final String SEPARATOR = "|";
	private static final String ESCAPE = "%%";

	private SettingValue mValue = null;

	public SettingContainer(SettingType type) {
		super(type);
	}

	public SettingValue getValue() {
		return mValue;
	}

	/**
	 * A setting value is held as a copy; any other value is assigned to the held one.
	 */
	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if (value == null || value instanceof SettingValue) {
			mValue = (value == null) ? null : ((SettingValue) value).clone();
		} else if (mValue != null) {
			mValue.assign(value);
		} else {
			String msg = "Can not assign " + value.getClass().getName() + " to an empty " + getClass().getName() + ".";
			Log.e("SettingContainer", msg);
			throw new IllegalArgumentException(msg);
		}
	}

	@Override
	public Object convert(Object target, Type... packedParameters) {
		return (mValue == null) ? null : mValue.convert(target, packedParameters);
	}

	@Override
	public String[] serialize() {
		return new String[] { serializeSimple() };
	}

	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0)
			throw new IllegalArgumentException("Value can not be null or empty");
		deserializeSimple(value[0]);
	}

	@Override
	public String serializeSimple() {
		if (mValue == null)
			return "_null_";
		StringBuilder sb = new StringBuilder(mValue.getType().getTypeId()).append(':');
		String[] lines = mValue.serialize();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				sb.append(SEPARATOR);
			sb.append(SettingsStringEncoder.encodeSeparator(lines[i], SEPARATOR, ESCAPE));
		}
		return sb.toString();
	}

	@Override
	public void deserializeSimple(String value) {
		if (value.equals("_null_")) {
			mValue = null;
			return;
		}
		int pos = value.indexOf(':');
		SettingType type = SettingType.getType(value.substring(0, pos));
		if (type == null)
			throw new IllegalArgumentException("Unknown setting type: " + value.substring(0, pos));
		String[] lines = value.substring(pos + 1).split("\\|", -1);
		for (int i = 0; i < lines.length; i++)
			lines[i] = SettingsStringEncoder.decodeSeparator(lines[i], SEPARATOR, ESCAPE);
		SettingValue held = type.getInstance();
		held.deserialize(lines);
		mValue = held;
	}

	@Override
	public SettingValue clone() {
		SettingContainer setting = new SettingContainer(mType);
		setting.mValue = (mValue == null) ? null : mValue.clone();
		return setting;
	}

	@Override
	public boolean equals(SettingValue sv) {
		if (!(sv instanceof SettingContainer))
			return false;
		SettingValue other = ((SettingContainer) sv).mValue;
		return (mValue == null) ? other == null : mValue.equals(other);
	}
}
