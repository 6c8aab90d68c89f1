/*
 * Accepts Integer, Long, decimal text or Variant, starting as 0, and converts to Integer, Long,
 * String or Variant.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;

import java.lang.reflect.Type;

/**
 * Holds one Integer setting, written as decimal text.
 */
public class SettingInteger extends SingleSettingValue<Integer> {

	public SettingInteger(SettingType type) {
		super(type, 0);
	}

	@Override
	protected Integer parse(String text) {
		return Integer.parseInt(text);
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		// A Long keeps only its low 32 bits, so 4294967297L becomes 1; text that is not an int
		// makes Integer.parseInt throw NumberFormatException.
		if (value instanceof Integer)
			mValue = (Integer) value;
		else if (value instanceof Long)
			mValue = ((Long) value).intValue();
		else if (value instanceof String)
			mValue = parse((String) value);
		else if (value instanceof Variant)
			mValue = ((Variant) value).getInt();
		else
			throw cannotAssign(value);
	}

	@Override
	public Object convert(Object target, Type... packedParameters) {
		// A Variant target is filled in place and returned, whatever class is requested.
		if (target instanceof Variant) {
			((Variant) target).set(mValue.intValue());
			return target;
		}
		if (packedParameters == null || packedParameters.length == 0)
			return mValue;
		Class<?> targetClass = (Class<?>) packedParameters[0];
		if (targetClass.equals(Integer.class))
			return mValue;
		// Widening to Long never loses anything.
		if (targetClass.equals(Long.class))
			return mValue.longValue();
		if (targetClass.equals(String.class))
			return mValue.toString();
		if (targetClass.equals(Variant.class))
			return new Variant(mValue.intValue());
		throw cannotConvert(targetClass);
	}
}
