/*
 * Holds what the branding XML defines: typed setting values keyed by ESetting, per-setting force
 * rules, GUI element visibilities and account templates. parse and the setters fill it. The typed
 * getters read values back through SettingValue.convert and throw RuntimeException when a setting
 * or visibility was never defined. Force data is grouped by force type lazily, on the first
 * getForcedSettings call. A non-generic account template is linked to the generic template of its
 * account type that is registered when it is added.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Branding implements ISettingsReader<ESetting> {
	
	private IGuiKeyMap mGuiKeyMap;

	/**
	 * EnumMap iterates in ESetting declaration order, so getForcedSettings returns settings in
	 * that order.
	 */
	private EnumMap<ESetting,SettingValue> mSettings = new EnumMap<ESetting,SettingValue>(ESetting.class);
	/**
	 * A setting with no entry here is treated as EForceType.Never.
	 */
	private EnumMap<ESetting, ForceData> mSettingsForceData = new EnumMap<ESetting, ForceData>(ESetting.class);
	/**
	 * Cache filled by generateSettingsByForceTypeMap, so force data should be set before the first
	 * getForcedSettings call.
	 */
	private EnumMap<EForceType, ArrayList<ESetting>> mSettingsByForceType = new EnumMap<EForceType, ArrayList<ESetting>>(EForceType.class);
	
	private HashMap<IGuiKey,EGuiVisibility> mGuiVisibilities = new HashMap<IGuiKey, EGuiVisibility>();
	
	/**
	 * One generic template per account type; a later generic template for the same type replaces
	 * the earlier one here, but both stay in mAccountTemplates.
	 */
	private HashMap<EAccountType, AccTemplate> mGenericTemplates = new HashMap<EAccountType, AccTemplate>();
	private ArrayList<AccTemplate> mAccountTemplates = new ArrayList<AccTemplate>();
	
	public boolean containsSetting(ESetting key) {
		return mSettings.containsKey(key);
	}
	
	@Override
	public SettingValue getSettingValue(ESetting key) {
		SettingValue sv = mSettings.get(key);
		if (sv == null) {
			String error = "Setting \"" + key.getName() + "\" is not defined in branding.";
			Log.e("Branding", error);
			throw new RuntimeException(error);
		}
		return sv;
	}	
	
	/**
	 * Shared conversion for the typed getters: the Type array names the target class, followed by
	 * element types for lists and maps. The cast is unchecked, so a mismatched result fails only
	 * where the caller uses it; for getInt and the other primitive getters, unboxing a null result
	 * throws NullPointerException.
	 */
	private <T> T get(ESetting key, Type[] types) {
		return (T)getSettingValue(key).convert(null, types);
	}
	
	@Override
	public String getStr(ESetting key) {
		return get(key, new Type[]{String.class});
	}
	
	@Override
	public int getInt(ESetting key) {
		return get(key, new Type[]{Integer.class});
	}
	
	@Override
	public long getLong(ESetting key) {
		return get(key, new Type[]{Long.class});
	}
	
	@Override
	public float getFloat(ESetting key) {
		return get(key, new Type[]{Float.class});
	}	
	
	@Override
	public boolean getBool(ESetting key) {
		return get(key, new Type[]{Boolean.class});
	}	
	
	@Override
	public <T extends Enum<?>> T getEnum(ESetting key, Type valueType) {
		return (T)get(key, new Type[]{valueType});
	}	
	
	@Override
	public <T> List<T> getList(ESetting key, Type valueType) {
		// The array is List followed by the element type, so convert knows how to build each
		// entry.
		return (List<T>) getSettingValue(key).convert(null, new Type[]{List.class, valueType});
	}

	@Override
	public <K, V> Map<K, V> getMap(ESetting key, Type keyType, Type valueType) {
		// The array is Map, then the key type, then the value type.
		return (Map<K, V>)getSettingValue(key).convert(null, new Type[]{Map.class, keyType,valueType});
	}	
	
	public ForceData getForceData(ESetting key) {
		ForceData fd = mSettingsForceData.get(key);
		// Settings without force data get a fresh Never instance with no version, so callers never
		// receive null.
		return (fd != null)?fd:new ForceData(EForceType.Never, null);
	}
	
	public ESetting[] getForcedSettings(EForceType forceType) {
		// A null list means either the cache was never built or no setting has this force type;
		// the second case rebuilds the cache and then falls back to an empty list.
		ArrayList<ESetting> settings = mSettingsByForceType.get(forceType);
		if(settings == null) {
			generateSettingsByForceTypeMap();
			settings = mSettingsByForceType.get(forceType);
			if(settings == null) {
				settings = new ArrayList<ESetting>();
			}
		}
		// Returns a copy, so callers cannot change the cached list.
		return settings.toArray(new ESetting[settings.size()]);
	}
	
	private void generateSettingsByForceTypeMap() {
		// Clearing first keeps a rebuild from listing a setting twice.
		mSettingsByForceType.clear();
		Iterator<ESetting> it = mSettings.keySet().iterator();
		while (it.hasNext()) {
			ESetting key = it.next();
			// Every defined setting lands in exactly one list, Never by default.
			EForceType mForceType = EForceType.Never;
			ForceData fd = mSettingsForceData.get(key);
			if (fd != null) {
				mForceType = fd.getForceType();
			}
			ArrayList<ESetting> settings = mSettingsByForceType.get(mForceType);
			if(settings == null) {
				settings = new ArrayList<ESetting>();
				mSettingsByForceType.put(mForceType, settings);
			}
			settings.add(key);
		}
	}
		
	public IGuiKey[] getGuiKeys() {
		// Order follows HashMap iteration and is unspecified.
		IGuiKey[] keysArray = new IGuiKey[mGuiVisibilities.size()];
		keysArray = mGuiVisibilities.keySet().toArray(keysArray);	
		return keysArray;
	}
	
	public EGuiVisibility getGuiVisibility(IGuiKey key) {
		EGuiVisibility gv = mGuiVisibilities.get(key);
		if (gv == null) {
			String error = "GUI visibility for \"" + key.getName() + "\" is not defined in branding.";
			Log.e("Branding", error);
			throw new RuntimeException(error);
		}
		return gv;
	}	
	
	public HashMap<String,EGuiVisibility> getGuiVisibilities() {
		// Keyed by getName(), so two keys sharing a name collapse into one entry, the later one in
		// iteration winning.
		HashMap<String, EGuiVisibility> mGuiVisibilitiesTmp = new HashMap<String, EGuiVisibility>();
		IGuiKey[] mGuiKeys = getGuiKeys();
		for (int i = 0; i < mGuiKeys.length; i++) {
			mGuiVisibilitiesTmp.put(mGuiKeys[i].getName(), getGuiVisibility(mGuiKeys[i]));
		}
		return mGuiVisibilitiesTmp;
	}
	
	public IGuiKeyMap getGuiKeyMap() {
		return mGuiKeyMap;
	}
	
	public AccTemplate getGenericTemplate(EAccountType accountType) {
		return mGenericTemplates.get(accountType);
	}
	
	public ArrayList<AccTemplate> getAccountTemplates() {
		return mAccountTemplates;
	}

	/**
	 * Asking for Provisioned returns every template of the account type, whatever its own template
	 * type; any other type needs an exact match on both account type and template type.
	 */
	public ArrayList<AccTemplate> getAccountTemplates(EAccountType accountType, EAccTemplateType templateType) {
		ArrayList<AccTemplate> templates = new ArrayList<AccTemplate>();
		for (AccTemplate template: mAccountTemplates) {
			if (templateType==EAccTemplateType.Provisioned && template.getAccountType() == accountType) {
				templates.add(template);
				continue;
			}
			if (template.getAccountType() == accountType && template.getTemplateType() == templateType) {
				templates.add(template);
			}
		}
		return templates;
	}
	
	/**
	 * Linear search returning the first match; a null name returns null, because equals(null) is
	 * false.
	 */
	public AccTemplate getAccountTemplateByName(String name) {
		for (int i=0; i<mAccountTemplates.size(); i++) {
			if (mAccountTemplates.get(i).getName().equals(name)) {
				return mAccountTemplates.get(i);
			}
		}
		return null;
	}
	
	/**
	 * The SettingValue is created on the first parse of a setting and reused on later parses of
	 * the same setting. Encrypted strings take only values[0] through assign, so an empty array
	 * throws ArrayIndexOutOfBoundsException; other types deserialize the whole array.
	 */
	public void parse(ESetting setting, String[] values) {
		SettingValue sv = mSettings.get(setting);
		if (sv == null) {
			sv = setting.getType().getInstance();
			mSettings.put(setting, sv);
		}
		if (sv instanceof SettingEncryptedString) {
			sv.assign(values[0]);
		} else {
			sv.deserialize(values);
		}
		
	}
	
	public void setForceData(ESetting key, ForceData data) {
		mSettingsForceData.put(key, data);
	}

	public void setGuiVisibility(IGuiKey key, EGuiVisibility guiVisibility) {
		// put on an existing key keeps the old key object; removing first makes the map store the
		// new key instance.
		mGuiVisibilities.remove(key);
		mGuiVisibilities.put(key, guiVisibility);
	}
	
	public void setGuiKeyMap(IGuiKeyMap guiKeyMap) {
		mGuiKeyMap = guiKeyMap;
	}
	private void setGenericTemplate(AccTemplate template) {
		mGenericTemplates.put(template.getAccountType(), template);
	}	
	
	/**
	 * Order matters: a non-generic template added before its type's generic template keeps a null
	 * link, which is only logged.
	 */
	public void addAccountTemplate(AccTemplate template) {
		String error = validateAccountTemplate(template);
		if (error != null) {
			Log.e("Branding", error);
			throw new RuntimeException(error);
		}
		
		if (template.getTemplateType() == EAccTemplateType.Generic) {
			setGenericTemplate(template);
			template.setGenericTemplate(null);
		} else {
			AccTemplate genTemplate = getGenericTemplate(template.getAccountType());
			if (genTemplate == null) {
				Log.e("Branding", "addAccountTemplates - generic template not defined for account type: " + template.getAccountType().toString());
			}
			template.setGenericTemplate(genTemplate);
		} 
		
		mAccountTemplates.add(template);
	}
	
	/**
	 * Returns an error message, or null when the name is non-empty and not already used.
	 */
	private String validateAccountTemplate(AccTemplate template) {
		if (template.getName() == null || template.getName().equals("")) {
			return "Account template must have defined name.";
		}
		AccTemplate at = getAccountTemplateByName(template.getName());
		if (at != null) {
			return "Account template with name \"" + template.getName() + "\" already exists.";
		}
		return null;
	}	
	
	/**
	 * Pairs a force type with an optional version number, which is null by default.
	 */
	public static class ForceData {
		private EForceType mForceType;
		private Integer mForceInVersion;
		public ForceData() {
			this(EForceType.Never, null);
		}
		public ForceData(EForceType forceType, Integer forceInVersion) {
			mForceType = forceType;
			mForceInVersion = forceInVersion;
		}
		public EForceType getForceType() {
			return mForceType;
		}
		public Integer getForceInVersion() {
			return mForceInVersion;
		}
	}
	public static enum EForceType {
		Never, Upgrade, Always;
		/**
		 * Case-insensitive lookup, so "upgrade" yields Upgrade; null or an unknown name throws
		 * IllegalArgumentException.
		 */
		public static EForceType valueOfIgnoreCase(String type) {
			if (type == null) {
				throw new IllegalArgumentException();
			}			
			EForceType[] types = EForceType.values();
			for (EForceType t:types) {
				if (t.name().equalsIgnoreCase(type)) {
					return t;
				}
			}
			throw new IllegalArgumentException();
		}			
	}
}
