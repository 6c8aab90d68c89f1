package com.lanvino.common.controller.settings.persister;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.ArrayList;

/**
 * Implementation of the ISettingsPersister#readRaw(ESetting) and ISettingsPersister#writeRaw(ESetting, String[])
 * 
 */
public abstract class SettingsPersisterBase implements ISettingsPersister{
	protected String mFileName;
	
	/**
	 * Lists are stored under keys such as x_0, x_1 and so on. A simple setting is stored under its
	 * persist name alone.
	 */
	public SettingsPersisterBase(String fileName){
		mFileName = fileName;
		// This runs before subclass field initializers and constructor bodies, so subclass fields
		// set there are not ready yet.
		initialize();
	}
	
	protected abstract void initialize();

	protected abstract boolean contains(String name);
	
	protected abstract String read(String name);
	
	protected abstract void write(String name, String value);
	
	protected abstract void remove(String name);
	
	public boolean isPersisted(ESetting key) {
		if (key.getType().isSimpleSetting()) {
			return contains(key.getPersistName());
			
		} else {
			// A list counts as persisted when its first element, name_0, exists.
			return contains(key.getPersistName() + "_0");
		}
	}
	
	/**
	 * Reads the setting from the ESetting instance
	 * 
	 * @param persistName {@link String} the name of the setting in the persist store
	 * @param singleValue {@link Boolean} if true, one single value is read from the internal store, If false, values are concatenated until the 
	 * 									  next number in the postfix is not found to resolve all instances of the setting. i.e. 
	 * 									  "AcctModerator_0, AcctModerator_1, AcctModerator_2"
	 * @return the values read
	 */
	public ArrayList<String> readRaw(String persistName, boolean singleValue){
		ArrayList<String> values = new ArrayList<String>();
		if(singleValue){
			String value = read(persistName);
			values.add(value);
		}else{
			// Element _0 is always read and added, even when it is absent. A missing list
			// therefore reads back as one null entry.
			String element = persistName + "_0";
			String value = read(element);
			values.add(value);
			
			// Reading stops at the first missing index. For example, keys x_0, x_1 and x_3 give
			// two values.
			for(int i = 1; contains((element = persistName + "_" + i)); i++){
				value = read(element);
				values.add(value);
			}
		}
		return values;
	}

	public ArrayList<String> readRaw(ESetting key){
		return readRaw(key.getPersistName(), key.getType().isSimpleSetting());
	}
	
	/**
	 * Writes the setting from the ESetting instance
	 * 
	 * @param key {@link ESetting} key
	 * @param value {@link String[]} to write
	 */
	public void writeRaw(ESetting key, String[] value){
		int i;
		
		if(key.getType().isSimpleSetting()){
			// Only value[0] is stored, so an empty array throws ArrayIndexOutOfBoundsException
			// here.
			write(key.getPersistName(), value[0]);
			
		}else{
			for(i = 0; i < value.length; i++){
				String element = key.getPersistName() + "_" + i;
				write(element, value[i]);
			}
			
			// Removes any higher indices left over from a longer earlier list. For example,
			// writing two values over four removes x_2 and x_3. It stops at the first gap.
			for(String element = key.getPersistName() + "_" + i; contains(element); ){
				remove(element);
				i++;
				element = key.getPersistName() + "_" + i;
			}
		}
	};
	
	
	/**
	 * Default implementation of writing the setting values to the persist store.
	 * 
	 * @param key {@link ESetting} the key to use as the persist name to store value. Read javadoc of ISettingsPersister for more info.
	 * @param value the value to write.
	 */
	public void writeSettingValue(ESetting key, SettingValue value) {
		writeRaw(key, value.serialize());
	}
}
