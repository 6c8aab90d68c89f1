/*
 * Holds an account's settings as a map from EAccSetting to a simple setting value, where a null
 * map is a state of its own. assign loads it from an Account, a Map or null; convert hands it out
 * as a cloned EnumMap, fills a given Account or Map, or builds a new Account. serialize writes one
 * "NAME:value" string per entry, or the single marker "_null_" for a null map, and deserialize
 * reads either form back.
 */
package com.lanvino.common.controller.settings.types;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Implementation of the EnumMap<EAccSetting, SimpleSettingValue> setting type to simplify management of the setting values.
 * Resulting class must implement 1) serialization and deserialization so element values must be simple as possible! 
 * and 2) conversion support to Account class.
 * 
 */
public class SettingAccount extends SettingValue {
	/**
	 * Null is kept apart from an empty map by serialize, clone and equals.
	 */
	private EnumMap<EAccSetting, SimpleSettingValue> mAccSettings;
	
	public SettingAccount(SettingType type) {
		super(type);
		mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if(value == null){
			mAccSettings = null;
		}else if(value instanceof Account){
			// The Account is cloned first so its map is not shared; the cast throws
			// ClassCastException unless that map is an EnumMap.
			Map<EAccSetting, SimpleSettingValue> clonedMap = ((Account)value).clone().getAccountSettings();
			mAccSettings = (EnumMap<EAccSetting, SimpleSettingValue>) clonedMap;
		}else if(value instanceof Map<?, ?>){
			Map<EAccSetting, SimpleSettingValue> accMap = (Map<EAccSetting, SimpleSettingValue>) value;
			// Keys are cast to EAccSetting and each value is cloned; a null value in the source
			// map throws when cloned.
			Object[] keys = accMap.keySet().toArray();
			// the previous value may have been null
			if(mAccSettings == null){
				mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
			}
			mAccSettings.clear();
			for (int i = 0; i < keys.length; i++) {
				mAccSettings.put((EAccSetting)keys[i], (SimpleSettingValue)accMap.get(keys[i]).clone());
			}
			
		}else{
			String msg = "Can not assign " + value.getClass().getName() + " to the " + this.getClass().getName() + ".";
			Log.e("SettingAccount", msg);
			throw new IllegalArgumentException(msg);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object convert(Object value, Type... convertTo) {
		Object result;
		// A null map converts to null whatever target is given.
		if(mAccSettings == null){
			result = null;
			
		}else if((value == null) && ((convertTo == null) || (convertTo.length == 0))){
			// convert to the EnumMap
			Map<EAccSetting, SimpleSettingValue> resultEnumMap = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
			for (Entry<EAccSetting, SimpleSettingValue> entry : mAccSettings.entrySet()) {
				resultEnumMap.put(entry.getKey(), (SimpleSettingValue) entry.getValue().clone());
			}
			result = resultEnumMap;
		}else{
			// A target object is filled in place and returned: an Account through
			// copyValuesFromMap, a Map by clearing it and adding clones.
			if(value != null){
				if(value instanceof Account){
					// assign to Account and return
					Account account = (Account) value;
					account.copyValuesFromMap(mAccSettings);
					result = account;
					return result;
				}else if(value instanceof Map<?, ?>){
					// assign to Map
					Map<EAccSetting, SimpleSettingValue> resultEnumMap = (Map<EAccSetting, SimpleSettingValue>) value;
					resultEnumMap.clear();
					for (Entry<EAccSetting, SimpleSettingValue> entry : mAccSettings.entrySet()) {
						resultEnumMap.put(entry.getKey(), (SimpleSettingValue) entry.getValue().clone());
					}
					result = resultEnumMap;
					return result;
				}
			}
			
			// convert..
			Class<?> convertToClass = (Class<?>) convertTo[0];
			// Only the first requested type counts, and Account is checked before Map; a non-null
			// value of any other kind reaches here and needs a type in convertTo.
			if(Account.class.isAssignableFrom(convertToClass)){
				// convert to Account
				result = new Account(mAccSettings);
			}else if(Map.class.isAssignableFrom(convertToClass)){
				// convert to the EnumMap
				Map<EAccSetting, SimpleSettingValue> resultEnumMap = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
				for (Entry<EAccSetting, SimpleSettingValue> entry : mAccSettings.entrySet()) {
					resultEnumMap.put(entry.getKey(), (SimpleSettingValue) entry.getValue().clone());
				}
				result = resultEnumMap;
			}else{
				// cannot create the client object
				String msg = "Can not convert " + this.getClass().getName() + " to " + convertToClass.getName() + ".";
				Log.e("SettingAccount", msg);
				throw new RuntimeException(msg);
			}
		}
		
		return result;
	}

	@Override
	public String[] serialize() {
		String[] value;
		
		if(mAccSettings == null){
			value = new String[] { "_null_" };
		}else{
			// One string per entry in enum ordinal order, e.g. "KEY:text"; an empty map gives an
			// empty array, which deserialize reads back as an empty map.
			value = new String[mAccSettings.size()];
			int i = 0;
			for (Entry<EAccSetting, SimpleSettingValue> entry : mAccSettings.entrySet()) {
				value[i] = entry.getKey().name() + ":" + entry.getValue().serializeSimple();
				i++;
			}
		}
		
		return value;
	}
	
	@Override
	public void deserialize(String[] valuesToSerialize) {
		if(valuesToSerialize == null){
			String msg = "deserialize(String[] value) - Value can not be null."; 
			Log.e("SettingAccount", msg);
			throw new IllegalArgumentException("Value can not be null");
		}
		
		// count non empty values and deserialize
		int validNum = 0;
		// Only non-empty strings count, so blank strings are not entries.
		for (int i = 0; i < valuesToSerialize.length; i++) {
			if(!TextUtils.isEmpty(valuesToSerialize[i])){
				validNum++;
			}
		}
		
		// clear old values; the previous value may have been null
		if(mAccSettings == null){
			mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		}
    	mAccSettings.clear();
    	
    	// deserialize only non empty elements
		if(validNum == 0){
			// no elements to deserialize
		}else if((validNum == 1) && (valuesToSerialize[0].equals("_null_"))){
			// The null marker counts only as the sole non-empty string and at index 0.
			mAccSettings = null;
		}else{
			for (int i = 0; i < valuesToSerialize.length; i++) {
				if(!TextUtils.isEmpty(valuesToSerialize[i])){
					// The key ends at the first ':', so values may contain ':', and must be an
					// EAccSetting constant name as written by serialize; a string without ':'
					// makes substring throw.
					int t = valuesToSerialize[i].indexOf(":");
					EAccSetting accSetting = EAccSetting.valueOf(valuesToSerialize[i].substring(0, t));			
					final SimpleSettingValue accSettingValue = (SimpleSettingValue) accSetting.getType().getInstance();
					accSettingValue.deserializeSimple(valuesToSerialize[i].substring(t + 1));
					mAccSettings.put(accSetting, accSettingValue);
					
				}
			}
		}
	}

	@Override
	public SettingValue clone() {
        SettingAccount settingAccount = new SettingAccount(mType); 
        // a null value stays null in the copy
        if(mAccSettings == null){
        	settingAccount.mAccSettings = null;
        	return settingAccount;
        }
        // Each value is cloned rather than shared with this object.
        settingAccount.mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);     
        for (Entry<EAccSetting, SimpleSettingValue> entry : mAccSettings.entrySet()) {
        	settingAccount.mAccSettings.put(entry.getKey(), (SimpleSettingValue)entry.getValue().clone());
        }
                  
        return settingAccount;
	}

	@Override
	public boolean equals(SettingValue value) {
		if(!(value instanceof SettingAccount)){ 
			return false;
		}
		
		SettingAccount sv = (SettingAccount) value;
		// Two null maps are equal; a null map never equals a non-null one, even an empty one.
		if ((mAccSettings == null) || (sv.mAccSettings == null)){
			return mAccSettings == sv.mAccSettings;
		}else if (mAccSettings.size() != sv.mAccSettings.size()){
			return false;
		}else{
			for (Entry<EAccSetting, SimpleSettingValue> entry : mAccSettings.entrySet()) {
				SimpleSettingValue secondValue = sv.mAccSettings.get(entry.getKey());
				// With sizes equal, every key here must be present on the other side with an equal
				// value; a missing key gives null and fails.
				if((secondValue == null) || !(entry.getValue() == null ? secondValue == null : entry.getValue().equals(secondValue))){
					return false;
				}
			}
			
			return true;
		}
	}
}
