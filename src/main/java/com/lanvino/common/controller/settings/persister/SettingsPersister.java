/*
 * Holds the shared persister instances and sends each setting read or write to the persister that
 * the ESetting returns from getPersister(). Static fields initialize top to bottom, so mPersisters
 * and DefaultPersister refer to OldGlobalSetitngsPersister only because it is declared above them,
 * and flush() commits only the persisters listed in mPersisters.
 */
package com.lanvino.common.controller.settings.persister;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.ArrayList;

public final class SettingsPersister {
	// Persisters with their file names
	public static ISettingsPersister OldGlobalSetitngsPersister = new SharedPreferencesSettingsPersister("settings");
	public static ISettingsPersister GlobalSettingsPersister = new CustomSettingsPersister("settings");
	public static ISettingsPersister AccountsSettingsPersister = new CustomSettingsPersister("accounts");
	public static ISettingsPersister AccountTemplatesSettingsPersister = new CustomSettingsPersister("account_templates");
	
	// List of all persisters flushed by flush().
	private static ISettingsPersister[] mPersisters = new ISettingsPersister[]{OldGlobalSetitngsPersister};
	
	/**
	 * Same instance as OldGlobalSetitngsPersister, so both names share one persister and its
	 * state.
	 */
	public static ISettingsPersister DefaultPersister = OldGlobalSetitngsPersister;
	
	
	public static boolean isPersisted(ESetting setting) {
		return setting.getPersister().isPersisted(setting);
	}
	
	public static ArrayList<String> readRaw(ESetting setting) {
		return setting.getPersister().readRaw(setting);
	}
	
	public static void writeRaw(ESetting setting, String[] value) {
		setting.getPersister().writeRaw(setting, value);;
	}
	
	public static void writeSettingValue(ESetting setting, SettingValue value) {
		setting.getPersister().writeSettingValue(setting, value);
	}
	
	/**
	 * Flushes in array order; if one persister throws, the ones after it are not flushed.
	 */
	public static void flush(){
		for (ISettingsPersister persister : mPersisters){
			persister.flush();
		}
	}
}
