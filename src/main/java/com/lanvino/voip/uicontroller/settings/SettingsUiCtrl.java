/*
 * Bridges the UI layer to the real settings controller, which it gets from the main controller and
 * observes. Reads, writes, template and ITSP queries and feature checks are passed straight to
 * that controller. Events coming back from it are re-published to UI observers, which are split
 * across three delegates by the interfaces they implement. ITSP results are moved to the main
 * thread first; settings and template events go out on the calling thread. The constructor also
 * builds the GUI key map held in a static field and registers this object as the settings source
 * for screen coloring.
 */
package com.lanvino.voip.uicontroller.settings;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.SettingsObservableDelegate;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.controller.settings.itsp.IItspObserver;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.coloring.ColoringFactory;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * UI-side settings controller that is its own actions interface, so getUICtrlEvents hands out this
 * instance.
 */
public class SettingsUiCtrl extends SpecUICtrl<ISettingsUiCtrlObserver, ISettingsUiCtrlActions, ISettingsUiCtrlActions.ESettingsUiCtrlState>
		implements ISettingsObserver, IAccountTemplatesObserver, IItspObserver, IUIBaseType.Settings, ISettingsUiCtrlActions {

	/**
	 * Main controller reference; used only in the constructor to reach the settings controller,
	 * and cleared in onRCShuttingDown.
	 */
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	/**
	 * Settings controller whose observable this instance joins in the constructor;
	 * onUiCtrlShutDown detaches from it only while it is still non-null.
	 */
	private IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> mSettingsRealCtrl;
	/**
	 * Actions side of the settings controller, fetched once in the constructor; every pass-through
	 * method below calls it. Unlike the two fields above, onRCShuttingDown does not clear it.
	 */
	private ISettingsCtrlActions mSettingsCtrl;
	private IUIController mUiCtrl;

	/**
	 * Delegate for ISettingsUiObserver; notifyObserver calls on it also take the set of changed
	 * settings, and attach calls can take setting groups.
	 */
	private SettingsObservableDelegate<ISettingsUiObserver> m_settingsObservableAdapter = new SettingsObservableDelegate<ISettingsUiObserver>();
	/**
	 * Delegate for IAccountTemplatesUiObserver, filled by attachObserver(ISettingsUiCtrlObserver).
	 */
	private SyncObservableDelegate<IAccountTemplatesUiObserver> m_accTemplatesObservableAdapter = new SyncObservableDelegate<IAccountTemplatesUiObserver>();
	/**
	 * Delegate for IItspUiObserver; it is only notified from a main-thread runnable in
	 * fireOnItspResult.
	 */
	private SyncObservableDelegate<IItspUiObserver> m_itspObservableAdapter = new SyncObservableDelegate<IItspUiObserver>();

	/**
	 * Shared across instances: each constructor call replaces it, and it stays null until the
	 * first instance is built. getGuiKeyMapStatic and getGuiKeyMap both return it.
	 */
	private static IGuiKeyMap sGuiKeyMap;

	public static IGuiKeyMap getGuiKeyMapStatic() {
		return sGuiKeyMap;
	}
	
	/**
	 * Order matters. The settings controller is fetched from ctrl and observed before its actions
	 * side is read. The key map is built from the UI controller's context before initializeGuiKeys
	 * receives it, so the settings controller holds that instance.
	 */
	public SettingsUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mState = ESettingsUiCtrlState.eDefault;
		mCtrl = ctrl;
		mUiCtrl = uiCtrl;
		mSettingsRealCtrl = mCtrl.getEvents().getSettingsCtrl();
		mSettingsRealCtrl.getObservable().attachObserver(this);
		mSettingsCtrl = mSettingsRealCtrl.getEvents();
		sGuiKeyMap = new GuiKeyMap(mUiCtrl.getContext());
		mSettingsCtrl.initializeGuiKeys(sGuiKeyMap);
		// The screens are colored from these settings.
		ColoringFactory.get().setSettings(this);
	}

	@Override
	public ISettingsUiCtrlActions getUICtrlEvents() {
		return this;
	}

	/**
	 * Undoes the attach done in the constructor; the null check covers the case where
	 * onRCShuttingDown has already dropped the reference.
	 */
	@Override
	public void onUiCtrlShutDown() {
		if (mSettingsRealCtrl != null) {
			mSettingsRealCtrl.getObservable().detachObserver(this);
		}
		mUiCtrl = null;
	}

	/**
	 * After this, onUiCtrlShutDown finds mSettingsRealCtrl null and skips the detach.
	 */
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
		mCtrl = null;
		mSettingsRealCtrl = null;
	}

	/**
	 * Gets list of all settings with given ESettingGroup
	 * 
	 * @param aGroup
	 * 
	 * @return
	 */
	@Override
	public ESetting[] getSettingsByGroup(ESettingGroup aGroup) {
		// This getter and the ones down to getSettingValue only forward to mSettingsCtrl; nothing
		// is cached or converted here.
		return mSettingsCtrl.getSettingsByGroup(aGroup);
	}

	/**
	 * Gets value of Setting as a String
	 * 
	 * @param aName
	 * 
	 * @return
	 */
	@Override
	public String getStr(ESetting aName) {
		return mSettingsCtrl.getStr(aName);
	}

	/**
	 * Gets value of Setting as a Integer
	 * 
	 * @param aName
	 * 
	 * @return
	 */
	@Override
	public int getInt(ESetting aName) {
		return mSettingsCtrl.getInt(aName);
	}
	
	@Override
	public long getLong(ESetting aName) {
		return mSettingsCtrl.getLong(aName);
	}

	/**
	 * Gets value of Setting as a float
	 * 
	 * @param aName
	 * 
	 * @return
	 */
	@Override
	public float getFloat(ESetting aName) {
		return mSettingsCtrl.getFloat(aName);
	}

	/**
	 * Gets value of Setting as a boolean
	 * 
	 * @param aName
	 * 
	 * @return
	 */
	@Override
	public boolean getBool(ESetting aName) {
		return mSettingsCtrl.getBool(aName);
	}

	/**
	 * Gets value of Setting as an Enum
	 */
	@Override
	public <T extends Enum<?>> T getEnum(ESetting aName, Type type) {
		return mSettingsCtrl.getEnum(aName, type);
	}

	/**
	 * Gets value of Setting as a Java List of class T
	 * 
	 * @param aName
	 * @param type
	 * 
	 * @return
	 */
	@Override
	public <T> List<T> getList(ESetting aName, Type type) {
		return mSettingsCtrl.getList(aName, type);
	}

	/**
	 * Gets value of Setting as a Java Map
	 * 
	 * @param aName
	 * @param keyClass
	 * @param valueClass
	 * 
	 * @return
	 */
	@Override
	public <K, V> Map<K, V> getMap(ESetting aName, Type keyClass, Type valueClass) {
		return mSettingsCtrl.getMap(aName, keyClass, valueClass);
	}

	@Override
	public SettingValue getSettingValue(ESetting aName) {
		return mSettingsCtrl.getSettingValue(aName);
	}

	/**
	 * Sets value of Setting using a String
	 * 
	 * @param aName
	 * @param aVariant
	 */
	@Override
	public void set(ESetting aName, String aVariant) {
		// The setters forward without notifying anyone themselves; UI observers hear of a change
		// only when the settings controller calls onSettingsChanged back.
		mSettingsCtrl.set(aName, aVariant);
	}

	/**
	 * Sets value of Setting using a Boolean
	 * 
	 * @param aName
	 * @param aVariant
	 */
	@Override
	public void set(ESetting aName, Boolean aVariant) {
		mSettingsCtrl.set(aName, aVariant);
	}

	/**
	 * Sets value of Setting using a Integer
	 * 
	 * @param aName
	 * @param aVariant
	 */
	@Override
	public void set(ESetting aName, int aVariant) {
		mSettingsCtrl.set(aName, aVariant);
	}
	
	@Override
	public void set(ESetting aName, long aVariant) {
		mSettingsCtrl.set(aName, aVariant);
	}

	/**
	 * Sets value of Setting using a Variant
	 * 
	 * @param aName
	 * @param aVariant
	 */
	@Override
	public void set(ESetting aName, Variant aVariant) {
		mSettingsCtrl.set(aName, aVariant);
	}

	/**
	 * Sets value of Setting using a Enum
	 * 
	 * @param aName
	 * @param aEnumValue
	 */
	@Override
	public <T extends Enum<?>> void set(ESetting aName, T aEnumValue) {
		mSettingsCtrl.set(aName, aEnumValue);
	}

	/**
	 * Sets value of Setting using a Java List of class T
	 * 
	 * @param aName
	 * @param aJavaList
	 */
	@Override
	public <T> void set(ESetting aName, List<T> aJavaList) {
		mSettingsCtrl.set(aName, aJavaList);
	}

	/**
	 * Sets value of Setting using a SettingValue
	 * 
	 * @param aName
	 * @param aSettingValue
	 */
	@Override
	public void set(ESetting aName, SettingValue aSettingValue) {
		mSettingsCtrl.set(aName, aSettingValue);
	}

	/**
	 * Sets value of Setting using a Java Map
	 * 
	 * @param aName
	 * @param aJavaMap
	 */
	@Override
	public <K, V> void set(ESetting aName, Map<K, V> aJavaMap) {
		mSettingsCtrl.set(aName, aJavaMap);
	}

	/**
	 * Called by the settings controller observed since the constructor; relayed on the caller's
	 * thread.
	 */
	@Override
	public void onSettingsChanged(Set<ESetting> aChangedSettings) {
		fireOnSettingsChanged(aChangedSettings);
	}

	/**
	 * Template events are relayed synchronously to the template delegate.
	 */
	@Override
	public void onAccTemplateAdded(AccTemplate accTemplate) {
		fireOnAccTemplateAdded(accTemplate);
	}

	@Override
	public void onAccTemplateRemoved(AccTemplate accTemplate) {
		fireOnAccTemplateRemoved(accTemplate);
	}

	@Override
	public void onAccTemplateChanged(AccTemplate accTemplate) {
		fireOnAccTemplateChanged(accTemplate);
	}

	@Override
	public void onItspResult(EItspResult result) {
		fireOnItspResult(result);
	}

	/**
	 * The changed set is captured by the action and also handed to the delegate alongside it.
	 */
	private void fireOnSettingsChanged(final Set<ESetting> aChangedSettings) {
		notifySettingsObserver(new INotificationAction<ISettingsUiObserver>() {
			@Override
			public void execute(ISettingsUiObserver aObserver) {
				aObserver.onSettingsChanged(aChangedSettings);
			}
		}, aChangedSettings);
	}

	private void fireOnAccTemplateAdded(final AccTemplate acc) {
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesUiObserver>() {
			@Override
			public void execute(IAccountTemplatesUiObserver aObserver) {
				aObserver.onAccTemplateAdded(acc);
			}
		});

	}

	private void fireOnAccTemplateRemoved(final AccTemplate acc) {
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesUiObserver>() {
			@Override
			public void execute(IAccountTemplatesUiObserver aObserver) {
				aObserver.onAccTemplateRemoved(acc);
			}
		});
	}

	private void fireOnAccTemplateChanged(final AccTemplate acc) {
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesUiObserver>() {
			@Override
			public void execute(IAccountTemplatesUiObserver aObserver) {
				aObserver.onAccTemplateChanged(acc);
			}
		});
	}

	/**
	 * No thread switch is made for settings or template events, only for this one.
	 */
	private void fireOnItspResult(final EItspResult result) {
		// ITSP results go only to observers registered as IItspUiObserver. The result comes from
		// the refresh thread; the observers are screens, so they hear it on the main thread.
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				notifyItspObserver(new INotificationAction<IItspUiObserver>() {
					@Override
					public void execute(IItspUiObserver aObserver) {
						aObserver.onItspResult(result);
					}
				});
			}
		});
	}

	/**
	 * One observer may land in several delegates. For example, a screen implementing
	 * ISettingsUiObserver and IItspUiObserver hears settings changes and ITSP results but no
	 * template events. An observer implementing none of the three is not stored anywhere.
	 */
	@Override
	public void attachObserver(ISettingsUiCtrlObserver observer) {
		if (observer instanceof ISettingsUiObserver) {
			m_settingsObservableAdapter.attachObserver((ISettingsUiObserver) observer);
		}
		if (observer instanceof IAccountTemplatesUiObserver) {
			m_accTemplatesObservableAdapter.attachObserver((IAccountTemplatesUiObserver) observer);
		}
		if (observer instanceof IItspUiObserver) {
			m_itspObservableAdapter.attachObserver((IItspUiObserver) observer);
		}
	}

	/**
	 * Mirrors attachObserver, removing the observer from each delegate whose interface it
	 * implements.
	 */
	@Override
	public void detachObserver(ISettingsUiCtrlObserver observer) {
		if (observer instanceof ISettingsUiObserver) {
			m_settingsObservableAdapter.detachObserver((ISettingsUiObserver) observer);
		}
		if (observer instanceof IAccountTemplatesUiObserver) {
			m_accTemplatesObservableAdapter.detachObserver((IAccountTemplatesUiObserver) observer);
		}
		if (observer instanceof IItspUiObserver) {
			m_itspObservableAdapter.detachObserver((IItspUiObserver) observer);
		}
	}

	// *** Observable Helper Methods Start ***
	/**
	 * Notify observers of observers change.
	 */
	@Override
	public void notifyObserver(INotificationAction<ISettingsUiCtrlObserver> action) {
		// Goes through the inherited m_observableAdapter, which the attachObserver in this class
		// never adds to.
		m_observableAdapter.notifyObserver(action);
	}

	/**
	 * Notify observers of observers change.
	 */
	public void notifySettingsObserver(INotificationAction<ISettingsUiObserver> action, Set<ESetting> changedSettings) {
		// The changed settings are passed to the delegate together with the action.
		m_settingsObservableAdapter.notifyObserver(action, changedSettings);
	}

	/**
	 * Notify observers of observers change.
	 */
	public void notifyAccTemplatesObserver(INotificationAction<IAccountTemplatesUiObserver> action) {
		m_accTemplatesObservableAdapter.notifyObserver(action);
	}

	/**
	 * Notify observers of observers change.
	 */
	public void notifyItspObserver(INotificationAction<IItspUiObserver> action) {
		m_itspObservableAdapter.notifyObserver(action);
	}

	/**
	 * Attach observer to observable for the selected setting groups
	 * 
	 * @param observer
	 * @param aGroups
	 *            - ESettingGroup array
	 */
	@Override
	public void attachObserver(ISettingsUiObserver observer, ESettingGroup... aGroups) {
		// Adds only to the settings delegate, with the given groups. detachObserver removes it
		// through its ISettingsUiObserver type.
		m_settingsObservableAdapter.attachObserver(observer, aGroups);
	}

	/**
	 * Gets static default settings.
	 * 
	 * @return
	 */
	@Override
	public ISettingsReader<ESetting> getDefaultValues() {
		return mSettingsCtrl.getDefaultValues();
	}

	@Override
	public AccTemplate getGenericTemplate(EAccountType type) {
		return mSettingsCtrl.getGenericTemplate(type);
	}

	@Override
	public List<AccTemplate> getAccountTemplates() {
		return mSettingsCtrl.getAccountTemplates();
	}

	@Override
	public boolean isItspRefreshed() {
		// Answered by the settings controller; a finished refresh is reported asynchronously
		// through onItspResult.
		return mSettingsCtrl.isItspRefreshed();
	}

	@Override
	public void scheduleItspRefresh() {
		// The result of a scheduled or immediate refresh comes back through onItspResult, not as a
		// return value.
		mSettingsCtrl.scheduleItspRefresh();
	}

	@Override
	public void refreshItsp() {
		mSettingsCtrl.refreshItsp();
	}

	/**
	 * Checks an app feature setting (names of form "Feature*").
	 * 
	 * @return
	 */
	@Override
	public boolean checkAppFeature(ESetting setting) {
		return mSettingsCtrl.checkAppFeature(setting);
	}

	@Override
	public boolean broadWorksEnabled() {
		return mSettingsCtrl.broadWorksEnabled();
	}

	@Override
	public boolean genbandEnabled() {
		return mSettingsCtrl.genbandEnabled();
	}

	@Override
	public boolean ldapEnabled() {
		return mSettingsCtrl.ldapEnabled();
	}

	@Override
	public boolean callRecordingEnabled() {
		return mSettingsCtrl.callRecordingEnabled();
	}

	@Override
	public boolean remoteDebugEnabled() {
		return mSettingsCtrl.remoteDebugEnabled();
	}

	@Override
	public boolean isCallbackEnabled() {
		// Needs both the feature flag and a non-empty URL. With FeatureCallBack true but
		// CallBackUrl null or "", TextUtils.isEmpty returns true and the result is false.
		return (getBool(ESetting.FeatureCallBack) && !TextUtils.isEmpty(getStr(ESetting.CallBackUrl)));
	}
	
	@Override
	public boolean prefixCallingEnabled() {
		// Requires both the feature flag and the user-level switch; either one false yields false.
		return getBool(ESetting.FeatureCustomPrefixCalling) && getBool(ESetting.CustomPrefixCallingEnabled);
	}
	
	@Override
	public Account getBroadWorksAccount() throws BroadWorksException {
		// The BroadWorksException from the settings controller propagates unchanged to the caller.
		return mSettingsCtrl.getBroadWorksAccount();
	}
	
	@Override
	public SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction() {
		// The transaction object comes from the settings controller; this class keeps no reference
		// to it.
		return mSettingsCtrl.startUpdateTransaction();
	}

	//-------------------------------------------------------------------------

	@Override
	public IGuiKeyMap getGuiKeyMap() {
		// Same static instance as getGuiKeyMapStatic, so it reflects the most recently constructed
		// controller.
		return sGuiKeyMap;
	}

	@Override
	public EGuiVisibility getGuiVisibility(String key) {
		// Reads the whole GuiVisibilities map on each call and looks up the string key; a key
		// absent from the stored map yields null.
		return (EGuiVisibility) getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class).get(key);
	}

	@Override
	public EGuiVisibility getGuiVisibility(IGuiKey key) {
		// Keys are matched by their name only.
		return getGuiVisibility(key.getName());
	}

	@Override
	public Map<IGuiKey, EGuiVisibility> getGuiVisibilities() {
		// The stored map is keyed by strings; the helper converts it to IGuiKey keys using the
		// shared key map.
		Map<String, EGuiVisibility> map = getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
		return VisibilitiesHelper.toKeyMap(getGuiKeyMap(), map);
	}

	@Override
	public void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> map) {
		// Merges instead of replacing. Starting from the full current map, each given entry
		// overrides its key, and the result is converted back to string keys and written with a
		// single set. Stored {A: x, B: y} merged with {B: z} becomes {A: x, B: z}, so keys missing
		// from the argument keep their values.
		Map<IGuiKey, EGuiVisibility> all = getGuiVisibilities();
		for (Map.Entry<IGuiKey, EGuiVisibility> entry : map.entrySet()) {
			all.put(entry.getKey(), entry.getValue());
		}
		Map<String, EGuiVisibility> res = VisibilitiesHelper.toStringMap(all);
		set(ESetting.GuiVisibilities, res);
	}
}
