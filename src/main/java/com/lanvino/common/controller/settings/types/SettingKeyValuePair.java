/*
 * The key and value are separate setting values made when the pair is constructed, so assign and
 * deserializeSimple fill them rather than replacing them. Writing escapes "=" inside both parts,
 * so the first "=" of a stored line is always the separator. convertPart is shared with
 * SettingArray and SettingList.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.KeyValuePair;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * A key and a value of the simple types given as the type's parameters, written as "key=value"
 * with "=" escaped inside each.
 */
public class SettingKeyValuePair extends SimpleSettingValue<KeyValuePair<Object, Object>> {
	private static final String SEPARATOR = "=";
	private static final String ESCAPE = "%%";

	private SimpleSettingValue<?> mKey;
	private SimpleSettingValue<?> mValue;

	public SettingKeyValuePair(SettingType type) {
		super(type);
		mKey = (SimpleSettingValue<?>) type.getTypeParameters()[0].getInstance();
		mValue = (SimpleSettingValue<?>) type.getTypeParameters()[1].getInstance();
	}

	public SimpleSettingValue<?> getKey() {
		return mKey;
	}

	public SimpleSettingValue<?> getValue() {
		return mValue;
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		// Both KeyValuePair and Map.Entry are taken, so SettingArray can assign a map's entries
		// directly; the key is assigned before the value, so a failing value leaves the new key in
		// place.
		if (value instanceof KeyValuePair) {
			mKey.assign(((KeyValuePair<?, ?>) value).getKey());
			mValue.assign(((KeyValuePair<?, ?>) value).getValue());
		} else if (value instanceof Map.Entry) {
			mKey.assign(((Map.Entry<?, ?>) value).getKey());
			mValue.assign(((Map.Entry<?, ?>) value).getValue());
		} else {
			String msg = "Can not assign " + (value == null ? "null" : value.getClass().getName()) + " to the " + getClass().getName() + ".";
			Log.e("SettingKeyValuePair", msg);
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Gives a KeyValuePair; the key and value types, when given, follow the pair class.
	 */
	@Override
	public Object convert(Object target, Type... packedParameters) {
		// Positions 1 and 2 hold the key and value types; position 0, the pair or map class, is
		// not read here.
		Type keyType = (packedParameters != null && packedParameters.length > 1) ? packedParameters[1] : null;
		Type valueType = (packedParameters != null && packedParameters.length > 2) ? packedParameters[2] : null;
		return new KeyValuePair<Object, Object>(convertPart(mKey, keyType), convertPart(mValue, valueType));
	}

	static Object convertPart(SimpleSettingValue<?> part, Type type) {
		// Without a type, a part converts with no parameters and keeps its own default class.
		return (type == null) ? part.convert(null) : part.convert(null, type);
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
		// Example: key "a=b" and value "c" are written as "a%%sb=c".
		return SettingsStringEncoder.encodeSeparator(mKey.serializeSimple(), SEPARATOR, ESCAPE) + SEPARATOR
				+ SettingsStringEncoder.encodeSeparator(mValue.serializeSimple(), SEPARATOR, ESCAPE);
	}

	@Override
	public void deserializeSimple(String value) {
		// The first "=" splits key from value, since encoding left none inside the key; a line
		// without one is rejected.
		int pos = value.indexOf(SEPARATOR);
		if (pos == -1)
			throw new IllegalArgumentException("Key/value separator not found in \"" + value + "\"");
		mKey.deserializeSimple(SettingsStringEncoder.decodeSeparator(value.substring(0, pos), SEPARATOR, ESCAPE));
		mValue.deserializeSimple(SettingsStringEncoder.decodeSeparator(value.substring(pos + 1), SEPARATOR, ESCAPE));
	}

	@Override
	public SettingValue clone() {
		SettingKeyValuePair setting = new SettingKeyValuePair(mType);
		// The constructor made parts from the type; they are replaced with clones of this pair's
		// parts.
		setting.mKey = (SimpleSettingValue<?>) mKey.clone();
		setting.mValue = (SimpleSettingValue<?>) mValue.clone();
		return setting;
	}

	@Override
	public boolean equals(SettingValue sv) {
		if (!(sv instanceof SettingKeyValuePair))
			return false;
		SettingKeyValuePair other = (SettingKeyValuePair) sv;
		return mKey.equals((SettingValue) other.mKey) && mValue.equals((SettingValue) other.mValue);
	}
}
