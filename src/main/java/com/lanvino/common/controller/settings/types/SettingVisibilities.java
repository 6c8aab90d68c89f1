/*
 * Assigning takes a map from GUI key name to EGuiVisibility and keeps its own copy, and conversion
 * hands out another copy, so callers never hold the stored map itself.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * GUI visibilities keyed by GUI key name, one "name:Visibility" line each. The map may be null,
 * written as "_null_".
 */
public class SettingVisibilities extends SettingValue {
	private HashMap<String, EGuiVisibility> mVisibilities = null;

	public SettingVisibilities(SettingType type) {
		super(type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void assign(Object value) throws IllegalArgumentException {
		// Null makes the map null; a map is copied, so later changes to the caller's map do not
		// reach the setting.
		if (value == null)
			mVisibilities = null;
		else if (value instanceof Map)
			mVisibilities = new HashMap<String, EGuiVisibility>((Map<String, EGuiVisibility>) value);
		else {
			String msg = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
			Log.e("SettingVisibilities", msg);
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Gives a copy of the map, or null.
	 */
	@Override
	public Object convert(Object target, Type... packedParameters) {
		return (mVisibilities == null) ? null : new HashMap<String, EGuiVisibility>(mVisibilities);
	}

	@Override
	public String[] serialize() {
		if (mVisibilities == null)
			return new String[] { "_null_" };
		// HashMap iteration order is unspecified, so the line order may differ between writes of
		// equal maps.
		String[] lines = new String[mVisibilities.size()];
		int i = 0;
		for (Map.Entry<String, EGuiVisibility> entry : mVisibilities.entrySet())
			lines[i++] = entry.getKey() + ":" + entry.getValue().name();
		return lines;
	}

	@Override
	public void deserialize(String[] value) {
		// Only a single "_null_" line means a null map; null or empty input gives an empty map.
		if (value != null && value.length == 1 && "_null_".equals(value[0])) {
			mVisibilities = null;
			return;
		}
		HashMap<String, EGuiVisibility> visibilities = new HashMap<String, EGuiVisibility>();
		if (value != null) {
			for (String line : value) {
				// The last colon splits the line, so key names may themselves hold colons; a line
				// with no colon makes substring throw.
				int pos = line.lastIndexOf(':');
				visibilities.put(line.substring(0, pos), EGuiVisibility.valueOfIgnoreCase(line.substring(pos + 1)));
			}
		}
		mVisibilities = visibilities;
	}

	@Override
	public SettingValue clone() {
		SettingVisibilities setting = new SettingVisibilities(mType);
		if (mVisibilities != null)
			setting.mVisibilities = new HashMap<String, EGuiVisibility>(mVisibilities);
		return setting;
	}

	@Override
	public boolean equals(SettingValue sv) {
		if (!(sv instanceof SettingVisibilities))
			return false;
		SettingVisibilities other = (SettingVisibilities) sv;
		// HashMap.equals compares the entries regardless of order.
		return (mVisibilities == null) ? other.mVisibilities == null : mVisibilities.equals(other.mVisibilities);
	}
}
