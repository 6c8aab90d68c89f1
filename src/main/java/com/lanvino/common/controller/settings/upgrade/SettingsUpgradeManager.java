package com.lanvino.common.controller.settings.upgrade;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tells what the stored settings were written by (settings revision, account settings revision,
 * build revision) and brings them up to this build: revisions, values that branding forces, and
 * account settings that branding adds or forces.
 * <ul>
 * <li>EForceType.Always values are applied at every start.</li>
 * <li>EForceType.Upgrade values are applied when a new build starts for the first time, and only
 * when the stored settings revision is below forceInVersion, if one is given.</li>
 * </ul>
 */
public class SettingsUpgradeManager {
	private static final int NEW_SETTINGS_REVISION = 1;
	private static final int NEW_ACC_SETTINGS_REVISION = 1;

	private final Branding mBranding;
	private final int mOldSettingsRevision;
	private final int mOldAccSettingsRevision;
	private final boolean mNewBuildRevision;

	/**
	 * Reads the stored revisions before the settings controller writes any default. Nothing
	 * stored means a first start, which needs no upgrade.
	 */
	public SettingsUpgradeManager(Context context, IController controller, Branding branding) {
		mBranding = branding;
		mOldSettingsRevision = readStoredInt(ESetting.SettingsRevision, NEW_SETTINGS_REVISION);
		mOldAccSettingsRevision = readStoredInt(ESetting.AccSettingsRevision, NEW_ACC_SETTINGS_REVISION);
		mNewBuildRevision = !SettingsPersister.isPersisted(ESetting.BuildRevision)
				|| !Utils.getRevision().equals(SettingsPersister.readRaw(ESetting.BuildRevision).get(0));
	}

	private static int readStoredInt(ESetting setting, int defaultValue) {
		return SettingsPersister.isPersisted(setting) ? Integer.parseInt(SettingsPersister.readRaw(setting).get(0)) : defaultValue;
	}

	public boolean isNewBuildRevision() {
		return mNewBuildRevision;
	}

	public int getOldSettingsRevision() {
		return mOldSettingsRevision;
	}

	public int getNewSettingsRevision() {
		return NEW_SETTINGS_REVISION;
	}

	public int getOldAccSettingsRevision() {
		return mOldAccSettingsRevision;
	}

	public int getNewAccSettingsRevision() {
		return NEW_ACC_SETTINGS_REVISION;
	}

	/**
	 * Rewrites a stored value read in an older format. No revision so far changed a format.
	 */
	public boolean upgradeSettingOnRead(ESetting setting, ArrayList<String> rawValues) {
		return false;
	}

	public void upgradeSettings(SettingsCtrl.SettingsUpdateTransaction transaction) {
		transaction.set(ESetting.SettingsRevision, NEW_SETTINGS_REVISION);
	}

	private boolean isForced(Branding.ForceData forceData) {
		switch (forceData.getForceType()) {
		case Always:
			return true;
		case Upgrade:
			return mNewBuildRevision && (forceData.getForceInVersion() == null || mOldSettingsRevision < forceData.getForceInVersion());
		default:
			return false;
		}
	}

	public void applyForcedSettingValuesFromBranding(SettingsCtrl.SettingsUpdateTransaction transaction) {
		for (Branding.EForceType forceType : new Branding.EForceType[] { Branding.EForceType.Always, Branding.EForceType.Upgrade }) {
			for (ESetting setting : mBranding.getForcedSettings(forceType)) {
				if (isForced(mBranding.getForceData(setting)))
					transaction.set(setting, mBranding.getSettingValue(setting));
			}
		}
	}

	/**
	 * The stored accounts as maps of their settings, or null when there are none.
	 */
	@SuppressWarnings("rawtypes")
	private static List<Map> getAccountMaps(SettingsCtrl.SettingsUpdateTransaction transaction) {
		return transaction.getList(ESetting.Accounts, Map.class);
	}

	@SuppressWarnings("rawtypes")
	private static void setAccountMaps(SettingsCtrl.SettingsUpdateTransaction transaction, List<Map> accountMaps) {
		List<SettingValue> accounts = new ArrayList<SettingValue>();
		for (Map accountMap : accountMaps) {
			SettingValue account = SettingType.Account().getInstance();
			account.assign(accountMap);
			accounts.add(account);
		}
		transaction.set(ESetting.Accounts, accounts);
	}

	@SuppressWarnings("rawtypes")
	private AccTemplate getGenericTemplate(Map accountMap) {
		SettingValue type = (SettingValue) accountMap.get(EAccSetting.Type);
		return (type == null) ? null : mBranding.getGenericTemplate((EAccountType) type.convert(null, EAccountType.class));
	}

	/**
	 * Account settings that a stored account lacks take the value of its account type's generic
	 * template.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void addMissingAccSettingDefaultValuesFromBranding(SettingsCtrl.SettingsUpdateTransaction transaction) {
		List<Map> accountMaps = getAccountMaps(transaction);
		if (accountMaps == null)
			return;
		boolean changed = false;
		for (Map accountMap : accountMaps) {
			AccTemplate template = getGenericTemplate(accountMap);
			for (EAccSetting setting : EAccSetting.values()) {
				if (!accountMap.containsKey(setting) && template != null && template.containsSetting(setting)) {
					accountMap.put(setting, template.getSettingValue(setting).clone());
					changed = true;
				}
			}
		}
		if (changed)
			setAccountMaps(transaction, accountMaps);
	}

	public void upgradeAccounts(SettingsCtrl.SettingsUpdateTransaction transaction) {
		transaction.set(ESetting.AccSettingsRevision, NEW_ACC_SETTINGS_REVISION);
	}

	/**
	 * Account settings that the generic template of the account's type forces.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void applyForcedAccountSettingValuesFormBranding(SettingsCtrl.SettingsUpdateTransaction transaction) {
		List<Map> accountMaps = getAccountMaps(transaction);
		if (accountMaps == null)
			return;
		boolean changed = false;
		for (Map accountMap : accountMaps) {
			AccTemplate template = getGenericTemplate(accountMap);
			if (template == null)
				continue;
			for (EAccSetting setting : template.getAccSettings()) {
				if (isForced(template.getForceData(setting))) {
					accountMap.put(setting, template.getSettingValue(setting).clone());
					changed = true;
				}
			}
		}
		if (changed)
			setAccountMaps(transaction, accountMaps);
	}

	/**
	 * Accounts hold no GUI visibilities of their own: the screens take them from the account
	 * templates, which BrandingManager reloads from branding on a new build. Nothing is left to
	 * force here.
	 */
	public void forceAllAccountGuiVisibilitiesFormBranding(SettingsCtrl.SettingsUpdateTransaction transaction, SettingsCtrl settingsCtrl) {
	}
}
