package com.lanvino.common.controller.settings.types;

/**
 * A setting value that fits on one line of text, so it can be an element of an array, a list, a
 * pair or an account.
 */
public abstract class SimpleSettingValue<T> extends SettingValue {

	public SimpleSettingValue(SettingType type) {
		super(type);
	}

	/**
	 * A value written as one line is its own simple form.
	 */
	public String serializeSimple() {
		return serialize()[0];
	}

	public void deserializeSimple(String value) {
		deserialize(new String[] { value });
	}

	/**
	 * Lets maps and lists of values compare by value.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof SettingValue) && equals((SettingValue) o);
	}

	@Override
	public int hashCode() {
		return serializeSimple().hashCode();
	}
}
