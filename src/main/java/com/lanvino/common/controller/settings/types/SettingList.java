/*
 * Unlike SettingArray, each element takes its own line, so no separator escaping is needed. A null
 * list and an empty list are kept apart: the first is written as one "_null_" line, the second as
 * no lines at all. Assigning builds the whole new list before replacing the old one.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of simple values, one line each. The list itself may be null, written as "_null_".
 */
public class SettingList extends SettingValue {
	private ArrayList<SimpleSettingValue<?>> mElements = null;

	public SettingList(SettingType type) {
		super(type);
	}

	private SimpleSettingValue<?> newElement() {
		return (SimpleSettingValue<?>) mType.getTypeParameters()[0].getInstance();
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		// Null makes the list itself null, not empty.
		if (value == null) {
			mElements = null;
		} else if (value instanceof List) {
			ArrayList<SimpleSettingValue<?>> elements = new ArrayList<SimpleSettingValue<?>>();
			for (Object item : (List<?>) value) {
				SimpleSettingValue<?> element = newElement();
				element.assign(item);
				elements.add(element);
			}
			mElements = elements;
		} else {
			String msg = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
			Log.e("SettingList", msg);
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * convert(null, List.class, elementType) gives a new list of the converted elements.
	 */
	@Override
	public Object convert(Object target, Type... packedParameters) {
		if (mElements == null)
			return null;
		// Position 1, when present, is the element type; position 0, the list class, is not read.
		Type elementType = (packedParameters != null && packedParameters.length > 1) ? packedParameters[1] : null;
		List<Object> list = new ArrayList<Object>();
		for (SimpleSettingValue<?> element : mElements)
			list.add(SettingKeyValuePair.convertPart(element, elementType));
		return list;
	}

	@Override
	public String[] serialize() {
		if (mElements == null)
			return new String[] { "_null_" };
		// Example: the elements 1 and 2 give the lines "1" and "2".
		String[] lines = new String[mElements.size()];
		for (int i = 0; i < lines.length; i++)
			lines[i] = mElements.get(i).serializeSimple();
		return lines;
	}

	@Override
	public void deserialize(String[] value) {
		// Only a single "_null_" line means a null list; null or empty input gives an empty list.
		if (value != null && value.length == 1 && "_null_".equals(value[0])) {
			mElements = null;
			return;
		}
		ArrayList<SimpleSettingValue<?>> elements = new ArrayList<SimpleSettingValue<?>>();
		if (value != null) {
			for (String line : value) {
				SimpleSettingValue<?> element = newElement();
				element.deserializeSimple(line);
				elements.add(element);
			}
		}
		mElements = elements;
	}

	@Override
	public SettingValue clone() {
		// Elements are cloned one by one rather than shared; a null list stays null.
		SettingList setting = new SettingList(mType);
		if (mElements != null) {
			setting.mElements = new ArrayList<SimpleSettingValue<?>>();
			for (SimpleSettingValue<?> element : mElements)
				setting.mElements.add((SimpleSettingValue<?>) element.clone());
		}
		return setting;
	}

	@Override
	public boolean equals(SettingValue sv) {
		if (!(sv instanceof SettingList))
			return false;
		SettingList other = (SettingList) sv;
		// ArrayList.equals compares element by element through SimpleSettingValue.equals, so
		// elements with equal values count as equal.
		return (mElements == null) ? other.mElements == null : mElements.equals(other.mElements);
	}
}
