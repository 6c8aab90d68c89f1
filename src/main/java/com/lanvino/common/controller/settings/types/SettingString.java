/*
 * Holds one String setting value, which may be null, and converts it to and from String, Variant
 * and any enum type by constant name. serialize writes a one-line form in which the marker text
 * _null_ stands for null. deserialize maps that marker back, so a null value survives a save and
 * load cycle. The simple variants wrap the one-element array form. Both convert and toString turn
 * null into something usable: null and the empty string respectively.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingString extends SimpleSettingValue {
	private String mValue = "";

	public SettingString(SettingType type) {
		super(type);
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		String msg = null;

		// Unlike the numeric settings, null is accepted and stored. An enum constant is stored by
		// its name(), so assigning Color.RED stores "RED".
		if (value == null) {
			mValue = null;
		} else if (value instanceof String) {
			mValue = (String) value;
		} else if (value instanceof Variant) {
			mValue = ((Variant) value).getString();
		} else if (value instanceof Enum) {
			mValue = ((Enum<?>) value).name();
		} else {
			msg = "Can not assign " + value.getClass().getName()
					+ " to the " + this.getClass().getName() + ".";
			Log.e("SettingString", msg);
			throw new IllegalArgumentException(msg);
		}
	}

	@Override
	public Object convert(Object target, Type... packedParameters) {
		Object result = target;
		String msg;

		// A null value converts to null regardless of the requested type.
		if (mValue == null) {
			result = null;
		} else

		if (target == null
				&& (packedParameters == null || packedParameters.length == 0)) {
			result = mValue;
		} else if (target != null && target instanceof Variant) {
			((Variant) target).set(mValue);
		} else {
			Class<?> targetClass = (Class<?>) packedParameters[0];
			if (targetClass.equals(String.class)) {
				result = mValue;
			} else if (targetClass.equals(Variant.class)) {
				result = new Variant(mValue);
			} else if (targetClass.isEnum()) {
				// Constants are compared by exact, case-sensitive name. With "RED" stored,
				// Color.RED is returned at once; "red" matches nothing and falls through to the
				// exception below.
				Object[] values = targetClass.getEnumConstants();
				for (Object value : values) {
					Enum<?> enumValue = (Enum<?>) value;
					if (enumValue.name().equals(mValue)) {
						result = enumValue;
						return result;
					}
				}

				msg = "Could not find enum constant in \""
						+ targetClass.getName()
						+ "\" that represent string \"" + mValue + "\"";
				Log.e("SettingString", msg);
				throw new RuntimeException(msg);
			} else {
				msg = "Can not convert " + this.getClass().getName() + " to "
						+ targetClass.getName() + ".";
				Log.e("SettingString", msg);
				throw new RuntimeException(msg);
			}
		}

		return result;
	}

	@Override
	public String[] serialize() {
		String[] result = null;

		// Writing the marker instead of null keeps the result a one-element array that deserialize
		// can read back.
		if (mValue == null) {
			result = new String[1];
			result[0] = "_null_";
			return result;
		}

		result = new String[1];
		result[0] = mValue;

		return result;
	}

	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) {
			Log.e("SettingString",
					"deserialize(String[] value) - Value can not be null or empty.");
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		// This reverses the marker written by serialize; any other first element is taken verbatim
		// as the value.
		if (value[0].equals("_null_"))
			mValue = null;
		else
			mValue = value[0];

		if (value.length > 1)
			Log.w("SettingString",
					"deserialize(String[] value) - Not expected more than one line of text to deserialize.");
	}

	@Override
	public String serializeSimple() {
		return this.serialize()[0];
	}

	@Override
	public void deserializeSimple(String value) {
		this.deserialize(new String[] { value });
	}
	
    @Override
	public SettingValue clone() {
		// Strings are immutable, so sharing the reference gives an independent copy.
		SettingString setting = new SettingString(mType);
		setting.setValue(mValue);
		return setting;
	}

	@Override
	public boolean equals(SettingValue sv) {
		boolean res = false;
		if (sv instanceof SettingString) {
			SettingString other = (SettingString)sv;
			if (this.mValue == null) {
				res = (other.mValue == null);
			}
			else {
				res = this.mValue.equals(other.mValue);
			}
		}
		return res;
	}

	@Override
	public String toString() {
		return this.mValue != null ? this.mValue.toString() : ""; 
	}
}
