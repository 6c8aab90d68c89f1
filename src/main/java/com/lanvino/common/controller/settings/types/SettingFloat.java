/*
 * Accepts any Number or decimal text, starting as 0, and converts only to Float or String.
 */
package com.lanvino.common.controller.settings.types;

import java.lang.reflect.Type;

/**
 * Holds one Float setting, written as decimal text.
 */
public class SettingFloat extends SingleSettingValue<Float> {

	public SettingFloat(SettingType type) {
		super(type, 0f);
	}

	@Override
	protected Float parse(String text) {
		return Float.parseFloat(text);
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		// Every Number goes through floatValue, so a Double or Long may lose precision; text that
		// is not a float makes Float.parseFloat throw NumberFormatException.
		if (value instanceof Number)
			mValue = ((Number) value).floatValue();
		else if (value instanceof String)
			mValue = parse((String) value);
		else
			throw cannotAssign(value);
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
		throw cannotConvert(targetClass);
	}
}
