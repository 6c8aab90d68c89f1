/*
 * Stores the defaults for one kind of account: typed per-account settings, their force rules,
 * overrides of global settings, and per-GUI-key visibility for the add and edit screens, plus
 * display text and an icon. Reads that miss here fall back to a generic template given at
 * construction or later. Setting and global-value reads look only one level down, while visibility
 * reads recurse through the chain. Most setters call fireOnObjectChanged so a registered observer
 * sees the edit; the parse methods, setIcon and the setters that store a whole value object or map
 * do not.
 */
package com.lanvino.common.controller.settings.branding;

import android.graphics.drawable.BitmapDrawable;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Account template defines default settings of an account. It also holds all
 * global settings that must be applied when account is enabled or disabled.
 * Settings missing from this template are looked up in the generic template.
 */
public class AccTemplate implements ISettingsReader<EAccSetting> {

	private String mName = "";
	private String mIconUrl = "";
	private BitmapDrawable mIcon = null;
	private String mRegisterUrl = "";
	private String mMoreInfo = "";
	private String mShortNote = "";

	/**
	 * Fallback for lookups that miss here; null means there is no fallback.
	 */
	private AccTemplate mGenericTemplate = null;
	private EnumMap<EAccSetting, SimpleSettingValue> mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(
			EAccSetting.class);
	/**
	 * Force rules per setting; getForceData turns a key with no entry into Never.
	 */
	private EnumMap<EAccSetting, Branding.ForceData> mAccSettingsForceData = new EnumMap<EAccSetting, Branding.ForceData>(
			EAccSetting.class);
	/**
	 * Lazy cache built by generateSettingsByForceTypeMap from the keys of mAccSettings.
	 */
	private EnumMap<Branding.EForceType, ArrayList<EAccSetting>> mAccSettingsByForceType = new EnumMap<Branding.EForceType, ArrayList<EAccSetting>>(
			Branding.EForceType.class);
	private EnumMap<ESetting, SettingValue> mGlobalSettings = new EnumMap<ESetting, SettingValue>(
			ESetting.class);
	/**
	 * Keyed by GUI key name; mGuiKeyMap is needed only when getVisibilitiesForAdd/Edit turn names
	 * back into IGuiKey objects.
	 */
	private HashMap<String, EGuiVisibility> mGuiVisibilitiesForAdd = new HashMap<String, EGuiVisibility>();
	private HashMap<String, EGuiVisibility> mGuiVisibilitiesForEdit = new HashMap<String, EGuiVisibility>();
	private IGuiKeyMap mGuiKeyMap = null;
	private IObjectChangedObserver mObjectChangedObserver = null;
	private String mSectionHeader;

	//
	// Constructors
	//
	public AccTemplate() {
	}

	public AccTemplate(AccTemplate genericTemplate) {
		mGenericTemplate = genericTemplate;

		// Copies the generic template's global entries by reference, so the SettingValue objects
		// are shared. Calling parseGlobal or setGlobal(key, Object) on a copied key therefore
		// changes the generic template's value as well. Null values are skipped.
		if (genericTemplate != null && genericTemplate.mGlobalSettings != null) {
			for (ESetting key : genericTemplate.mGlobalSettings.keySet()) {
				SettingValue value = genericTemplate.mGlobalSettings.get(key);

				if (value != null)
					mGlobalSettings.put(key, value);
			}
		}
	}
	
	/**
	 * isSectionHeader depends on mSectionHeader, so it is true only when sectionName is not null.
	 */
	public AccTemplate(String sectionName, boolean isCustomSectionName) {
		mSectionHeader = sectionName;
		setTemplateType(EAccTemplateType.SectionHeader);
	}

	public void initGuiKeyMap(IGuiKeyMap guiKeyMap) {
		mGuiKeyMap = guiKeyMap;

		// Pushes the map down so the generic template's getVisibilitiesForAdd/ForEdit can build a
		// map. Without it they log an error and return null, and this template's own call would
		// then throw when it iterates that null. A map the generic already has is kept.
		if (mGenericTemplate != null && mGenericTemplate.mGuiKeyMap == null) {
			mGenericTemplate.initGuiKeyMap(mGuiKeyMap);
		}
	}

	public void setGenericTemplate(AccTemplate genericTemplate) {
		mGenericTemplate = genericTemplate;
	}

	/**
	 * Holds a single observer; a new call replaces the previous one.
	 */
	void setObjectChangedObserver(IObjectChangedObserver observer) {
		mObjectChangedObserver = observer;
	}

	//
	// Setters
	//

	public void setTemplateType(EAccTemplateType type) {
		set(EAccSetting.TemplateType, type);
	}

	public void setAccountType(EAccountType type) {
		set(EAccSetting.Type, type);
	}

	public void setName(String name) {
		mName = name;
		fireOnObjectChanged();
	}

	public void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl;
		fireOnObjectChanged();
	}

	public void setIcon(BitmapDrawable icon) {
		mIcon = icon;
	}

	public void setAutoEnable(boolean enabled) {
		set(EAccSetting.Enabled, enabled);
	}

	public void setRegisterUrl(String registerUrl) {
		mRegisterUrl = registerUrl;
		fireOnObjectChanged();
	}

	public void setMoreInfo(String moreInfo) {
		mMoreInfo = moreInfo;
		fireOnObjectChanged();
	}

	public void setShortNote(String shortNote) {
		mShortNote = shortNote;
		fireOnObjectChanged();
	}

	//
	// AccSettings
	//

	/**
	 * Parse setting value.
	 * 
	 * @param key
	 *            setting key.
	 * @param values
	 *            setting strings.
	 */
	public void parse(EAccSetting key, String[] values) {
		SimpleSettingValue value = mAccSettings.get(key);

		if (value == null) {
			// Creates the value object from the key's declared type on first use; the cast throws
			// ClassCastException if that instance is not a SimpleSettingValue.
			value = (SimpleSettingValue) key.getType().getInstance();
			mAccSettings.put(key, value);
		}

		// Encrypted strings receive the first raw string through assign instead of deserialize, so
		// values must hold at least one element for them.
		if (value instanceof SettingEncryptedString)
			value.assign(values[0]);
		else
			value.deserialize(values);
	}

	/**
	 * Sets the setting value.
	 * 
	 * @param key
	 *            setting key.
	 * @param value
	 *            setting value.
	 */
	@SuppressWarnings("unchecked")
	private void set(EAccSetting key, Object value) {
		SimpleSettingValue v = mAccSettings.get(key);

		if (v == null) {
			v = (SimpleSettingValue) key.getType().getInstance();
			mAccSettings.put(key, v);
		}

		v.assign(value);
		fireOnObjectChanged();
	}

	public void set(EAccSetting key, String value) {
		set(key, (Object) value);
	}

	public void set(EAccSetting key, Boolean value) {
		set(key, (Object) value);
	}

	public void set(EAccSetting key, int value) {
		set(key, (Object) Integer.valueOf(value));
	}

	public <T extends Enum<?>> void set(EAccSetting key, T value) {
		set(key, (Object) value);
	}

	public <K, V> void set(EAccSetting key, Map<K, V> value) {
		set(key, (Object) value);
	}

	/**
	 * Stores the given instance itself without calling fireOnObjectChanged; later typed set calls
	 * for this key assign into this same instance.
	 */
	public void set(EAccSetting key, SimpleSettingValue value) {
		mAccSettings.put(key, value);
	}

	public void setForceData(EAccSetting key, Branding.ForceData forceData) {
		mAccSettingsForceData.put(key, forceData);
		fireOnObjectChanged();
	}

	//
	// GlobalSettings
	//

	public void parseGlobal(ESetting key, String[] values) {
		SettingValue value = mGlobalSettings.get(key);

		if (value == null) {
			value = key.getType().getInstance();
			mGlobalSettings.put(key, value);
		}

		value.deserialize(values);
	}

	@SuppressWarnings("unchecked")
	private void setGlobal(ESetting key, Object value) {
		SettingValue v = mGlobalSettings.get(key);

		if (v == null) {
			v = key.getType().getInstance();
			mGlobalSettings.put(key, v);
		}

		v.assign(value);
		fireOnObjectChanged();
	}

	public void setGlobal(ESetting key, String value) {
		setGlobal(key, (Object) value);
	}

	public void setGlobal(ESetting key, Boolean value) {
		setGlobal(key, (Object) value);
	}

	/**
	 * Replaces the instance without notifying the observer.
	 */
	public void setGlobal(ESetting key, SettingValue value) {
		mGlobalSettings.put(key, value);
	}

	//
	// GuiVisibilities
	//

	public void setVisibility(IGuiKey key, EGuiVisibility visibilityForAdd,
			EGuiVisibility visibilityForEdit) {
		mGuiVisibilitiesForAdd.put(key.getName(), visibilityForAdd);
		mGuiVisibilitiesForEdit.put(key.getName(), visibilityForEdit);
		fireOnObjectChanged();
	}

	public void setVisibility(IGuiKey key, EGuiVisibility visibility) {
		// Applies one visibility to both the add and edit screens.
		setVisibility(key, visibility, visibility);
	}

	public void setVisibilityForAdd(IGuiKey key, EGuiVisibility visibility) {
		mGuiVisibilitiesForAdd.put(key.getName(), visibility);
		fireOnObjectChanged();
	}

	public void setVisibilityForEdit(IGuiKey key, EGuiVisibility visibility) {
		mGuiVisibilitiesForEdit.put(key.getName(), visibility);
		fireOnObjectChanged();
	}

	public void setVisibilitiesForAdd(Map<String, EGuiVisibility> visibilities) {
		// Replaces every entry, dropping keys absent from visibilities, and does not notify the
		// observer.
		mGuiVisibilitiesForAdd.clear();

		for (Map.Entry<String, EGuiVisibility> value : visibilities.entrySet())
			mGuiVisibilitiesForAdd.put(value.getKey(), value.getValue());
	}

	public void setVisibilitiesForEdit(Map<String, EGuiVisibility> visibilities) {
		mGuiVisibilitiesForEdit.clear();

		for (Map.Entry<String, EGuiVisibility> value : visibilities.entrySet())
			mGuiVisibilitiesForEdit.put(value.getKey(), value.getValue());
	}

	//
	// (Public) Getters
	//

	public EAccTemplateType getTemplateType() {
		// The template type is stored as an ordinary account setting, so it also falls back to the
		// generic template and throws if neither template defines it.
		return get(EAccSetting.TemplateType, new Type[] { EAccTemplateType.class });
	}

	public EAccountType getAccountType() {
		return get(EAccSetting.Type, new Type[] { EAccountType.class });
	}

	public String getName() {
		return mName;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public BitmapDrawable getIcon() {
		return mIcon;
	}

	public boolean getAutoEnable() {
		return getBool(EAccSetting.Enabled);
	}

	public String getRegisterUrl() {
		return mRegisterUrl;
	}

	public String getMoreInfo() {
		return mMoreInfo;
	}

	public String getShortNote() {
		return mShortNote;
	}
	
	public String getSectionHeader() {
		return mSectionHeader;
	}
	
	public boolean isSectionHeader() {
		return mSectionHeader != null;
	}


	//
	// Setting value getters
	//

	/**
	 * Gets the specified setting value.
	 * 
	 * @param key
	 *            setting key.
	 * @return the setting value.
	 */
	public SimpleSettingValue getSettingValue(EAccSetting key) {
		SimpleSettingValue retVal = mAccSettings.get(key);

		// Looks only in the generic template's own map, not further down its chain, whereas
		// containsSetting recurses. A key that containsSetting finds two levels down still throws
		// here.
		if (retVal == null && mGenericTemplate != null)
			retVal = mGenericTemplate.mAccSettings.get(key);

		if (retVal == null) {
			String err = "Account setting default value not defined for: "
					+ key.getName();
			Log.e("AccountTemplate", err);
			throw new RuntimeException(err);
		}

		return retVal;
	}

	public boolean containsSetting(EAccSetting key) {
		return mAccSettings.containsKey(key)
				|| (mGenericTemplate != null && mGenericTemplate.containsSetting(key));
	}

	/**
	 * Gets the specified setting value.
	 * 
	 * @param key
	 *            setting key.
	 * @param types
	 *            value types
	 * @return value of the specified type.
	 */
	@SuppressWarnings("unchecked")
	private <T> T get(EAccSetting key, Type[] types) {
		// The unchecked cast means a type mismatch surfaces as ClassCastException in the calling
		// getter, for example when getInt receives a String from convert.
		return (T) getSettingValue(key).convert(null, types);
	}

	public String getStr(EAccSetting key) {
		return get(key, new Type[] { String.class });
	}

	public int getInt(EAccSetting key) {
		return get(key, new Type[] { Integer.class });
	}

	public long getLong(EAccSetting key) {
		return get(key, new Type[] { Long.class });
	}

	public float getFloat(EAccSetting key) {
		return get(key, new Type[] { Float.class });
	}

	public boolean getBool(EAccSetting key) {
		return get(key, new Type[] { Boolean.class });
	}

	public <T extends Enum<?>> T getEnum(EAccSetting key, Type type) {
		return get(key, new Type[] { type });
	}

	public <T> List<T> getList(EAccSetting key, Type valueType) {
		return (List<T>) getSettingValue(key).convert(null, List.class, valueType);
	}

	public <K, V> Map<K, V> getMap(EAccSetting key, Type keyType, Type valueType) {
		return (Map<K, V>) getSettingValue(key).convert(null, Map.class, keyType, valueType);
	}

	public Branding.ForceData getForceData(EAccSetting key) {
		Branding.ForceData result = mAccSettingsForceData.get(key);
		// A missing entry yields a fresh ForceData of type Never with null data, so the result is
		// never null.
		return ((result == null) ? new Branding.ForceData(Branding.EForceType.Never, null) : result);
	}

	public EAccSetting[] getForcedSettings(Branding.EForceType forceType) {
		ArrayList<EAccSetting> forcedSettings = mAccSettingsByForceType.get(forceType);

		// The cache is built only when the requested type is absent. A type with no keys stays
		// absent, so asking for it rebuilds the whole map on each call, and settings added after a
		// build do not show up for types already cached.
		if (forcedSettings == null) {
			generateSettingsByForceTypeMap();
			forcedSettings = mAccSettingsByForceType.get(forceType);

			if (forcedSettings == null)
				forcedSettings = new ArrayList<EAccSetting>();
		}

		return forcedSettings.toArray(new EAccSetting[forcedSettings.size()]);
	}

	private void generateSettingsByForceTypeMap() {
		mAccSettingsByForceType.clear();
		// Covers only keys set in this template, not the generic template's, and files a key
		// without force data under Never. Example: key A with no force data and key B forced with
		// type T give {Never: [A], T: [B]}.
		for (EAccSetting key : mAccSettings.keySet()) {
			Branding.ForceData forceData = mAccSettingsForceData.get(key);

			Branding.EForceType forceType = Branding.EForceType.Never;
			if (forceData != null) {
				forceType = forceData.getForceType();
			}

			ArrayList<EAccSetting> keys = mAccSettingsByForceType.get(forceType);

			if (keys == null) {
				keys = new ArrayList<EAccSetting>();
				mAccSettingsByForceType.put(forceType, keys);
			}

			keys.add(key);
		}
	}

	public EAccSetting[] getAccSettings() {
		return mAccSettings.keySet().toArray(new EAccSetting[mAccSettings.size()]);
	}

	public ESetting[] getGlobalOverrides() {
		ESetting[] ar = new ESetting[mGlobalSettings.size()];
		// Includes the entries the constructor copied from the generic template, not only the ones
		// set here.
		return mGlobalSettings.keySet().toArray(ar);
	}

	public SettingValue getGlobalSettingValue(ESetting key) {
		SettingValue retVal = mGlobalSettings.get(key);

		if (retVal == null && mGenericTemplate != null)
			retVal = mGenericTemplate.mGlobalSettings.get(key);

		if (retVal == null) {
			String err = "Global setting override not defined for: " + key.getName();
			Log.e("AccountTemplate", err);
			throw new RuntimeException(err);
		}

		return retVal;
	}

	public EGuiVisibility getVisibilityForAdd(String guiKeyName) {
		EGuiVisibility retVal = null;

		// Uses containsKey rather than a null check, so a key stored with a null visibility
		// returns null instead of falling back. The lookup recurses through the generic chain and
		// logs only at its end.
		if (mGuiVisibilitiesForAdd.containsKey(guiKeyName))
			retVal = mGuiVisibilitiesForAdd.get(guiKeyName);
		else if (mGenericTemplate != null)
			retVal = mGenericTemplate.getVisibilityForAdd(guiKeyName);
		else {
			Log.e("AccountTemplate", "GUI visibility not defined for GUI key: " + guiKeyName);
		}

		return retVal;
	}

	public EGuiVisibility getVisibilityForEdit(String guiKeyName) {
		EGuiVisibility retVal = null;

		if (mGuiVisibilitiesForEdit.containsKey(guiKeyName))
			retVal = mGuiVisibilitiesForEdit.get(guiKeyName);
		else if (mGenericTemplate != null)
			retVal = mGenericTemplate.getVisibilityForEdit(guiKeyName);
		else {
			Log.e("AccountTemplate", "GUI visibility not defined for GUI key: " + guiKeyName);
		}

		return retVal;
	}

	public HashMap<IGuiKey, EGuiVisibility> getVisibilitiesForAdd() {
		HashMap<IGuiKey, EGuiVisibility> retVal = null;

		if (mGuiKeyMap == null)
			Log.e("AccountTemplate", "getVisibilitiesForAdd - GUI key map not initialized!");
		else {
			retVal = new HashMap<IGuiKey, EGuiVisibility>();

			// Generic entries go in first and this template's entries overwrite them, so local
			// visibilities win for the same GUI key.
			if (mGenericTemplate != null) {
				HashMap<IGuiKey, EGuiVisibility> cmnMapForAdd = mGenericTemplate
						.getVisibilitiesForAdd();

				for (Map.Entry<IGuiKey, EGuiVisibility> value : cmnMapForAdd.entrySet())
					retVal.put(value.getKey(), value.getValue());
			}

			for (Map.Entry<String, EGuiVisibility> value : mGuiVisibilitiesForAdd.entrySet())
				retVal.put(mGuiKeyMap.getGuiKeyByName(value.getKey()), value.getValue());
		}

		return retVal;
	}

	public HashMap<IGuiKey, EGuiVisibility> getVisibilitiesForEdit() {
		HashMap<IGuiKey, EGuiVisibility> retVal = null;

		if (mGuiKeyMap == null)
			Log.e("AccountTemplate", "getVisibilitiesForEdit - GUI key map not initialized!");
		else {
			retVal = new HashMap<IGuiKey, EGuiVisibility>();

			if (mGenericTemplate != null) {
				HashMap<IGuiKey, EGuiVisibility> cmnMapForEdit = mGenericTemplate
						.getVisibilitiesForEdit();

				for (Map.Entry<IGuiKey, EGuiVisibility> value : cmnMapForEdit.entrySet())
					retVal.put(value.getKey(), value.getValue());
			}

			for (Map.Entry<String, EGuiVisibility> value : mGuiVisibilitiesForEdit.entrySet())
				retVal.put(mGuiKeyMap.getGuiKeyByName(value.getKey()), value.getValue());
		}

		return retVal;
	}

	/**
	 * Lists only names defined in this template, not those inherited from the generic template.
	 */
	public String[] getGuiKeysForAdd() {
		return mGuiVisibilitiesForAdd.keySet().toArray(new String[mGuiVisibilitiesForAdd.size()]);
	}

	public String[] getGuiKeysForEdit() {
		return mGuiVisibilitiesForEdit.keySet()
				.toArray(new String[mGuiVisibilitiesForEdit.size()]);
	}

	private void fireOnObjectChanged() {
		if (mObjectChangedObserver != null)
			mObjectChangedObserver.onObjectChanged(this);
	}
}
