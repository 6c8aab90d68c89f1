package com.lanvino.common.controller.settings.branding;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts GUI visibilities between maps keyed by key name (as stored) and by key.
 */
public class VisibilitiesHelper {

	/**
	 * Names that the key map does not know are left out.
	 */
	public static Map<IGuiKey, EGuiVisibility> toKeyMap(IGuiKeyMap keyMap, Map<String, EGuiVisibility> visibilities) {
		Map<IGuiKey, EGuiVisibility> result = new HashMap<IGuiKey, EGuiVisibility>();
		for (Map.Entry<String, EGuiVisibility> entry : visibilities.entrySet()) {
			IGuiKey key = keyMap.getGuiKeyByName(entry.getKey());
			if (key != null)
				result.put(key, entry.getValue());
		}
		return result;
	}

	public static Map<String, EGuiVisibility> toStringMap(Map<IGuiKey, EGuiVisibility> visibilities) {
		Map<String, EGuiVisibility> result = new HashMap<String, EGuiVisibility>();
		for (Map.Entry<IGuiKey, EGuiVisibility> entry : visibilities.entrySet())
			result.put(entry.getKey().getName(), entry.getValue());
		return result;
	}
}
