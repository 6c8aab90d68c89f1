/*
 * Keeps the elements as setting values built from the type's first type parameter, so each element
 * converts, writes and compares by its own rules. assign and deserializeSimple build a whole new
 * element list and swap it in only at the end, so a failing element leaves the old elements in
 * place. The line form escapes each element before joining, so the split on "|" when reading never
 * cuts inside an element.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.KeyValuePair;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Elements of one simple type written on one line, joined with "|" (escaped inside the
 * elements). An array of key/value pairs also converts to and from a Map.
 */
public class SettingArray extends SimpleSettingValue<List<Object>> {
	private static final String SEPARATOR = "|";
	private static final String ESCAPE = "%%";

	private ArrayList<SimpleSettingValue<?>> mElements = new ArrayList<SimpleSettingValue<?>>();

	public SettingArray(SettingType type) {
		super(type);
	}

	/**
	 * Element values come from the factory of the type's first type parameter.
	 */
	private SimpleSettingValue<?> newElement() {
		return (SimpleSettingValue<?>) mType.getTypeParameters()[0].getInstance();
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		ArrayList<SimpleSettingValue<?>> elements = new ArrayList<SimpleSettingValue<?>>();
		Iterable<?> items;
		// A map contributes its Map.Entry objects, which a key/value pair element accepts; they
		// arrive in the map's iteration order.
		if (value instanceof Map)
			items = ((Map<?, ?>) value).entrySet();
		else if (value instanceof List)
			items = (List<?>) value;
		else {
			String msg = "Can not assign " + (value == null ? "null" : value.getClass().getName()) + " to the " + getClass().getName() + ".";
			Log.e("SettingArray", msg);
			throw new IllegalArgumentException(msg);
		}
		for (Object item : items) {
			SimpleSettingValue<?> element = newElement();
			element.assign(item);
			elements.add(element);
		}
		mElements = elements;
	}

	/**
	 * convert(null, List.class, elementType) gives the elements; convert(null, Map.class, keyType,
	 * valueType) gives the pairs as a map, in array order.
	 */
	@Override
	public Object convert(Object target, Type... packedParameters) {
		// Map.class first means the elements are pairs: the full parameter list is passed on, so
		// each pair reads its key and value types from positions 1 and 2. A later duplicate key
		// overwrites the earlier one in the map.
		if (packedParameters != null && packedParameters.length > 0 && packedParameters[0].equals(Map.class)) {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (SimpleSettingValue<?> element : mElements) {
				KeyValuePair<?, ?> pair = (KeyValuePair<?, ?>) element.convert(null, packedParameters);
				map.put(pair.getKey(), pair.getValue());
			}
			return map;
		}
		// Otherwise position 1, when present, is the element type; without it each element
		// converts to its own default class.
		Type elementType = (packedParameters != null && packedParameters.length > 1) ? packedParameters[1] : null;
		List<Object> list = new ArrayList<Object>();
		for (SimpleSettingValue<?> element : mElements)
			list.add(SettingKeyValuePair.convertPart(element, elementType));
		return list;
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
		StringBuilder sb = new StringBuilder();
		for (SimpleSettingValue<?> element : mElements) {
			if (sb.length() > 0)
				sb.append(SEPARATOR);
			// Example: the elements "a|b" and "c" are written as "a%%sb|c".
			sb.append(SettingsStringEncoder.encodeSeparator(element.serializeSimple(), SEPARATOR, ESCAPE));
		}
		return sb.toString();
	}

	/**
	 * An empty line is an empty array.
	 */
	@Override
	public void deserializeSimple(String value) {
		ArrayList<SimpleSettingValue<?>> elements = new ArrayList<SimpleSettingValue<?>>();
		// The limit -1 keeps empty trailing parts, so "a|" reads back as two elements, the second
		// from an empty string.
		if (value.length() > 0) {
			for (String part : value.split("\\|", -1)) {
				SimpleSettingValue<?> element = newElement();
				element.deserializeSimple(SettingsStringEncoder.decodeSeparator(part, SEPARATOR, ESCAPE));
				elements.add(element);
			}
		}
		mElements = elements;
	}

	@Override
	public SettingValue clone() {
		SettingArray setting = new SettingArray(mType);
		for (SimpleSettingValue<?> element : mElements)
			setting.mElements.add((SimpleSettingValue<?>) element.clone());
		return setting;
	}

	@Override
	public boolean equals(SettingValue sv) {
		return (sv instanceof SettingArray) && mElements.equals(((SettingArray) sv).mElements);
	}
}
