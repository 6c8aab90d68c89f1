/*
 * Provides a list preference that is not persisted by the framework and shows the selected entry
 * as its summary. It stores "Mixed" as "Custom". For the traversal-strategy key, setValue also
 * reconfigures related preferences on the hosting settings activity. It enables or disables the
 * STUN, DNS, TSM and TSCF preferences, sets the screen summaries and reads or writes traversal
 * flag maps through the settings UI controller actions. After a positive close on the contact
 * display or sort order keys, the contacts UI is asked to resort. The context must be a
 * SettingsActivityBase, which is cast without a check.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.EnumMap;
import java.util.Map;

public class CustomListPreference extends ListPreference {

	/**
	 * Value held when the dialog builder was prepared, before the user picked anything.
	 */
	private String mOldValue; 

	
	@Override
	protected boolean shouldPersist() {
		// With false, the framework does not write the chosen value to shared preferences;
		// getValue() still returns it.
		return false;
	}
	
	
	public CustomListPreference(Context context) {
		super(context);
	}
	
	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setValue(String value) {
		
		// Captured before super changes it, so the traversal handling can tell which strategy is
		// being left.
		String oldValue = getValue();
		//Mixed is stored as Custom
		if(value != null && value.equals("Mixed")){
			// Only the stored value is remapped; the original value, e.g. "Mixed", still reaches
			// _setTravStrategyValue, which maps it again and seeds default user flags.
			super.setValue("Custom");
		} else {
			super.setValue(value);
		}
		
		String key = getKey();
		
		// set summaries for following types of preferences
		if (TextUtils.equals(key, LocalString.getStr(R.string.NetworkTravStrategy_PrefKey))){
			// The cast requires the hosting context to be a PreferenceActivity, or it throws.
			_setTravStrategyValue(value, oldValue, (PreferenceActivity) getContext());
			
		} else if (TextUtils.equals(key, LocalString.getStr(R.string.BatterySaverMode_PrefKey))){
			setSummary(getEntry());
		} else {
			setSummary(getEntry());
		}
	}
	
	//Only logs the unexpected call; should behave like setValue(String).
	@Override
	public void setValueIndex(int index) {
		Log.e("CustomListPref", "unexpected call to set value of ListPrerence, this f-on should be implemented in the same way as CustomListPreference::setValue(String value)");
		// Logs caller frames 0 through 7 to trace which code took this path.
		for(int i = 0; i < 8; i++){
			Log.w("CustomListPref", Utils.getCallerStackStr(i));
		}
		// This path applies the index and the summary only; it skips the "Mixed" mapping and the
		// traversal-strategy handling done in setValue.
		super.setValueIndex(index);
		setSummary(getEntry());
	}
	
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Records the value shown when the dialog opens, after the superclass has set up the
		// builder.
		mOldValue = getValue();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// On a positive close with a selection, the superclass stores the choice through setValue,
		// so the summary and traversal reconfiguration have already run below this line.
		super.onDialogClosed(positiveResult);
		
		if (TextUtils.equals(getKey(), LocalString.getStr(R.string.NetworkTravStrategy_PrefKey))){
			SettingsActivityBase activity = (SettingsActivityBase) getContext();
			
			if (positiveResult){
				String traversalStrategy = getValue();
			}
		} else if ((TextUtils.equals(getKey(), LocalString.getStr(R.string.ContactDisplayOrder_PrefKey)) ||
					TextUtils.equals(getKey(), LocalString.getStr(R.string.ContactSortOrder_PrefKey))) && positiveResult){
			
			// notify contactsView to resort list
			((SettingsActivityBase)getContext()).getUIController().getContactsUICBase().getUICtrlEvents().resortList();
		}
	}	
	
	
	
	/**
	 * Sets all the values needed to correctly display Traversal Strategy settings.
	 * @param value Traversal Strategy identifier
	 * @param oldValue previous Traversal Strategy identifier
	 * @param aSettings preference activity holding the traversal preferences
	 */
	private void _setTravStrategyValue(String value, String oldValue, PreferenceActivity aSettings) {

		Log.d("CustomListPref", "value: " + value);
		
		// Set only for "Mixed" or "Default", which also seed the user flag map further down.
		boolean initUserData = false;
		// A null value is handled as "Server", so the server-managed branch below applies.
		if (value == null) {
			value = "Server";
		} else if (value.equals("Mixed") || value.equals("Default")) {
			value = "Custom";
			initUserData = true;
		}

		SettingsActivityBase activity = (SettingsActivityBase) getContext();
		
		if (activity == null){
			Log.e("CustomListPref", "_setTravStrategyValue - settings activity is null.");
			return;
		}
		
		// The actions object is the only channel used here to read and write the traversal flag
		// maps.
		ISettingsUiCtrlActions actions = activity.getUIController().getSettingsUICBase().getUICtrlEvents();
		
		if (actions == null){
			Log.e("CustomListPref", "_setTravStrategyValue - can not get settings ui controller.");
			return;
		}
		
		
		Map<ETravStrategyElem, Boolean> customTravMap = null;
		// Any of these lookups may return null; _sEnablePref and _sSetChecked skip null
		// preferences.
		CheckBoxPreference userStunPref = (CheckBoxPreference) aSettings.findPreference(LocalString.getStr(R.string.Stun_PrefKey));
		CheckBoxPreference userStun3GPref = (CheckBoxPreference) aSettings.findPreference(LocalString.getStr(R.string.Stun3G_PrefKey));
		CheckBoxPreference userDnsPref = (CheckBoxPreference) aSettings.findPreference(LocalString.getStr(R.string.DnsSrv_PrefKey));
		PreferenceScreen dnsServers = (PreferenceScreen) aSettings.findPreference(LocalString.getStr(R.string.DnsServers_PrefKey));
		
		EditTextPreference tsmServer = (EditTextPreference) aSettings.findPreference(LocalString.getStr(R.string.TsmSrv_PrefKey));
		ListPreference tsmTransport = (ListPreference) aSettings.findPreference(LocalString.getStr(R.string.TsmTransport_PrefKey));
		ListPreference tscfMediaTransport = (ListPreference) aSettings.findPreference(LocalString.getStr(R.string.TscfMedTran_PrefKey));
		ListPreference tscfMediaRedundancy = (ListPreference) aSettings.findPreference(LocalString.getStr(R.string.TscfMedRedunFact_PrefKey));
		CheckBoxPreference tscfMediaLoadBalancing = (CheckBoxPreference) aSettings.findPreference(LocalString.getStr(R.string.TscfMedUseLdBalan_PrefKey));
		CheckBoxPreference tscfUseNagle = (CheckBoxPreference) aSettings.findPreference(LocalString.getStr(R.string.TscfUseNagle_PrefKey));
		
		EditTextPreference stunServer = (EditTextPreference) aSettings.findPreference(LocalString.getStr(R.string.StunSrv_PrefKey));

		if (tsmServer != null) {
			// With this set, disabling these preferences also disables their row views, so the
			// disabled state is visible.
			tsmServer.setShouldDisableView(true);
		}
		if (tsmTransport != null) {
			tsmTransport.setShouldDisableView(true);
		}

		EditTextPreference dns1 = (EditTextPreference) aSettings.findPreference(LocalString.getStr(R.string.DnsServer1_PrefKey));
		EditTextPreference dns2 = (EditTextPreference) aSettings.findPreference(LocalString.getStr(R.string.DnsServer2_PrefKey));
		// Both DNS server entries are disabled for every strategy; only the dnsServers screen is
		// toggled below.
		_sEnablePref(dns1, false);
		_sEnablePref(dns2, false);

		// keep the user-specified strategy when switching away from Custom
		if (oldValue != null && oldValue.equals("Custom")) {

			// Also runs when Custom is chosen again. The checkboxes are editable only under Custom
			// or User, so they still hold the user's flags when they are saved here.
			Log.d("CustomListPref", "Update ESetting.TravStrategyUser");

			Map<ETravStrategyElem, Boolean> newTravMap = new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
			newTravMap.put(ETravStrategyElem.Stun, userStunPref.isChecked());
			newTravMap.put(ETravStrategyElem.Stun3G, userStun3GPref.isChecked());
			newTravMap.put(ETravStrategyElem.Dns, userDnsPref.isChecked());
			actions.set(ESetting.TravStrategyUser, newTravMap);
		}

		// Written after the snapshot above. Example: old "Custom" and new "Default" first save the
		// checkbox states, then overwrite them with Stun true, Stun3G false, Dns true.
		if (initUserData) {
			customTravMap = new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
			customTravMap.put(ETravStrategyElem.Stun, true);
			customTravMap.put(ETravStrategyElem.Stun3G, false);
			customTravMap.put(ETravStrategyElem.Dns, true);
			actions.set(ESetting.TravStrategyUser, customTravMap);
		}
		// While this list is disabled, only the DNS entries are changed and the list is refreshed;
		// the enablement, summaries and checkbox states stay as they were.
		if (isEnabled()) {
	
			/*
			 * Set enablement
			 */
			if (value.equals("Custom") || value.equals("User")) {
				_sEnablePref(userStunPref, true);
				_sEnablePref(userStun3GPref, true);
				_sEnablePref(userDnsPref, true);
				_sEnablePref(stunServer, true);
				_sEnablePref(tsmServer, false);
				_sEnablePref(tsmTransport, false);
				_sEnablePref(tscfMediaTransport, false);
				_sEnablePref(tscfMediaRedundancy, false);
				_sEnablePref(tscfMediaLoadBalancing, false);
				_sEnablePref(tscfUseNagle, false);
				
				setSummary(R.string.tTraversalEntriesUserSpecified);
				aSettings.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey)).setSummary(R.string.tTraversalEntriesUserSpecified);
				
				if (!initUserData) {
					// Without freshly seeded defaults, the flags come from the stored user map.
					customTravMap = actions.getMap(ESetting.TravStrategyUser,
							ETravStrategyElem.class, Boolean.class);
				}

				// The DNS server screen is editable only while the strategy's Dns flag is true.
				if (customTravMap.get(ETravStrategyElem.Dns)) {
					_sEnablePref(dnsServers, true);
				} else {
					_sEnablePref(dnsServers, false);
				}
				
			} else if (value.equals("Application")) {
				// Under Application the checkboxes are read-only and display the application map's
				// flags.
				customTravMap = actions.getMap(ESetting.TravStrategyApp, ETravStrategyElem.class, Boolean.class);
				
				_sEnablePref(userStunPref, false);
				_sEnablePref(userStun3GPref, false);
				_sEnablePref(userDnsPref, false);
				_sEnablePref(stunServer, true);
				_sEnablePref(tsmServer, false);
				_sEnablePref(tsmTransport, false);
				_sEnablePref(tscfMediaTransport, false);
				_sEnablePref(tscfMediaRedundancy, false);
				_sEnablePref(tscfMediaLoadBalancing, false);
				_sEnablePref(tscfUseNagle, false);

				setSummary(R.string.tTraversalEntriesApplicationManaged);
				aSettings.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey))
						.setSummary(R.string.tTraversalEntriesApplicationManaged);

				if (customTravMap.get(ETravStrategyElem.Dns)) {
					_sEnablePref(dnsServers, true);
				} else {
					_sEnablePref(dnsServers, false);
				}

			} else if (value.equals("Server")) {

				// Under Server the checkboxes are read-only and display the server map's flags.
				customTravMap = actions.getMap(ESetting.TravStrategyServer, ETravStrategyElem.class, Boolean.class);
				
				_sEnablePref(userStunPref, false);
				_sEnablePref(userStun3GPref, false);
				_sEnablePref(userDnsPref, false);
				_sEnablePref(stunServer, true);
				_sEnablePref(tsmServer, false);
				_sEnablePref(tsmTransport, false);
				_sEnablePref(tscfMediaTransport, false);
				_sEnablePref(tscfMediaRedundancy, false);
				_sEnablePref(tscfMediaLoadBalancing, false);
				_sEnablePref(tscfUseNagle, false);

				setSummary(R.string.tTraversalEntriesServerManaged);
				aSettings.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey))
						.setSummary(R.string.tTraversalEntriesServerManaged);
				
				if (customTravMap.get(ETravStrategyElem.Dns)) {
					_sEnablePref(dnsServers, true);
				} else {
					_sEnablePref(dnsServers, false);
				}

			} else if (value.equals("Tsm")) {

				// Tsm reverses the layout: tunnel preferences are enabled, while STUN, DNS and the
				// flag checkboxes are disabled. The Tsm map is still loaded so the checkboxes show
				// its flags.
				customTravMap = actions.getMap(ESetting.TravStrategyTsm, ETravStrategyElem.class, Boolean.class);
				
				_sEnablePref(userStunPref, false);
				_sEnablePref(userStun3GPref, false);
				_sEnablePref(userDnsPref, false);
				_sEnablePref(dnsServers, false);
				_sEnablePref(stunServer, false);
				_sEnablePref(tsmServer, true);
				_sEnablePref(tsmTransport, true);
				_sEnablePref(tscfMediaTransport, true);
				_sEnablePref(tscfMediaRedundancy, true);
				_sEnablePref(tscfMediaLoadBalancing, true);
				_sEnablePref(tscfUseNagle, true);

				setSummary(R.string.tTraversalEntriesTsmTunnel);
				aSettings.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey))
						.setSummary(R.string.tTraversalEntriesTsmTunnel);

			} else {
				_sEnablePref(userStunPref, false);
				_sEnablePref(userStun3GPref, false);
				_sEnablePref(userDnsPref, false);
				_sEnablePref(stunServer, true);
				_sEnablePref(tsmServer, false);
				_sEnablePref(tsmTransport, false);
				_sEnablePref(tscfMediaTransport, false);
				_sEnablePref(tscfMediaRedundancy, false);
				_sEnablePref(tscfMediaLoadBalancing, false);
				_sEnablePref(tscfUseNagle, false);

				// For an unrecognized value the map is cleared, so the checkboxes keep their
				// current states and no summary is set.
				customTravMap = null;
			}
			if (customTravMap != null) {
				// The checkboxes are set to the chosen strategy's flags, e.g. after "Default" they
				// read checked, unchecked, checked.
				_sSetChecked(userStunPref, customTravMap.get(ETravStrategyElem.Stun));
				_sSetChecked(userStun3GPref, customTravMap.get(ETravStrategyElem.Stun3G));
				_sSetChecked(userDnsPref, customTravMap.get(ETravStrategyElem.Dns));
			}
		}

		// refresh the list so that enablement changes are displayed
		aSettings.getListView().invalidateViews();
	}

	/**
	 * Null-tolerant helper, so a preference missing from the screen is skipped.
	 */
	private static void _sEnablePref(Preference aPref, boolean aEnable) {
		if (aPref != null) {
			aPref.setEnabled(aEnable);
		}
	}
	/**
	 * Null-tolerant helper; the Boolean from the map is unboxed into aEnable when the call is
	 * made.
	 */
	private static void _sSetChecked(CheckBoxPreference aPref, boolean aEnable) {
		if (aPref != null) {
			aPref.setChecked(aEnable);
		}
	}
	
}
