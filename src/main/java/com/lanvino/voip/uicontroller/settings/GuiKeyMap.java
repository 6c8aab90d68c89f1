/*
 * Builds all keys once in the constructor by reflecting over R.string. Lookups are then served
 * from three maps, keyed by resource id, key name and preference name. Nothing is added after
 * construction.
 */
package com.lanvino.voip.uicontroller.settings;

import android.content.Context;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.solmetro.gd.R;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * The GUI keys of the settings screens, built from the string resources named "X_GuiKey": the
 * resource's text is the key's name, the text of "X_PrefKey" (when there is one) its preference
 * name, and the setting X (global or account) its tag. All keys hang off one root group.
 */
public class GuiKeyMap implements IGuiKeyMap {
	private static final String GUI_KEY_SUFFIX = "_GuiKey";
	private static final String PREF_KEY_SUFFIX = "_PrefKey";

	private final GuiGroupKey mRoot = new GuiGroupKey(0, EGuiKeyType.Group, null);
	/**
	 * The three maps hold the same key objects. A key without a matching _PrefKey resource appears
	 * only in mById and mByName.
	 */
	private final HashMap<Integer, IGuiKey> mById = new HashMap<Integer, IGuiKey>();
	private final HashMap<String, IGuiKey> mByName = new HashMap<String, IGuiKey>();
	private final HashMap<String, IGuiKey> mByPrefName = new HashMap<String, IGuiKey>();

	public GuiKeyMap(Context context) {
		for (Field field : R.string.class.getFields()) {
			if (!field.getName().endsWith(GUI_KEY_SUFFIX))
				continue;
			// Strips the suffix; for example, field Foo_GuiKey gives setting name Foo.
			String settingName = field.getName().substring(0, field.getName().length() - GUI_KEY_SUFFIX.length());
			try {
				// The field is static, so the instance argument is null. An IllegalAccessException
				// ends construction with a RuntimeException.
				int id = field.getInt(null);
				// settingOf returns null when neither enum has that name, so a key's tag can be
				// null.
				GuiKey key = new GuiKey(id, EGuiKeyType.Preference, mRoot, settingOf(settingName));
				key.setName(context.getString(id));
				// getIdentifier returns 0 when no string resource named X_PrefKey exists, which is
				// how the optional preference name is detected.
				int prefId = context.getResources().getIdentifier(settingName + PREF_KEY_SUFFIX, "string", context.getPackageName());
				if (prefId != 0) {
					key.setPrefName(context.getString(prefId));
					mByPrefName.put(key.getPrefName(), key);
				}
				mRoot.addKey(key);
				mById.put(id, key);
				// If two resources have the same text, the one met later in getFields order
				// replaces the earlier one in mByName, and that order is unspecified.
				mByName.put(key.getName(), key);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static Object settingOf(String name) {
		// ESetting is searched first, so a name found in both enums resolves to the global
		// setting.
		for (ESetting setting : ESetting.values()) {
			if (setting.name().equals(name))
				return setting;
		}
		for (EAccSetting setting : EAccSetting.values()) {
			if (setting.name().equals(name))
				return setting;
		}
		return null;
	}

	@Override
	public IGuiKey getGuiKeyByName(String name) {
		return mByName.get(name);
	}

	@Override
	public IGuiKey getGuiKeyByPrefName(String prefName) {
		return mByPrefName.get(prefName);
	}

	@Override
	public IGuiKey getGuiKey(int resId) {
		return mById.get(resId);
	}
}
