/*
 * Keeps an in-memory value for every ESetting. At construction it loads each value from
 * SettingsPersister, with upgrade, branding and hardcoded defaults as fallbacks, and it writes
 * changed values back before notifying observers. Changes arrive either through the direct set
 * overloads, which persist and fire one setting at a time, or through SettingsUpdateTransaction,
 * which stages several values and commits them as one batch. Both paths end in
 * fireOnSettingsChanged. It reconciles traversal-strategy settings, pushes QoS DSCP values to the
 * SIP stack, and starts a stack reinit now or defers it until the phone controller reports no
 * calls. initializeGuiKeys must follow the constructor, because it creates the ITSP manager and
 * applies the GUI and account upgrades.
 */
package com.lanvino.common.controller.settings;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.BrandingManager;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.controller.settings.itsp.IItspObserver;
import com.lanvino.common.controller.settings.itsp.ItspManager;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Stopwatch;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as its own action interface (getEvents returns this), and acts as a phone observer only
 * while a deferred SIP stack reinit is pending.
 */
public class SettingsCtrl extends RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions>
        implements IPhoneCtrlObserver, ISettingsCtrlActions, IAccountTemplatesObserver, IItspObserver
{
	/**
	 * initializeMaps puts an entry here for every ESetting, so readers and the direct setters
	 * dereference entries without a null check. Transactions put their staged objects here on
	 * commit, and set(ESetting, SettingValue) stores the caller's object, whereas set(ESetting,
	 * Object) assigns into the instance already stored.
	 */
	private EnumMap<ESetting, SettingValue> mSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
	/**
	 * Built in initializeMaps in ESetting declaration order. A group that no setting belongs to
	 * has no key here, which getSettingsByGroup handles.
	 */
	private EnumMap<ESettingGroup, ArrayList<ESetting>> mSettingGroups = new EnumMap<ESettingGroup, ArrayList<ESetting>>(ESettingGroup.class);
	/**
	 * Membership is the only thing consulted, in fireOnSettingsChanged. The set must be filled
	 * before initializeMaps commits its first transaction, because that commit can reach
	 * fireOnSettingsChanged.
	 */
	private EnumSet<ESetting> mSettingsThatRequireSipStackReInit;
	private AppFeaturesManager mAppFeaturesManager;
	private SettingsUpgradeManager mSettingsUpgradeManager;
	private Context mContext;
	private IController mController;
	private ItspManager mItspManager;
	private BrandingManager mBrandingManager;
	/**
	 * Set when a reinit-worthy change arrives during a call; OnPhoneStateChanged runs the reinit
	 * and clears the flag once the call count drops to zero.
	 */
	private boolean mSipStackReInitScheduled = false;
	private BWServiceMgtController broadWorksServiceManagement = null;

	/**
	 * Settings observers can be attached with a list of setting groups, and notifySettingsObserver
	 * hands this delegate the changed set together with the action.
	 */
	private SettingsObservableDelegate<ISettingsObserver> m_settingsObservableAdapter = new SettingsObservableDelegate<ISettingsObserver>();

	private SyncObservableDelegate<IAccountTemplatesObserver> m_accTemplatesObservableAdapter = new SyncObservableDelegate<IAccountTemplatesObserver>();

	private SyncObservableDelegate<IItspObserver> m_itspObservableAdapter = new SyncObservableDelegate<IItspObserver>();

	/**
	 * Stages values in its own map and reads through to the live map for settings it has not
	 * touched. Nothing becomes live, persisted or announced until a commit. Because a commit
	 * clears the staged map, one instance can be committed repeatedly.
	 */
	public class SettingsUpdateTransaction implements ISettings<ESetting>
	{
		private EnumMap<ESetting, SettingValue> updates = new EnumMap<ESetting, SettingValue>(ESetting.class);

		/**
		 * The first write for a setting creates a fresh instance of that setting's type. Later
		 * writes in the same transaction reassign that staged instance, and SettingValue.assign
		 * does any conversion of the raw value.
		 */
		private void set(ESetting setting, Object value)
		{
			if (setting == null)
			{
				Log.e("SettingsCtrl", "set(ESetting setting, Object value) - setting is null.");
				throw new RuntimeException("set(ESetting setting, Object value) - setting is null.");
			}

			SettingValue settingValue = updates.get(setting);
			if (settingValue == null)
			{
				settingValue = setting.getType().getInstance();
				updates.put(setting, settingValue);
			}
			settingValue.assign(value);
		}

		@Override
		public void set(ESetting setting, String strValue)
		{
			set(setting, (Object)strValue);
		}

		@Override
		public void set(ESetting setting, Boolean value)
		{
			set(setting, (Object)value);
		}

		@Override
		public void set(ESetting setting, int value)
		{
			set(setting, (Object)Integer.valueOf(value));
		}

		@Override
		public void set(ESetting setting, long value)
		{
			set(setting, (Object)Long.valueOf(value));
		}

		@Override
		public void set(ESetting setting, Variant value)
		{
			set(setting, (Object)value);
		}

		@Override
		public <T extends Enum<?>> void set(ESetting setting, T value)
		{
			set(setting, (Object)value);
		}

		@Override
		public <T> void set(ESetting setting, List<T> value)
		{
			set(setting, (Object)value);
		}

		/**
		 * Unlike the Object path, this stages a clone of the given value instead of assigning into
		 * an instance. The types must be exactly equal or the call throws, so passing a simple
		 * value for a container-typed setting is rejected here, while the controller's own set
		 * accepts it.
		 */
		@Override
		public void set(ESetting setting, SettingValue value)
		{
			if (setting == null)
			{
				Log.e("SettingsCtrl", "set(ESetting setting, Object value) - setting is null.");
				throw new RuntimeException("set(ESetting setting, Object value) - setting is null.");
			}

			if (value == null)
			{
				Log.e("SettingsCtrl", "set(ESetting setting, SettingValue value) - value is null.");
				throw new RuntimeException("set(ESetting setting, SettingValue value) - value is null.");
			}
			if (!setting.getType().equals(value.getType()))
			{
				Log.e("SettingsCtrl", "set(ESetting setting, SettingValue value) - incompatible setting types.");
				throw new RuntimeException("set(ESetting setting, SettingValue value) - incompatible setting types.");
			}

			updates.put(setting, value.clone());
		}

		@Override
		public <K, V> void set(ESetting setting, Map<K, V> value)
		{
			set(setting, (Object)value);
		}

		public boolean commitUpdates()
		{
			return commitUpdates(true);
		}

		/**
		 * Returns true only if at least one setting's live value actually changed. Listeners are
		 * called after all values have been written and flushed.
		 */
		public boolean commitUpdates(boolean validate)
		{
			final Set<ESetting> changedSettings = commitUpdatesWithoutFiringEvent(validate);
			if (changedSettings.size() > 0)
				fireOnSettingsChanged(changedSettings);

			return changedSettings.size() > 0;
		}

		public Set<ESetting> commitUpdatesWithoutFiringEvent()
		{
			return commitUpdatesWithoutFiringEvent(true);
		}

		/**
		 * For each staged setting, it optionally runs app-feature validation, swaps the staged
		 * object into the live map, and persists it only when it differs from the previous live
		 * value. Example: staging a setting at the value it already has adds nothing to the
		 * result, so there is no flush and callers fire no event. The storage flush happens once
		 * for the whole batch rather than once per setting.
		 */
		public Set<ESetting> commitUpdatesWithoutFiringEvent(boolean validate)
		{
			EnumSet<ESetting> changedSettings = EnumSet.noneOf(ESetting.class);

			if (updates.size() == 0)
				return changedSettings;

			for (ESetting s : updates.keySet())
			{
				SettingValue value = updates.get(s);

				if (validate)
					mAppFeaturesManager.valideateDependantSetting(s, value);

				// put returns the value that was live before, so the comparison is against the old
				// state. The put happens either way, so even an equal value replaces the stored
				// instance.
				if (!value.equals(mSettings.put(s, value)))
				{
					SettingsPersister.writeSettingValue(s, value);
					changedSettings.add(s);
				}
			}
			if (changedSettings.size() > 0)
				SettingsPersister.flush();
			// Clearing keeps a second commit from re-applying values whose objects are now held by
			// the live map.
			updates.clear();

			return changedSettings;
		}

		/**
		 * A staged value wins over the live one. convert is called with null as the first argument
		 * plus the requested type, and the unchecked cast trusts convert to return that type.
		 */
		private <T> T get(ESetting setting, Type[] genericParameterTypes)
		{
			SettingValue v = updates.get(setting);
			if (v == null)
				v = mSettings.get(setting);
			return (T)v.convert(null, genericParameterTypes);
		}

		@Override
		public String getStr(final ESetting setting)
		{
			return get(setting, new Type[] {String.class});
		}

		@Override
		public int getInt(final ESetting setting)
		{
			return get(setting, new Type[] {Integer.class});
		}

		@Override
		public long getLong(final ESetting setting)
		{
			return get(setting, new Type[] {Long.class});
		}

		@Override
		public float getFloat(final ESetting setting)
		{
			return get(setting, new Type[] {Float.class});
		}

		@Override
		public boolean getBool(final ESetting setting)
		{
			return get(setting, new Type[] {Boolean.class});
		}

		@Override
		public <T extends Enum<?>> T getEnum(ESetting setting, Type type)
		{
			return get(setting, new Type[] {type});
		}

		@Override
		public <T> List<T> getList(ESetting setting, Type type)
		{
			// Read-through as in get: staged first, then live, converted to a List of the given
			// element type.
			SettingValue v = updates.get(setting);
			if (v == null)
				v = mSettings.get(setting);
			return (List<T>)v.convert(null, List.class, type);
		}

		@Override
		public <K, V> Map<K, V> getMap(final ESetting setting, final Type type_one, final Type type_two)
		{
			// Same read-through order as get, converted to a map keyed and valued by the two given
			// types.
			final SettingValue value = updates.get(setting) != null ? updates.get(setting) : mSettings.get(setting);
			return (Map<K, V>)value.convert(null, Map.class, type_one, type_two);
		}

		@Override
		public SettingValue getSettingValue(ESetting setting)
		{
			return updates.get(setting) != null ? updates.get(setting) : mSettings.get(setting);
		}
	}

	/**
	 * The order of steps matters. The branding manager must exist before the upgrade manager,
	 * which receives its Branding. The reinit set must exist before initializeMaps, whose commit
	 * can fire change events. mItspManager stays null until initializeGuiKeys runs.
	 */
	public SettingsCtrl(final IController controller, final Context context)
	{
		final Stopwatch s = new Stopwatch();
		mController = controller;
		mContext = context;
		mBrandingManager = new BrandingManager(this);
		mAppFeaturesManager = new AppFeaturesManager(mController, this);
		mSettingsUpgradeManager = new SettingsUpgradeManager(mContext, mController, mBrandingManager.getBranding());

		// create a set with settings that change requires net stack reinit.
		initializeSettingsRequiringRestart();

		// assign current setting values (fetched from permanent storage) to the map used by SettingsCtrl
		initializeMaps();

		s.stop("SettingsCtrl constructor");
	}

	/**
	 * Must run after construction. It builds the GUI keys and the ITSP manager, then merges GUI
	 * visibilities, upgrades accounts, applies forced branding values and the build revision, and
	 * commits everything in one validated transaction that fires change events.
	 */
	@Override
	public void initializeGuiKeys(final IGuiKeyMap keyMap)
	{
		// initialize branding elements and settings

		mBrandingManager.initGuiKeys(keyMap, this, mSettingsUpgradeManager);
		final Branding branding = mBrandingManager.getBranding();
		mItspManager = new ItspManager(this, keyMap, this, mBrandingManager);

		// now set GUI specific settings

		{
			final SettingsUpdateTransaction transaction = new SettingsUpdateTransaction();

			// write all gui keys not present in the GuiVisibilities - |setting|. It happens, when we add new GUI keys
			final Map<String, EGuiVisibility> oldVisibilities = transaction.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
			// A null stored map is treated as empty, so every branding key receives its branding
			// visibility.
			final Map<String, EGuiVisibility> guiVisibilities = (oldVisibilities != null) ? oldVisibilities : new HashMap<String, EGuiVisibility>();

			// Keys absent from the stored map get their branding visibility. On a new build
			// revision every key is overwritten from branding, so stored visibilities are reset
			// after an upgrade.
			for (final IGuiKey key : branding.getGuiKeys())
				if (!guiVisibilities.containsKey(key.getName()) || mSettingsUpgradeManager.isNewBuildRevision())
					guiVisibilities.put(key.getName(), branding.getGuiVisibility(key));

			transaction.set(ESetting.GuiVisibilities, guiVisibilities);

			mSettingsUpgradeManager.upgradeAccounts(transaction);
			mSettingsUpgradeManager.applyForcedAccountSettingValuesFormBranding(transaction);
			mSettingsUpgradeManager.forceAllAccountGuiVisibilitiesFormBranding(transaction, this);

			// Recorded in the same commit as the upgrades above.
			transaction.set(ESetting.BuildRevision, Utils.getRevision());
			// Runs last before the commit, so forced dependent values override anything the
			// earlier steps staged.
			mAppFeaturesManager.forceDependantSettingsValues(transaction);
			// The default commit validates and fires, so GUI or account changes here can trigger
			// the traversal check, QoS push and reinit logic.
			transaction.commitUpdates();
		}

		// The upgrade steps here and in initializeMaps are expected to leave both revision
		// settings at the new revisions; a mismatch is only logged, and startup continues.
		if (getInt(ESetting.SettingsRevision) != mSettingsUpgradeManager.getNewSettingsRevision())
			Log.e("SettingsCtrl", "Settings revision upgrade failed!");

		if (getInt(ESetting.AccSettingsRevision) != mSettingsUpgradeManager.getNewAccSettingsRevision())
			Log.e("SettingsCtrl", "Account settings revision upgrade failed!");
	}

	/**
	 * For each setting that is persisted and mutable, it reads the raw strings, lets the upgrade
	 * manager rewrite them, deserializes them, and writes them back if they were upgraded. Every
	 * other setting takes a default in this order: revision settings take the old revision from
	 * the upgrade manager, then the branding value, then a hardcoded default. A setting with none
	 * of these aborts startup with an exception. Afterwards a transaction applies setting upgrades
	 * and branding defaults.
	 */
	private void initializeMaps()
	{
		final Branding branding = mBrandingManager.getBranding();

		for (ESetting setting : ESetting.values())
		{
			if (SettingsPersister.isPersisted(setting) && !setting.isImmutable())
			{
				SettingValue settingValue = setting.getType().getInstance();
				final ArrayList<String> array = SettingsPersister.readRaw(setting);

				try
				{
					// values is built from array after this call, so any in-place rewrite by the
					// upgrade manager is what gets deserialized and, when updated is true, written
					// back.
					boolean updated = mSettingsUpgradeManager.upgradeSettingOnRead(setting, array);
					final String[] values = array.toArray(new String[array.size()]);
					settingValue.deserialize(values);
					if (updated)
						SettingsPersister.writeRaw(setting, values);
				}
				catch (RuntimeException ex)
				{
					Log.e("SettingsCtrl", "Error deserializing setting: " + setting.getName());
					// Rethrowing aborts construction, so a stored value that cannot be
					// deserialized never leaves the live map without an entry.
					throw ex;
				}

				mSettings.put(setting, settingValue);
			}
			else
			{
				final SettingValue value;
				if (setting == ESetting.SettingsRevision)
				{
					value = setting.getType().getInstance();
					value.assign(mSettingsUpgradeManager.getOldSettingsRevision());
				}
				else if (setting == ESetting.AccSettingsRevision)
				{
					value = setting.getType().getInstance();
					value.assign(mSettingsUpgradeManager.getOldAccSettingsRevision());
				}
				else if (branding.containsSetting(setting))
				{
					// The branding value is cloned, so later in-place assigns on the live value do
					// not alter the branding default.
					value = branding.getSettingValue(setting).clone();
				}
				else if (setting.hasHardcodedDefaultValue())
				{
					value = setting.getType().getInstance();
					final Object hardcodedValue = setting.getHardcodedDefaultValue();
					// A hardcoded default that is itself an ESetting means "use the branding value
					// of that other setting". That value is converted with null types and assigned
					// into the new instance.
					if (hardcodedValue instanceof ESetting)
					{
						// it's a reference setting
						final ESetting refSetting = (ESetting)hardcodedValue;
						value.assign(branding.getSettingValue(refSetting).convert(null, (Type[])null));
					}
					else
					{
						value.assign(hardcodedValue);
					}
				}
				else
				{
					String msg = "Default value not defined for setting: " + setting.getName();
					Log.e("SettingsCtrl", msg);
					throw new RuntimeException(msg);
				}
				mSettings.put(setting, value);
				// Defaults are persisted right away, so on the next start the setting goes through
				// the persisted branch. The flush after the loop covers all of these writes at
				// once.
				SettingsPersister.writeSettingValue(setting, value);
			}

			// Groups are created on first use, so only groups that actually contain settings get a
			// key.
			if (!mSettingGroups.containsKey(setting.getGroup()))
				mSettingGroups.put(setting.getGroup(), new ArrayList<ESetting>());

			mSettingGroups.get(setting.getGroup()).add(setting);
		}

		SettingsPersister.flush();

		// prepare settings for required upgrades

		{
			// Upgrade results are staged together so that a single commit persists them and
			// reports them.
			final SettingsUpdateTransaction transaction = new SettingsUpdateTransaction();

			mSettingsUpgradeManager.upgradeSettings(transaction);
			mSettingsUpgradeManager.applyForcedSettingValuesFromBranding(transaction);
			mSettingsUpgradeManager.addMissingAccSettingDefaultValuesFromBranding(transaction);

			// Clamp the license check values to their upper bounds.
			{
				// Example: a stored threshold of 20 becomes 12, and an interval of 9000 seconds
				// becomes 7200. Values at or below the bounds, including zero or negative ones,
				// are left as they are.
				final int licenseFailuresThreshold = transaction.getInt(ESetting.MarketLicenseFailuresTreshold);
				final int licenseFailuresRecheckInterval = transaction.getInt(ESetting.MarketLicenseFailuresRecheckInterval);
				final int maxFailures = 12;
				final int maxInterval = 120 * 60; // 120 minutes in seconds
				if (licenseFailuresThreshold > maxFailures)
					transaction.set(ESetting.MarketLicenseFailuresTreshold, maxFailures);
				if (licenseFailuresRecheckInterval > maxInterval)
					transaction.set(ESetting.MarketLicenseFailuresRecheckInterval, maxInterval);
			}
			// Validation is skipped for these upgrade and branding values, but any real change
			// still goes through fireOnSettingsChanged.
			transaction.commitUpdates(false);
		}
	}

	/**
	 * A change to any of these settings makes fireOnSettingsChanged call reInit on the accounts
	 * controller, or defer that call while calls are active. QosSipDscpValue and QosRtpDscpValue
	 * are also pushed to the native stack immediately.
	 */
	private void initializeSettingsRequiringRestart()
	{
		// set of settings that cause SIP stack reinitialization on change
		mSettingsThatRequireSipStackReInit = EnumSet.noneOf(ESetting.class);
		mSettingsThatRequireSipStackReInit.add(ESetting.Allow3gCall);

		mSettingsThatRequireSipStackReInit.add(ESetting.ShowAudioMeters);
		mSettingsThatRequireSipStackReInit.add(ESetting.AutoRecordCalls);

		mSettingsThatRequireSipStackReInit.add(ESetting.NetworkTravStrategy);

		mSettingsThatRequireSipStackReInit.add(ESetting.UseStun);
		mSettingsThatRequireSipStackReInit.add(ESetting.UseStun3G);
		mSettingsThatRequireSipStackReInit.add(ESetting.StunSrv);

		mSettingsThatRequireSipStackReInit.add(ESetting.DnsSrv);
		mSettingsThatRequireSipStackReInit.add(ESetting.UseVpn);

		mSettingsThatRequireSipStackReInit.add(ESetting.TsmSrv);
		mSettingsThatRequireSipStackReInit.add(ESetting.TsmTransport);

		mSettingsThatRequireSipStackReInit.add(ESetting.TscfMediaTransport);
		mSettingsThatRequireSipStackReInit.add(ESetting.TscfMediaRedundancyFactor);
		mSettingsThatRequireSipStackReInit.add(ESetting.TscfMediaUseBalancing);
		mSettingsThatRequireSipStackReInit.add(ESetting.TscfUseNagle);

		mSettingsThatRequireSipStackReInit.add(ESetting.Vad);
		mSettingsThatRequireSipStackReInit.add(ESetting.Qos);
		mSettingsThatRequireSipStackReInit.add(ESetting.StrictSdpPort);

		mSettingsThatRequireSipStackReInit.add(ESetting.NoiseReduction);
		mSettingsThatRequireSipStackReInit.add(ESetting.NoiseReductionOut);
		mSettingsThatRequireSipStackReInit.add(ESetting.EchoCancellation);
		mSettingsThatRequireSipStackReInit.add(ESetting.VariableBitrate);
		mSettingsThatRequireSipStackReInit.add(ESetting.AutoGainControl);
		mSettingsThatRequireSipStackReInit.add(ESetting.MicrophoneGain);
		mSettingsThatRequireSipStackReInit.add(ESetting.PacketTime);

		mSettingsThatRequireSipStackReInit.add(ESetting.SpeakerGain);

		mSettingsThatRequireSipStackReInit.add(ESetting.G711uCell);
		mSettingsThatRequireSipStackReInit.add(ESetting.G711aCell);
		mSettingsThatRequireSipStackReInit.add(ESetting.GSMCell);
		mSettingsThatRequireSipStackReInit.add(ESetting.ILBCCell);
		mSettingsThatRequireSipStackReInit.add(ESetting.G729Cell);
		mSettingsThatRequireSipStackReInit.add(ESetting.G722Cell);
		mSettingsThatRequireSipStackReInit.add(ESetting.SILKNBCell);
		mSettingsThatRequireSipStackReInit.add(ESetting.SILKWBCell);
		mSettingsThatRequireSipStackReInit.add(ESetting.SILKHDCell);
		mSettingsThatRequireSipStackReInit.add(ESetting.AMRWBCell);
		mSettingsThatRequireSipStackReInit.add(ESetting.OPUSFBCell);
		mSettingsThatRequireSipStackReInit.add(ESetting.H264Cell);
		mSettingsThatRequireSipStackReInit.add(ESetting.VP8Cell);

		mSettingsThatRequireSipStackReInit.add(ESetting.G711uWifi);
		mSettingsThatRequireSipStackReInit.add(ESetting.G711aWifi);
		mSettingsThatRequireSipStackReInit.add(ESetting.GSMWifi);
		mSettingsThatRequireSipStackReInit.add(ESetting.ILBCWifi);
		mSettingsThatRequireSipStackReInit.add(ESetting.G729Wifi);
		mSettingsThatRequireSipStackReInit.add(ESetting.G722Wifi);
		mSettingsThatRequireSipStackReInit.add(ESetting.SILKNBWifi);
		mSettingsThatRequireSipStackReInit.add(ESetting.SILKWBWifi);
		mSettingsThatRequireSipStackReInit.add(ESetting.SILKHDWifi);
		mSettingsThatRequireSipStackReInit.add(ESetting.AMRWBWifi);
		mSettingsThatRequireSipStackReInit.add(ESetting.OPUSFBWifi);
		mSettingsThatRequireSipStackReInit.add(ESetting.H264Wifi);
		mSettingsThatRequireSipStackReInit.add(ESetting.VP8Wifi);

		mSettingsThatRequireSipStackReInit.add(ESetting.CodecPrioritiesCell);
		mSettingsThatRequireSipStackReInit.add(ESetting.CodecPrioritiesWifi);

		mSettingsThatRequireSipStackReInit.add(ESetting.VideoCodecPrioritiesCell);
		mSettingsThatRequireSipStackReInit.add(ESetting.VideoCodecPrioritiesWifi);

		mSettingsThatRequireSipStackReInit.add(ESetting.UseRport);
		mSettingsThatRequireSipStackReInit.add(ESetting.UsePrack);

		mSettingsThatRequireSipStackReInit.add(ESetting.Sms);
		mSettingsThatRequireSipStackReInit.add(ESetting.ImPresence);

		mSettingsThatRequireSipStackReInit.add(ESetting.RingbackTone);
		mSettingsThatRequireSipStackReInit.add(ESetting.UseBluetooth);

		mSettingsThatRequireSipStackReInit.add(ESetting.VerifyTlsCert);
		mSettingsThatRequireSipStackReInit.add(ESetting.UseHashInUri);
		mSettingsThatRequireSipStackReInit.add(ESetting.AudioApiType);
		mSettingsThatRequireSipStackReInit.add(ESetting.LowLatencyControl);
		mSettingsThatRequireSipStackReInit.add(ESetting.UseDestinationIpAffinity);
		mSettingsThatRequireSipStackReInit.add(ESetting.QosSipDscpValue);
		mSettingsThatRequireSipStackReInit.add(ESetting.QosRtpDscpValue);

		mSettingsThatRequireSipStackReInit.add(ESetting.VideoEnabled);
		mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortStart);

		// DNS servers
		mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer1);
		mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer2);
		mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer3);
		mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer4);
		mSettingsThatRequireSipStackReInit.add(ESetting.IncludeSystemDefalutDns);

		// SIP timers
		mSettingsThatRequireSipStackReInit.add(ESetting.SipT1Timeout);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipT2Timeout);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipT4Timeout);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipTDTimeout);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipTransactionTimeout);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipTCPConnectTimeout);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipFailoverMinDelay);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipFailoverAdditionalRandomDelay);
		mSettingsThatRequireSipStackReInit.add(ESetting.KeepAliveTls);
		mSettingsThatRequireSipStackReInit.add(ESetting.KeepAliveTcp);
		mSettingsThatRequireSipStackReInit.add(ESetting.KeepaliveMode);
	}

	@Override
	public ESetting[] getSettings()
	{
		return ESetting.values();
	}

	/**
	 * A new array is built on every call. A group with no settings yields an empty array rather
	 * than null.
	 */
	@Override
	public ESetting[] getSettingsByGroup(final ESettingGroup group)
	{
		ArrayList<ESetting> groupSettings = mSettingGroups.get(group);
		if (groupSettings != null)
			return groupSettings.toArray(new ESetting[groupSettings.size()]);
		else
			return new ESetting[] {};
	}

	/**
	 * The cast is unchecked. The primitive getters unbox the result, so convert must return a
	 * non-null value of the requested wrapper type.
	 */
	private <T> T get(final ESetting setting, final Type[] genericParameterTypes)
	{
		SettingValue value = mSettings.get(setting);
		return (T)value.convert(null, genericParameterTypes);
	}

	@Override
	public String getStr(final ESetting setting)
	{
		return get(setting, new Type[] {String.class});
	}

	@Override
	public int getInt(final ESetting setting)
	{
		return get(setting, new Type[] {Integer.class});
	}

	@Override
	public long getLong(final ESetting setting)
	{
		return get(setting, new Type[] {Long.class});
	}

	@Override
	public float getFloat(final ESetting setting)
	{
		return get(setting, new Type[] {Float.class});
	}

	@Override
	public boolean getBool(final ESetting setting)
	{
		return get(setting, new Type[] {Boolean.class});
	}

	@Override
	public <T extends Enum<?>> T getEnum(ESetting setting, Type type)
	{
		return get(setting, new Type[] {type});
	}

	@Override
	public <T> List<T> getList(ESetting setting, Type type)
	{
		// Converts the live value to a List of the given element type; the cast to List<T> is
		// unchecked.
		return (List<T>)(mSettings.get(setting)).convert(null, List.class, type);
	}

	@Override
	public <K, V> Map<K, V> getMap(final ESetting setting, final Type type_one, final Type type_two)
	{
		return (Map<K, V>)mSettings.get(setting).convert(null, Map.class, type_one, type_two);
	}

	@Override
	public SettingValue getSettingValue(ESetting setting)
	{
		return mSettings.get(setting);
	}

	/**
	 * Keeps a clone of the old value for comparison, assigns into the live instance in place, and
	 * runs dependent-setting validation before comparing. Storage is written and flushed, and a
	 * single-setting event fires, only when the result differs from the clone.
	 */
	private void set(ESetting setting, Object value)
	{
		if (setting == null)
		{
			Log.e("SettingsCtrl", "set(ESetting setting, Object value) - setting is null.");
			throw new RuntimeException("set(ESetting setting, Object value) - setting is null.");
		}

		final SettingValue settingValue = mSettings.get(setting);
		final SettingValue oldSettingValue = settingValue.clone();
		settingValue.assign(value);
		mAppFeaturesManager.valideateDependantSetting(setting, settingValue);

		if (!settingValue.equals(oldSettingValue))
		{
			SettingsPersister.writeSettingValue(setting, settingValue);
			SettingsPersister.flush();

			fireOnSettingsChanged(EnumSet.of(setting));
		}
	}

	@Override
	public void set(ESetting setting, String strValue)
	{
		set(setting, (Object)strValue);
	}

	@Override
	public void set(ESetting setting, Boolean value)
	{
		set(setting, (Object)value);
	}

	@Override
	public void set(ESetting setting, int value)
	{
		set(setting, (Object)Integer.valueOf(value));
	}

	@Override
	public void set(ESetting setting, long value)
	{
		set(setting, (Object)Long.valueOf(value));
	}

	@Override
	public void set(ESetting setting, Variant value)
	{
		set(setting, (Object)value);
	}

	@Override
	public <T extends Enum<?>> void set(ESetting setting, T value)
	{
		set(setting, (Object)value);
	}

	@Override
	public <T> void set(ESetting setting, List<T> value)
	{
		set(setting, (Object)value);
	}

	/**
	 * A container-typed setting given a simple, non-container value is routed to the Object path,
	 * so assign fills the existing container. Otherwise the types must match exactly, and the
	 * caller's object itself becomes the live value. Changes are persisted, flushed and announced
	 * as in the Object path.
	 */
	@Override
	public void set(ESetting setting, SettingValue value)
	{
		if (setting == null)
		{
			Log.e("SettingsCtrl", "set(ESetting setting, SettingValue value) - setting is null.");
			throw new RuntimeException("set(ESetting setting, SettingValue value) - setting is null.");
		}

		if (setting.getType().equals(SettingType.Container()) && value.getType().isSimpleSetting() && value.getType().equals(SettingType.Container()) == false)
		{
			set(setting, (Object)value);
			return;
		}

		if (value == null)
		{
			Log.e("SettingsCtrl", "set(ESetting setting, SettingValue value) - value is null.");
			throw new RuntimeException("set(ESetting setting, SettingValue value) - value is null.");
		}
		if (!setting.getType().equals(value.getType()))
		{
			Log.e("SettingsCtrl", "set(ESetting setting, SettingValue value) - incompatible setting types.");
			throw new RuntimeException("set(ESetting setting, SettingValue value) - incompatible setting types.");
		}

		// put returns the previous live value, so the comparison is against what was stored before
		// this call.
		final SettingValue oldValue = mSettings.put(setting, value);
		if (!oldValue.equals(value))
		{
			SettingsPersister.writeSettingValue(setting, value);
			SettingsPersister.flush();

			fireOnSettingsChanged(EnumSet.of(setting));
		}
	}

	@Override
	public <K, V> void set(ESetting setting, Map<K, V> value)
	{
		set(setting, (Object)value);
	}

	/**
	 * Each call returns an independent transaction; the controller keeps no reference to it.
	 */
	@Override
	public SettingsUpdateTransaction startUpdateTransaction()
	{
		return new SettingsUpdateTransaction();
	}

	/**
	 * An observer that implements several interfaces is registered with every matching delegate.
	 * The ISettingsObserver registration here passes no group list.
	 */
	@Override
	public void attachObserver(final ISettingsCtrlObserver observer)
	{
		if (observer instanceof ISettingsObserver)
			m_settingsObservableAdapter.attachObserver((ISettingsObserver)observer);
		if (observer instanceof IAccountTemplatesObserver)
			m_accTemplatesObservableAdapter.attachObserver((IAccountTemplatesObserver)observer);
		if (observer instanceof IItspObserver)
			m_itspObservableAdapter.attachObserver((IItspObserver)observer);
	}

	/**
	 * Mirrors attachObserver and removes the observer from each delegate whose interface it
	 * implements.
	 */
	@Override
	public void detachObserver(final ISettingsCtrlObserver observer)
	{
		if (observer instanceof ISettingsObserver)
			m_settingsObservableAdapter.detachObserver((ISettingsObserver)observer);
		if (observer instanceof IAccountTemplatesObserver)
			m_accTemplatesObservableAdapter.detachObserver((IAccountTemplatesObserver)observer);
		if (observer instanceof IItspObserver)
			m_itspObservableAdapter.detachObserver((IItspObserver)observer);
	}

	/**
	 * Uses the base class's m_observableAdapter, not any of the three delegates that
	 * attachObserver feeds.
	 */
	@Override
	public void notifyObserver(final INotificationAction<ISettingsCtrlObserver> notificationAction)
	{
		m_observableAdapter.notifyObserver(notificationAction);
	}

	public void notifySettingsObserver(final INotificationAction<ISettingsObserver> notificationAction)
	{
		m_settingsObservableAdapter.notifyObserver(notificationAction);
	}

	/**
	 * Passes the changed set along with the action to the settings delegate.
	 */
	public void notifySettingsObserver(final INotificationAction<ISettingsObserver> notificationAction, final Set<ESetting> changedSettings)
	{
		m_settingsObservableAdapter.notifyObserver(notificationAction, changedSettings);
	}

	public void notifyAccTemplatesObserver(final INotificationAction<IAccountTemplatesObserver> notificationAction)
	{
		m_accTemplatesObservableAdapter.notifyObserver(notificationAction);
	}

	public void notifyItspObserver(final INotificationAction<IItspObserver> notificationAction)
	{
		m_itspObservableAdapter.notifyObserver(notificationAction);
	}

	@Override
	public void attachObserver(final ISettingsObserver observer, final ESettingGroup... observedSettingGroups)
	{
		m_settingsObservableAdapter.attachObserver(observer, observedSettingGroups);
	}

	private boolean isGroupSettingChanged(ESettingGroup group, Set<ESetting> changedSettings)
	{
		return isGroupSettingChanged(getSettingsByGroup(group), changedSettings);
	}

	/**
	 * Returns true on the first overlap; an empty settings array yields false.
	 */
	private boolean isGroupSettingChanged(ESetting[] settings, Set<ESetting> changedSettings)
	{
		boolean isChanged = false;
		for (ESetting setting : settings)
		{
			if (changedSettings.contains(setting))
			{
				isChanged = true;
				break;
			}
		}

		return isChanged;
	}

	/**
	 * Reads and writes go through the given settings, which fireOnSettingsChanged supplies as a
	 * fresh transaction. There are three cases. If the live strategy already matches the element
	 * settings, nothing changes. If the strategy itself changed, its element values are applied.
	 * If only elements changed, the first fitting strategy is chosen, falling back to Custom.
	 * Example: an element change that leaves no fitting strategy sets Custom.
	 */
	private void ensureTravStratSettingsAreConsistent(Set<ESetting> changedSettings, ISettings<ESetting> settings)
	{
		final ETravStrategy userSetStrategy = settings.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class);
		final Set<ETravStrategy> currentStrategies = ETravStrategy.determineStrategy(settings);
		// Compares the live strategy, not the staged one; with a fresh transaction the two are the
		// same here.
		boolean shouldChangeStrategy = !currentStrategies.contains(getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class));

		if (!shouldChangeStrategy)
		{
			// compatible strategy already set, no need to do anything
		}
		else if (changedSettings.contains(ESetting.NetworkTravStrategy) && userSetStrategy != null)
		{
			// user has made explicit choice
			userSetStrategy.applyStrategy(settings);
		}
		else if (isGroupSettingChanged(ETravStrategyElem.getAllSettings(), changedSettings))
		{
			// pick a fitting strategy, or fall back to Custom
			if (currentStrategies.size() > 0 && userSetStrategy != ETravStrategy.Custom)
			{
				// The choice depends on the iteration order of the set that determineStrategy
				// returns.
				ETravStrategy fittingStrategy = currentStrategies.iterator().next();
				settings.set(ESetting.NetworkTravStrategy, fittingStrategy);
			}
			else
			{
				settings.set(ESetting.NetworkTravStrategy, ETravStrategy.Custom);
			}
		}

		// Whenever the result is Custom, the current element values are snapshotted into
		// TravStrategyUser.
		if (ETravStrategy.Custom == settings.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class))
		{
			Map<ETravStrategyElem, Boolean> uStun = ETravStrategyElem.getValuesMap(settings);
			settings.set(ESetting.TravStrategyUser, uStun);
		}
	}

	/**
	 * Adds to changedSettings in place, so callers must pass a mutable set. The traversal fix-up
	 * commits without firing, which avoids recursion and merges its changes into this same
	 * notification. Observers are notified after the reinit decision and the DSCP push, and codec
	 * logging and echo parameters follow.
	 */
	private void fireOnSettingsChanged(Set<ESetting> changedSettings)
	{
		if (isGroupSettingChanged(ESettingGroup.TravStrategySettings, changedSettings))
		{
			SettingsUpdateTransaction updater = new SettingsUpdateTransaction();
			ensureTravStratSettingsAreConsistent(changedSettings, updater);
			// The no-argument commit validates each staged setting before storing it.
			for (ESetting setting : updater.commitUpdatesWithoutFiringEvent())
				changedSettings.add(setting);
		}

		// Check if we should reinitialize SIP stack
		boolean reInitSipStack = false;
		// One matching setting is enough; the loop stops at the first hit.
		for (ESetting setting : changedSettings)
		{
			if (mSettingsThatRequireSipStackReInit.contains(setting))
			{
				reInitSipStack = true;
				break;
			}
		}

		// Reinitialize qos values immediately
		if (changedSettings.contains(ESetting.QosSipDscpValue))
			SipMain_swig.setQosSipDscpValue(getInt(ESetting.QosSipDscpValue));

		if (changedSettings.contains(ESetting.QosRtpDscpValue))
			SipMain_swig.setQosRtpDscpValue(getInt(ESetting.QosRtpDscpValue));

		// With no phone controller, no reinit runs and none is scheduled. With active calls, the
		// flag is set and this object attaches to the phone controller, so OnPhoneStateChanged can
		// run the reinit once the call count drops to zero.
		if (reInitSipStack)
		{
			IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
			if (phoneCtrl != null)
			{
				if (phoneCtrl.getEvents().getCallCount() == 0)
				{
					Log.d("SettingsCtrl", "Settings that require reinit changed. Calling reinit.");
					((IAccountsCtrlActions)mController.getAccountsCtrl().getEvents()).reInit();
				}
				else
				{
					Log.d("SettingsCtrl", "Settings that require reinit changed. Scheduling reinit after call.");
					mSipStackReInitScheduled = true;
					// attach myself as an observer to PhoneCtrl to know when to reinit
					phoneCtrl.getObservable().attachObserver(this);
				}
			}
		}

		// notify all interested observers
		notifySettingsObserver(new INotificationAction<ISettingsObserver>()
		{
			@Override
			public void execute(ISettingsObserver observer)
			{
				observer.onSettingsChanged(changedSettings);
			}
		}, changedSettings);

		// Logs both codec lists when any codec enable or priority setting changed.
		if (codecSettingsChanged(changedSettings))
			logCodecSettings();

		// Echo parameters are re-applied through RegistrationManager when the AEC mode or tail
		// length changed.
		if (echoSettingsChanged(changedSettings))
			RegistrationManager.getInstance().setECParameters();
	}

	/**
	 * The account-template and ITSP fire methods only wrap the event in an action for their own
	 * delegate.
	 */
	private void fireOnAccTemplateAdded(final AccTemplate accTemplate)
	{
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>()
		{
			@Override
			public void execute(IAccountTemplatesObserver observer)
			{
				observer.onAccTemplateAdded(accTemplate);

			}
		});
	}

	private void fireOnAccTemplateRemoved(final AccTemplate accTemplate)
	{
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>()
		{
			@Override
			public void execute(IAccountTemplatesObserver observer)
			{
				observer.onAccTemplateRemoved(accTemplate);
			}
		});
	}

	private void fireOnAccTemplateChanged(final AccTemplate accTemplate)
	{
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>()
		{
			@Override
			public void execute(IAccountTemplatesObserver observer)
			{
				observer.onAccTemplateChanged(accTemplate);
			}
		});
	}

	private void fireOnItspResult(final EItspResult itspResult)
	{
		notifyItspObserver(new INotificationAction<IItspObserver>()
		{
			@Override
			public void execute(IItspObserver observer)
			{
				observer.onItspResult(itspResult);
			}
		});
	}

	/**
	 * Public so that shutDown, and any outside caller, can announce shutdown to settings
	 * observers.
	 */
	public void fireOnRCShuttingDown()
	{
		notifySettingsObserver(new INotificationAction<ISettingsObserver>()
		{
			@Override
			public void execute(ISettingsObserver observer)
			{
				observer.onRCShuttingDown(SettingsCtrl.this);
			}
		});
	}

	/**
	 * Relays to observers attached as IAccountTemplatesObserver through attachObserver.
	 */
	@Override
	public void onAccTemplateAdded(AccTemplate accTemplate)
	{
		fireOnAccTemplateAdded(accTemplate);
	}

	@Override
	public void onAccTemplateRemoved(AccTemplate accTemplate)
	{
		fireOnAccTemplateRemoved(accTemplate);
	}

	@Override
	public void onAccTemplateChanged(AccTemplate accTemplate)
	{
		fireOnAccTemplateChanged(accTemplate);
	}

	/**
	 * Relays to observers attached as IItspObserver through attachObserver.
	 */
	@Override
	public void onItspResult(EItspResult itspResult)
	{
		fireOnItspResult(itspResult);
	}

	@Override
	public Branding getBranding()
	{
		return mBrandingManager.getBranding();
	}

	/**
	 * The same Branding object that initializeMaps uses as the source of default values.
	 */
	@Override
	public ISettingsReader<ESetting> getDefaultValues()
	{
		return mBrandingManager.getBranding();
	}

	@Override
	public AccTemplate getGenericTemplate(EAccountType type)
	{
		return mBrandingManager.getGenericTemplate(type);
	}

	@Override
	public List<AccTemplate> getAccountTemplates()
	{
		return mBrandingManager.getAccountTemplates();
	}

	@Override
	public List<AccTemplate> getAccountTemplates(EAccountType type, EAccTemplateType templateType)
	{
		return mBrandingManager.getAccountTemplates(type, templateType);
	}

	/**
	 * The ITSP methods require initializeGuiKeys to have run, because mItspManager is assigned
	 * there.
	 */
	@Override
	public boolean isItspRefreshed()
	{
		return mItspManager.isRefreshed();
	}

	@Override
	public void scheduleItspRefresh()
	{
		mItspManager.scheduleRefresh();
	}

	@Override
	public void refreshItsp()
	{
		mItspManager.refresh();
	}

	@Override
	public boolean checkAppFeature(final ESetting setting)
	{
		return mAppFeaturesManager.checkFeature(setting);
	}

	@Override
	public boolean isFeatureAvailable(final ESetting setting)
	{
		return mAppFeaturesManager.isFeatureAvailable(setting);
	}

	@Override
	public void shutDown() throws Throwable
	{
		Log.d("SettingsCtrl", "shutdown()");
		this.fireOnRCShuttingDown();
	}

	@Override
	public ISettingsCtrlActions getEvents()
	{
		return this;
	}

	/**
	 * The feature flag must be on, plus at least one of: a free or trial base license, the
	 * auto-buy flag, or a purchased BroadWorks billing item. Short-circuit evaluation means the
	 * billing controller is consulted only when none of the earlier conditions hold.
	 */
	@Override
	public boolean broadWorksEnabled()
	{
		if (getBool(ESetting.FeatureBroadWorks) && (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eFree || LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial || getBool(ESetting.FeatureAutoBuyBW) || ((IBillingCtrlActions)mController.getBillingCtrl().getEvents()).isPurchased(EBillingItem.BroadWorksFeature)))
		{
			return true;
		}
		return false;
	}

	/**
	 * Resolves the account from the stored BroadWorks account id, falling back to the primary
	 * account and remembering its nickname through set, which persists and fires. If either
	 * BroadWorks credential is empty, both are filled from the first available source: both XSI
	 * settings if both are set, then the account's own credentials when the provisioning username
	 * is empty, and otherwise the provisioning credentials. The account is then saved through
	 * changeAccount.
	 */
	@Override
	public Account getBroadWorksAccount() throws BroadWorksException
	{
		IAccountsCtrlActions accountsCtrlEvents = (IAccountsCtrlActions)(mController.getAccountsCtrl().getEvents());
		Account account = accountsCtrlEvents.getAccount(getStr(ESetting.BroadWorksAccountId));
		if (account == null)
		{
			account = accountsCtrlEvents.getPrimaryAccount();
			if (account == null)
			{
				throw new BroadWorksException("No BroadWorks and no primary account defined.");
			}
			else
			{
				set(ESetting.BroadWorksAccountId, account.getNickname());
			}
		}

		// check, if username and password are set for the BroadWorks provisioning
		if (TextUtils.isEmpty(account.getStr(EAccSetting.BwUserName)) || TextUtils.isEmpty(account.getStr(EAccSetting.BwPassword)))
		{
			// user/password not set
			if (!TextUtils.isEmpty(getStr(ESetting.BroadWorksXsiUsername)) && !TextUtils.isEmpty(getStr(ESetting.BroadWorksXsiPassword)))
			{
				account.set(EAccSetting.BwUserName, getStr(ESetting.BroadWorksXsiUsername));
				account.set(EAccSetting.BwPassword, getStr(ESetting.BroadWorksXsiPassword));
			}
			else if (TextUtils.isEmpty(getStr(ESetting.ProvisioningUsername)))
			{
				// provisioning credentials are empty, use default
				account.set(EAccSetting.BwUserName, account.getAuthorizationName());
				account.set(EAccSetting.BwPassword, account.getPassword());
			}
			else
			{
				// provisioning credentials are not empty, use them
				account.set(EAccSetting.BwUserName, getStr(ESetting.ProvisioningUsername));
				account.set(EAccSetting.BwPassword, getStr(ESetting.ProvisioningPassword));
			}
			accountsCtrlEvents.changeAccount(account, true);
		}

		return account;
	}


	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl)
	{
	}

	/**
	 * Phone callbacks other than OnPhoneStateChanged are no-ops; this object listens to the phone
	 * controller only to run a deferred reinit.
	 */
	@Override
	public void OnDisplayMessage(String message)
	{
	}

	@Override
	public void OnDisplayMessage(String message, ICallStateObserver.EMessageFormatHint formatHint)
	{
	}

	/**
	 * Detaches as soon as the call count is zero, even if no reinit is pending. While calls
	 * remain, it stays attached and checks again on the next state change.
	 */
	@Override
	public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState phoneState)
	{
		IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
		if (phoneCtrl.getEvents().getCallCount() == 0)
		{
			phoneCtrl.getObservable().detachObserver(this);
			if (mSipStackReInitScheduled)
			{
				Log.d("SettingsCtrl", "Call ended, executing scheduled reinit.");
				((IAccountsCtrlActions)mController.getAccountsCtrl().getEvents()).reInit();
				// Cleared after reInit, so a later state change does not repeat the reinit.
				mSipStackReInitScheduled = false;
			}
		}
	}

	@Override
	public void OnCallVideoStateChanged(CallData callData)
	{
	}

	@Override
	public void OnPktLossInfo(int pktLoss)
	{
	}

	@Override
	public void OnPoorNetworkQuality(boolean isPoor)
	{
	}

	@Override
	public void OnNewCommLog(ICommLog log)
	{
	}

	@Override
	public void OnMissedCall()
	{
	}

	@Override
	public void OnGoodQualityProven()
	{
	}

	@Override
	public void OnPowerManagerActivate()
	{
	}

	@Override
	public void OnPowerManagerDeactivate()
	{
	}

	@Override
	public void OnKeyguardEnable()
	{
	}

	@Override
	public void OnKeyguardDisable()
	{
	}

	@Override
	public void OnBringGuiToForegroundDueToIncomingCall()
	{
	}

	@Override
	public void OnManualHandoff(boolean isActive)
	{
	}

	@Override
	public boolean genbandEnabled()
	{
		return getBool(ESetting.FeatureGenband);
	}

	@Override
	public boolean ldapEnabled()
	{
		return getBool(ESetting.LdapEnabled);
	}

	/**
	 * Requires both the feature flag and the user's own recording setting.
	 */
	@Override
	public boolean callRecordingEnabled()
	{
		return getBool(ESetting.FeatureCallRecording) && getBool(ESetting.CallRecordingEnabled);
	}

	/**
	 * Requires the feature flag and a non-empty debug URL; an empty string counts as disabled.
	 */
	@Override
	public boolean remoteDebugEnabled()
	{
		return getBool(ESetting.FeatureRemoteDebug) && !TextUtils.isEmpty(getStr(ESetting.RemoteDebugUrl));
	}

	/**
	 * Writes one line each for cell and Wi-Fi, with an entry per codec in the form
	 * NAME(enabled;priority). Example: a codec that is enabled with priority 3 appears as
	 * NAME(true;3), and a codec missing from the priority map shows null.
	 */
	private void logCodecSettings()
	{
		Map<ECodecType, Integer> cell = getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
		Map<ECodecType, Integer> wifi = getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);

		String msg = "Cell codecs: ";
		ECodecType[] codecs = ECodecType.values();

		for (int i = 0; i < codecs.length; i++)
		{
			if (i > 0)
				msg += ", ";

			boolean enabled = getBool(codecs[i].getCellSetting());
			msg += codecs[i].name() + "(" + enabled + ";" + cell.get(codecs[i]) + ")";
		}

		Log.d("SettingsCtrl", msg);

		msg = "Wifi codecs: ";
		for (int i = 0; i < codecs.length; i++)
		{
			if (i > 0)
				msg += ", ";

			boolean enabled = getBool(codecs[i].getWifiSetting());
			msg += codecs[i].name() + "(" + enabled + ";" + wifi.get(codecs[i]) + ")";

		}

		Log.d("SettingsCtrl", msg);
	}

	/**
	 * Checks the two priority maps first, then every changed setting against the per-codec enable
	 * settings.
	 */
	private boolean codecSettingsChanged(Set<ESetting> changedSettings)
	{
		if (changedSettings.contains(ESetting.CodecPrioritiesCell) || changedSettings.contains(ESetting.CodecPrioritiesWifi))
			return true;

		for (ESetting s : changedSettings)
			if (ECodecType.isCodecSetting(s))
				return true;

		return false;
	}

	private boolean echoSettingsChanged(Set<ESetting> changedSettings)
	{
		return changedSettings.contains(ESetting.AECMode) || changedSettings.contains(ESetting.ECTailLen);
	}

	/**
	 * Headset changes do not affect settings; this and the remaining callbacks are empty.
	 */
	@Override
	public void OnWiredHeadsetStateChanged(boolean attached)
	{
	}

	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType currentNetType)
	{
	}

	@Override
	public void OnCallDataUpdated(CallData callData)
	{
	}

	@Override
	public void OnNativeCallTerminated()
	{
	}

	@Override
	public void OnVQmonAlert(int tsmCallId, int alert, int severity, String xmlAlert)
	{
	}

	@Override
	public void OnVQmonServerPostFinished(boolean result, Exception e) {
	}

	@Override
	public void onAudioStreamChanged(int newStreamId) {
	}

	@Override
	public void onMicrophoneMuteChanged() {
	}
}
