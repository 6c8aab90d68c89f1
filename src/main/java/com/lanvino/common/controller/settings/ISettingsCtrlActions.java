/*
 * Contract of the settings controller: typed reading and writing of global settings through
 * ISettings, observer registration, batched updates, branding and account templates, ITSP template
 * refresh, and checks of which features and integrations are on. Callers use these methods to
 * learn which features and services the configuration enables.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.util.List;

public interface ISettingsCtrlActions extends ISettings<ESetting>, IObservable<ISettingsCtrlObserver> {
	ESetting[] getSettings();
	ESetting[] getSettingsByGroup(ESettingGroup group);
	/**
	 * Returns a SettingsCtrl transaction object used to group several updates.
	 */
	SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction();
	/**
	 * The varargs overload lets an observer name the setting groups it wants to hear about.
	 */
	void attachObserver(ISettingsObserver observer, ESettingGroup... observedSettingGroups);
	Branding getBranding();
	ISettingsReader<ESetting> getDefaultValues();
	AccTemplate getGenericTemplate(EAccountType type);
	List<AccTemplate> getAccountTemplates();
	List<AccTemplate> getAccountTemplates(EAccountType type, EAccTemplateType templateType);
	void initializeGuiKeys(IGuiKeyMap keyMap);
	boolean isItspRefreshed();
	void scheduleItspRefresh();
	void refreshItsp();
	boolean checkAppFeature(ESetting setting);
	boolean isFeatureAvailable(ESetting setting);
	boolean broadWorksEnabled();
	/**
	 * BWServiceMgtController reads the Xsi user name, password and domain from the account this
	 * returns.
	 */
	Account getBroadWorksAccount() throws BroadWorksException;
	boolean genbandEnabled();
	boolean ldapEnabled();
	boolean callRecordingEnabled();
	boolean remoteDebugEnabled();
}
