/*
 * Declares the settings operations the UI layer can call. It extends typed ESetting access from
 * ISettings with observer registration, default values, account templates, the GUI key map and
 * visibility lookups, feature flags, ITSP refresh and update transactions.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.util.List;
import java.util.Map;

public interface ISettingsUiCtrlActions extends ISettings<ESetting>, IUICtrlEvents {

	/**
	 * eDefault is the only state, so this state type carries no further information.
	 */
	public enum ESettingsUiCtrlState implements IUIStateEnum {
		eDefault
	}

	/**
	 * The varargs lets one call subscribe a settings observer to several ESettingGroup values, and
	 * the signature also accepts an empty list of groups.
	 */
	public void attachObserver(ISettingsUiObserver aObserver, ESettingGroup... aSettingGroups);

	public void attachObserver(ISettingsUiCtrlObserver aObserver);

	public void detachObserver(ISettingsUiCtrlObserver aObserver);

	public ISettingsReader<ESetting> getDefaultValues();

	/**
	 * The checked BroadWorksException must be handled by every caller of this method.
	 */
	public Account getBroadWorksAccount() throws BroadWorksException;

	public AccTemplate getGenericTemplate(EAccountType aAccType);

	public IGuiKeyMap getGuiKeyMap();

	public List<AccTemplate> getAccountTemplates();

	public void scheduleItspRefresh();
	
	/**
	 * The return type ties this interface to the concrete SettingsCtrl class through its nested
	 * SettingsUpdateTransaction.
	 */
	public SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction();

	/**
	 * @return whether call recording is enabled.
	 */
	boolean callRecordingEnabled();
	
	boolean prefixCallingEnabled();
	
	/**
	 * @return whether remote debug is enabled.
	 */
	boolean remoteDebugEnabled();
	
	boolean broadWorksEnabled();
	
	boolean genbandEnabled();

	boolean isItspRefreshed();
	
	void refreshItsp();

	boolean isCallbackEnabled();

	boolean checkAppFeature(ESetting prodSetting);
	
	boolean ldapEnabled();

	Map<IGuiKey, EGuiVisibility> getGuiVisibilities();

	void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> aUICustomization);

	/**
	 * Visibility can be looked up either by an IGuiKey or by a key name string, and both overloads
	 * return an EGuiVisibility.
	 */
	EGuiVisibility getGuiVisibility(IGuiKey aGuiKey);

	EGuiVisibility getGuiVisibility(String aKeyName);
	
	ESetting[] getSettingsByGroup(ESettingGroup aGroup);
}
