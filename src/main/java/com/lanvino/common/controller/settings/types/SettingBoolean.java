/*
 * Accepts Boolean, String or Variant on assign and converts to Boolean, String or Variant,
 * starting as false.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;

import java.lang.reflect.Type;

/**
 * Holds one Boolean setting, written as "true" or "false".
 */
public class SettingBoolean extends SingleSettingValue<Boolean> {

	public SettingBoolean(SettingType type) {
		super(type, false);
	}

	@Override
	protected Boolean parse(String text) {
		// Any text other than "true" in any letter case gives false, so a malformed stored value
		// reads back as false instead of failing.
		return Boolean.parseBoolean(text);
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if (value instanceof Boolean)
			mValue = (Boolean) value;
		else if (value instanceof String)
			mValue = parse((String) value);
		else if (value instanceof Variant)
			mValue = ((Variant) value).getBoolean();
		else
			throw cannotAssign(value);
	}

	@Override
	public Object convert(Object target, Type... packedParameters) {
		// A Variant target is filled in place and returned, ahead of any requested class.
		if (target instanceof Variant) {
			((Variant) target).set(mValue.booleanValue());
			return target;
		}
		// With no class given, the Boolean itself is returned.
		if (packedParameters == null || packedParameters.length == 0)
			return mValue;
		Class<?> targetClass = (Class<?>) packedParameters[0];
		if (targetClass.equals(Boolean.class))
			return mValue;
		if (targetClass.equals(String.class))
			return mValue.toString();
		if (targetClass.equals(Variant.class))
			return new Variant(mValue.booleanValue());
		throw cannotConvert(targetClass);
	}
}
