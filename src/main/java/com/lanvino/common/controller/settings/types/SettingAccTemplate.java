/*
 * Holds an account template: five text fields plus maps of account settings, global setting
 * overrides and GUI visibilities for the add and edit screens. assign copies state in from an
 * AccTemplate, convert copies it out into one, and serialize and deserialize turn it into a single
 * string of name:value elements joined by '|', with map entries named by the prefixes _AS_, _GS_,
 * _VA_ and _VE_. initialize resets all fields and runs at construction, on a null assign and at
 * the start of each deserialize, so anything absent from the string ends up empty.
 */
package com.lanvino.common.controller.settings.types;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map.Entry;

/**
 * Value of the setting represents an account template. It holds the name of the account template,
 * short description, and account settings with gui and global settings override.
 * 
 * It implements simple concatenation of strings for serialization/deserialization purpose.
 * 
 */
public class SettingAccTemplate extends SimpleSettingValue {
	private String mName;
	private String mIconUrl;
	private String mRegisterUrl;
	private String mMoreInfo;
	private String mShortNote;
	private EnumMap<EAccSetting, SimpleSettingValue> mAccSettings;
	/**
	 * Unlike mAccSettings, assign stores these values as the AccTemplate returns them, without
	 * cloning; clone() does clone them.
	 */
	private EnumMap<ESetting, SettingValue> mGlobalSettings;
	/**
	 * Visibility per GUI key for the add screen; mGuiVisibilitiesForEdit holds the same for the
	 * edit screen.
	 */
	private HashMap<String, EGuiVisibility> mGuiVisibilitiesForAdd;
	private HashMap<String, EGuiVisibility> mGuiVisibilitiesForEdit;

	public SettingAccTemplate(SettingType type) {
		super(type);
		initialize();
	}

	/**
	 * Sets each text field to an empty string and replaces each map with a new empty one instead
	 * of clearing the old map.
	 */
	private void initialize() {
		mName = "";
		mIconUrl = "";
		mRegisterUrl = "";
		mMoreInfo = "";
		mShortNote = "";
		mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		mGlobalSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
		mGuiVisibilitiesForAdd =  new HashMap<String, EGuiVisibility>();
		mGuiVisibilitiesForEdit =  new HashMap<String, EGuiVisibility>();
	}
    
	// ((value instanceof AccTemplate) || (value == null))
	@Override
	public void assign(Object value) throws IllegalArgumentException {
		// A null value resets to the empty template rather than failing.
		if(value == null){
			initialize();
			
		}else if(value instanceof AccTemplate){
			AccTemplate acctemp = (AccTemplate) value;
			mName = acctemp.getName();
			mIconUrl = acctemp.getIconUrl();
			mRegisterUrl = acctemp.getRegisterUrl();
			mMoreInfo = acctemp.getMoreInfo();
			mShortNote = acctemp.getShortNote();
			
			mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
			// Stores a clone of each account setting value, not the AccTemplate's own instance.
			for (EAccSetting eas : acctemp.getAccSettings()) {
				mAccSettings.put(eas, (SimpleSettingValue) acctemp.getSettingValue(eas).clone());
			}
			
			mGlobalSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
			for (ESetting es : acctemp.getGlobalOverrides()) {
				mGlobalSettings.put(es, acctemp.getGlobalSettingValue(es));
			}
			
			mGuiVisibilitiesForAdd = new HashMap<String, EGuiVisibility>();
			for (String key : acctemp.getGuiKeysForAdd()) {
				mGuiVisibilitiesForAdd.put(key, acctemp.getVisibilityForAdd(key));
			}
			
			mGuiVisibilitiesForEdit = new HashMap<String, EGuiVisibility>();
			for (String key : acctemp.getGuiKeysForEdit()) {
				mGuiVisibilitiesForEdit.put(key, acctemp.getVisibilityForEdit(key));
			}
			
		}else{
			final String msg = "Can not assign " + value.getClass().getName() + " to the " + this.getClass().getName() + ".";
			Log.e("SettingAccTemplate", msg);
			throw new IllegalArgumentException(msg);
		}
	}

	@Override
	public Object convert(Object value, Type... convertTo) {
		// No target object and no target type: build a new AccTemplate and fill it.
		if((value == null) && ((convertTo == null) || (convertTo.length == 0))){
			// convert to AccTemplate()
			AccTemplate acctemp = new AccTemplate();
			setValuesToAccTemplate(acctemp);
			return acctemp;
		}
		
		// A given AccTemplate is filled in place and returned, so the caller's object changes.
		if((value != null) && (value instanceof AccTemplate)){
			// assign to AccTemplate and return
			AccTemplate acctemp = (AccTemplate) value;
			setValuesToAccTemplate(acctemp);
			return acctemp;
		}

		Class<AccTemplate> accTemplateClass = AccTemplate.class;
		// Only the first target type is checked; a non-null value that is not an AccTemplate needs
		// at least one type here, or this indexing fails.
		Class convertToClass = (Class) convertTo[0];
		if(accTemplateClass.isAssignableFrom(convertToClass)){
			// convert to AccTemplate
			AccTemplate acctemp = new AccTemplate();
			setValuesToAccTemplate(acctemp);
			return acctemp;
			
		}else{
			// cannot create the client object
			final String msg = "Can not convert " + this.getClass().getName() + " to " + convertToClass.getName() + ".";
			Log.e("SettingAccTemplate", msg);
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Text fields and map entries go through the setters, while the visibility maps are handed
	 * over as this object's own map instances.
	 */
	private void setValuesToAccTemplate(AccTemplate acctemp) {
		acctemp.setName(mName);
		acctemp.setIconUrl(mIconUrl);
		acctemp.setRegisterUrl(mRegisterUrl);
		acctemp.setMoreInfo(mMoreInfo);
		acctemp.setShortNote(mShortNote);
		for (Entry<EAccSetting, SimpleSettingValue> entry : mAccSettings.entrySet()) {
			acctemp.set(entry.getKey(), entry.getValue());
		}
		for (Entry<ESetting, SettingValue> entry : mGlobalSettings.entrySet()) {
			acctemp.setGlobal(entry.getKey(), entry.getValue());
		}
		acctemp.setVisibilitiesForAdd(mGuiVisibilitiesForAdd);
		acctemp.setVisibilitiesForEdit(mGuiVisibilitiesForEdit);
	}

	@Override
	public String[] serialize() {
		// Element order is fixed: the five text fields, then account settings and global overrides
		// in enum ordinal order, then visibility entries in HashMap iteration order.
		StringBuilder sb = new StringBuilder();
		
		serializeElement(sb, "Name", mName);
		serializeElement(sb, "IconUrl", mIconUrl);
		serializeElement(sb, "RegisterUrl", mRegisterUrl);
		serializeElement(sb, "MoreInfo", mMoreInfo);
		serializeElement(sb, "ShortNote", mShortNote);
		
		for (Entry<EAccSetting, SimpleSettingValue> entry : mAccSettings.entrySet()) {
			serializeElement(sb, "_AS_" + entry.getKey().getName(), entry.getValue().serializeSimple());
		}
		for (Entry<ESetting, SettingValue> entry : mGlobalSettings.entrySet()) {
			// Only the first string of a global setting's serialized form is kept, so each
			// override must serialize to one string.
			serializeElement(sb, "_GS_" + entry.getKey().getName(), entry.getValue().serialize()[0]);
		}
		for (Entry<String, EGuiVisibility> entry : mGuiVisibilitiesForAdd.entrySet()) {
			serializeElement(sb, "_VA_" + entry.getKey(), entry.getValue().name());
		}
		for (Entry<String, EGuiVisibility> entry : mGuiVisibilitiesForEdit.entrySet()) {
			serializeElement(sb, "_VE_" + entry.getKey(), entry.getValue().name());
		}
			
		return new String[]{sb.toString()};
	}

	/**
	 * Elements are joined by '|' with no leading separator; each name:value pair passes through
	 * SettingsStringEncoder.encodeSeparator with '|' and "%%", which deserialize undoes with
	 * decodeSeparator after splitting.
	 */
	private void serializeElement(StringBuilder sb, final String name, final String value) {
		if(sb.length() > 0){
			sb.append("|");
		}
		
		sb.append(SettingsStringEncoder.encodeSeparator(name + ":" + value, "|", "%%"));
	}

	@Override
	public void deserialize(String[] valuesToSerialize) {
		// Null or empty input throws; only the first string is read.
		if((valuesToSerialize == null) || (valuesToSerialize.length == 0)){
			String msg = "deserialize(String[] value) - Value can not be null or empty."; 
			Log.e("SettingAccTemplate", msg);
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		
		String value = valuesToSerialize[0];
		// The "_null_" marker resets to the empty template; serialize in this class never produces
		// it.
		if(value.equals("_null_")){
			initialize();
		}else{
			String[] lines = splitOnSeparator(value, "|");
			initialize();
			
			for (int i = 0; i < lines.length; i++) {
				final String line = SettingsStringEncoder.decodeSeparator(lines[i], "|", "%%");
				// The name ends at the first ':', so a value may contain ':'; for "Name:a:b" the
				// name is Name and the value a:b. A piece without ':' gives t = -1 and substring
				// throws.
				final int t = line.indexOf(":");
				final String elemName = line.substring(0, t);
				final String elemValue = line.substring(t + 1);
				
				// Empty names and names matching no field or prefix fall through the chain and are
				// ignored.
				if(TextUtils.isEmpty(elemName)){
					continue;
				}else if("Name".equals(elemName)){
					mName = elemValue;
				}else if("IconUrl".equals(elemName)){
					mIconUrl = elemValue;
				}else if("RegisterUrl".equals(elemName)){
					mRegisterUrl = elemValue;
				}else if("MoreInfo".equals(elemName)){
					mMoreInfo = elemValue;
				}else if("ShortNote".equals(elemName)){
					mShortNote = elemValue;
				}else if(elemName.startsWith("_AS_")){
					// After the four-character prefix the rest must match an EAccSetting constant
					// name exactly, or valueOf throws IllegalArgumentException.
					EAccSetting eas = EAccSetting.valueOf(elemName.substring(4));
					// A new value of the setting's own type is created and filled from the text.
					SimpleSettingValue value1 = (SimpleSettingValue) eas.getType().getInstance();
		        	value1.deserializeSimple(elemValue);
					mAccSettings.put(eas, value1);
				}else if(elemName.startsWith("_GS_")){
					ESetting es = ESetting.valueOf(elemName.substring(4));
					SettingValue value1 = es.getType().getInstance();
					value1.deserialize(new String[] {elemValue});
					mGlobalSettings.put(es, value1);
				}else if(elemName.startsWith("_VA_")){
					String guiKey = elemName.substring(4);
					EGuiVisibility visibility = EGuiVisibility.valueOfIgnoreCase(elemValue);
					mGuiVisibilitiesForAdd.put(guiKey, visibility);
				}else if(elemName.startsWith("_VE_")){
					String guiKey = elemName.substring(4);
					EGuiVisibility visibility = EGuiVisibility.valueOfIgnoreCase(elemValue);
					mGuiVisibilitiesForEdit.put(guiKey, visibility);
				}
			}
			
		    // Extra strings after the first are ignored with a warning, not an error.
		    if(valuesToSerialize.length > 1){
		        String msg = "deserialize(String[] value) - Not expected more than one line of text to deserialize."; 
		        Log.w("SettingAccTemplate", msg);
		    }
		}
	}

	/**
	 * Splits on each literal occurrence of separator and keeps empty pieces, including a trailing
	 * one; for example "a||b|" gives a, empty, b, empty, and a string with no separator gives
	 * itself as the only piece.
	 */
	private String[] splitOnSeparator(String str, String separator){
		ArrayList<String> result = new ArrayList<String>();
		
		int end = -1;
		int start = 0;
		do{
			end = str.indexOf(separator, start);
			
			if (end != -1) {
				result.add(str.substring(start, end));
				start = end + separator.length();
			}
		}while(end != -1);
		
		result.add(str.substring(start, str.length()));
		
		return result.toArray(new String [result.size()]);
	}

	@Override
	public String serializeSimple() {
		return serialize()[0];
	}

	@Override
	public void deserializeSimple(String value) {
		deserialize(new String[]{value});		
	}

	@Override
	public SettingValue clone() {
		// Text fields are shared since strings are immutable; setting values are cloned per entry,
		// visibility keys are copied and the enum values shared.
		SettingAccTemplate settingAccTemplate = new SettingAccTemplate(mType);
		
		settingAccTemplate.mName = mName;
		settingAccTemplate.mIconUrl = mIconUrl;
		settingAccTemplate.mRegisterUrl = mRegisterUrl;
		settingAccTemplate.mMoreInfo = mMoreInfo;
		settingAccTemplate.mShortNote = mShortNote;;
		
		for (Entry<EAccSetting, SimpleSettingValue> entry : mAccSettings.entrySet()) {
			settingAccTemplate.mAccSettings.put(entry.getKey(), (SimpleSettingValue)entry.getValue().clone());
		}
		for (Entry<ESetting, SettingValue> entry : mGlobalSettings.entrySet()) {
			settingAccTemplate.mGlobalSettings.put(entry.getKey(), entry.getValue().clone());
		}
		for (Entry<String, EGuiVisibility> entry : mGuiVisibilitiesForAdd.entrySet()) {
			settingAccTemplate.mGuiVisibilitiesForAdd.put(new String(entry.getKey()), entry.getValue());
		}
		for (Entry<String, EGuiVisibility> entry : mGuiVisibilitiesForEdit.entrySet()) {
			settingAccTemplate.mGuiVisibilitiesForEdit.put(new String(entry.getKey()), entry.getValue());
		}
		
		return settingAccTemplate;
	}

	@Override
	public boolean equals(SettingValue value) {
		// Compares the type, the five text fields with null-safe TextUtils.equals, and all four
		// maps; map comparison calls each value's equals(Object), not the equals(SettingValue)
		// defined by these types.
		if(!(value instanceof SettingAccTemplate)){ 
			return false;
		}
		SettingAccTemplate sat = (SettingAccTemplate) value;
		return mType.equals(sat.getType()) && 
                    TextUtils.equals(mName, sat.mName) &&
			        TextUtils.equals(mIconUrl, sat.mIconUrl) &&
			        TextUtils.equals(mRegisterUrl, sat.mRegisterUrl) &&
			        TextUtils.equals(mMoreInfo, sat.mMoreInfo) &&
			        TextUtils.equals(mShortNote, sat.mShortNote) &&
			        mAccSettings.equals(sat.mAccSettings) &&
			        mGlobalSettings.equals(sat.mGlobalSettings) &&
			        mGuiVisibilitiesForAdd.equals(sat.mGuiVisibilitiesForAdd) &&
			        mGuiVisibilitiesForEdit.equals(sat.mGuiVisibilitiesForEdit);
	}
}
