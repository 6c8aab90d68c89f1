/*
 * Keeps one ordered list of Account objects, loaded from the settings at construction and written
 * back in full on every change. Most changes look up or validate the account, update the list,
 * save it, update the registration manager and then notify observers. Changes find accounts by id,
 * while registration results, voicemail and push state are keyed by nickname, so renaming an
 * account has to move its nickname-keyed data. onRegistrationState and onMwiChange fold incoming
 * registration results and voicemail counts into the accounts before observers hear of them.
 * Battery saver unregisters every account and later re-enables each enabled one.
 */
package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.observers.IMwiObserver;
import com.lanvino.common.suainterface.MwiManager;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Owns the accounts: creates, changes and removes them, keeps them in the settings
 * (ESetting.Accounts, the first account being the primary one), has the registration manager
 * register the enabled ones and tells its observers about their registration states and voicemail
 * counts.
 */
public class AccountsCtrl extends RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> implements IAccountsCtrlActions, IMwiObserver {
	private static final String LOG_TAG = "AccountsCtrl";

	/**
	 * Used at run time for the licence, network and contact controllers; those sibling controllers
	 * are not looked up here in the constructor.
	 */
	private final IController mController;
	/**
	 * Read once in the constructor, so the settings controller must exist before this controller
	 * is built.
	 */
	private final ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Index 0 is the primary account; save writes the list in this order, so reordering the list
	 * changes which account is primary after a reload.
	 */
	private final ArrayList<Account> mAccounts = new ArrayList<Account>();
	/**
	 * Latest voicemail report per account, keyed by nickname; changeAccount moves an entry when an
	 * account is renamed and removeAccount drops it.
	 */
	private final HashMap<String, VoiceMail> mVoiceMails = new HashMap<String, VoiceMail>();
	/**
	 * Nicknames of accounts whose push is currently active; kept in memory only and never saved.
	 */
	private final HashSet<String> mPushActive = new HashSet<String>();
	/**
	 * Set by enterBatterySaver and cleared by exitBatterySaver, so repeated calls in the same
	 * direction do nothing.
	 */
	private boolean mInBatterySaver = false;

	public AccountsCtrl(IController controller) {
		mController = controller;
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
		// A null result (nothing stored) leaves the list empty rather than failing.
		List<Account> stored = mSettingsCtrl.getList(ESetting.Accounts, Account.class);
		if (stored != null)
			mAccounts.addAll(stored);
		// Registers for voicemail changes right away; shutDown detaches it again.
		MwiManager.getInstance().attachObserver(this);
	}

	@Override
	public IAccountsCtrlActions getEvents() {
		return this;
	}

	@Override
	public void shutDown() {
		MwiManager.getInstance().detachObserver(this);
	}

	private RegistrationManager getRegistrationManager() {
		// Every caller checks the result for null; when it is null, the account list is still
		// changed, saved and reported, but nothing is registered or unregistered.
		return RegistrationManager.getInstance();
	}

	/**
	 * Writes the accounts, in their order, to the settings.
	 */
	private void save() {
		// The whole list is rebuilt and written on every call, not just the account that changed.
		List<SettingValue> values = new ArrayList<SettingValue>();
		for (Account account : mAccounts) {
			SettingValue value = SettingType.Account().getInstance();
			value.assign(account);
			values.add(value);
		}
		mSettingsCtrl.set(ESetting.Accounts, values);
	}

	// ---- lookups ----

	@Override
	public int getAccountsSize() {
		return mAccounts.size();
	}

	@Override
	public ArrayList<Account> getAccounts() {
		// A copy of the list, so callers cannot reorder or shrink the stored one; the Account
		// objects inside are the same ones this controller holds.
		return new ArrayList<Account>(mAccounts);
	}

	@Override
	public ArrayList<Account> getAccounts(EAccountType type) {
		ArrayList<Account> result = new ArrayList<Account>();
		for (Account account : mAccounts) {
			if (account.getType() == type)
				result.add(account);
		}
		return result;
	}

	@Override
	public Account getAccount(String nickname) {
		for (Account account : mAccounts) {
			// The first exact, case-sensitive nickname match wins.
			if (account.getNickname().equals(nickname))
				return account;
		}
		return null;
	}

	@Override
	public Account getAccount(int id) {
		for (Account account : mAccounts) {
			if (account.getId() == id)
				return account;
		}
		return null;
	}

	private interface Filter {
		boolean accept(Account account);
	}

	/**
	 * An empty type array means every account type is accepted. For example, getActiveAccounts()
	 * with no arguments returns every registered account, while
	 * getActiveAccounts(EAccountType.Xmpp) returns only the registered XMPP ones.
	 */
	private ArrayList<Account> select(EAccountType[] types, Filter filter) {
		List<EAccountType> typeList = Arrays.asList(types);
		ArrayList<Account> result = new ArrayList<Account>();
		for (Account account : mAccounts) {
			if ((types.length == 0 || typeList.contains(account.getType())) && filter.accept(account))
				result.add(account);
		}
		return result;
	}

	@Override
	public ArrayList<Account> getActiveAccounts(EAccountType... types) {
		return select(types, new Filter() {
			public boolean accept(Account account) {
				return account.isRegistered();
			}
		});
	}

	@Override
	public ArrayList<Account> getActiveImAccounts() {
		return select(new EAccountType[0], new Filter() {
			public boolean accept(Account account) {
				// XMPP accounts always count as IM accounts; any other type counts only when its
				// IM presence flag is set.
				return account.isRegistered() && (account.getType() == EAccountType.Xmpp || account.getIsIMPresence());
			}
		});
	}

	@Override
	public ArrayList<Account> getActiveImAccountsForDomain(final String domain) {
		ArrayList<Account> result = new ArrayList<Account>();
		for (Account account : getActiveImAccounts()) {
			// The domain is compared ignoring case, so "Example.org" and "example.org" match.
			if (account.getDomain().equalsIgnoreCase(domain))
				result.add(account);
		}
		return result;
	}

	@Override
	public ArrayList<Account> getActiveAccountsWithEnabledSMS(EAccountType... types) {
		return select(types, new Filter() {
			public boolean accept(Account account) {
				return account.isRegistered() && account.getIsSms();
			}
		});
	}

	@Override
	public ArrayList<Account> getEnabledAccounts(EAccountType... types) {
		return select(types, new Filter() {
			public boolean accept(Account account) {
				return account.isEnabled();
			}
		});
	}

	@Override
	public ArrayList<Account> getEnabledPushAccounts(EAccountType... types) {
		return select(types, new Filter() {
			public boolean accept(Account account) {
				return account.isEnabled() && account.getBool(EAccSetting.UsePushNotifications);
			}
		});
	}

	@Override
	public ArrayList<Account> getAccountsWithActivePush(EAccountType... types) {
		return select(types, new Filter() {
			public boolean accept(Account account) {
				// Depends only on the in-memory push set, not on whether the account is enabled or
				// registered.
				return mPushActive.contains(account.getNickname());
			}
		});
	}

	@Override
	public ArrayList<Account> getAccountsWithEnabledPWA() {
		return select(new EAccountType[0], new Filter() {
			public boolean accept(Account account) {
				return account.isEnabled() && account.getBool(EAccSetting.GenbandAccEnablePresenceWatcher);
			}
		});
	}

	@Override
	public ArrayList<Account> getAccountsWithIMAPEnabled(EAccountType... types) {
		return select(types, new Filter() {
			public boolean accept(Account account) {
				return account.isEnabled() && account.getBool(EAccSetting.AccountIMAPSyncEnabled);
			}
		});
	}

	@Override
	public int getNumberActiveAccounts(EAccountType... types) {
		return getActiveAccounts(types).size();
	}

	// ---- changes ----

	private String uniqueNickname(Account account) {
		// The account name is used first; when it is null or empty, the nickname is built as
		// user@domain.
		String base = account.getAccountName();
		if (base == null || base.length() == 0)
			base = account.getUserName() + "@" + account.getDomain();
		String nickname = base;
		// The first free name wins: if "Work" is taken the result is "Work (2)", and if that is
		// also taken, "Work (3)".
		for (int i = 2; getAccount(nickname) != null; i++)
			nickname = base + " (" + i + ")";
		return nickname;
	}

	private EAccountResult validate(Account account) {
		// A missing mandatory field is reported before any uniqueness check, with the missing
		// field attached as the result detail.
		EAccSetting missing = account.getMissingMandatoryField();
		if (missing != null)
			return EAccountResult.EmptyMandatoryField.setResultDetails(missing);
		for (Account other : mAccounts) {
			// The account itself is skipped by id, so changeAccount can validate an edited copy
			// without it clashing with its stored original.
			if (other.getId() != account.getId() && other.isMatching(account))
				return EAccountResult.NotUniqueUserDomain;
		}
		return EAccountResult.Success;
	}

	/**
	 * Gives the account an id and, when it has none, a nickname made from its name. The first
	 * account becomes the primary one; an enabled account is registered.
	 */
	@Override
	public EAccountResult createAccount(Account account) {
		// The generated nickname is written onto the caller's object and stays there even if a
		// later check below rejects the account.
		if (account.getNickname() == null || account.getNickname().length() == 0)
			account.setNickname(uniqueNickname(account));
		else if (getAccount(account.getNickname()) != null)
			return EAccountResult.DuplicateNickname;
		// XMPP accounts are limited by MaxXmppAccounts and every other type by MaxSipAccounts, and
		// only accounts of exactly the same type are counted against the limit.
		ESetting max = (account.getType() == EAccountType.Xmpp) ? ESetting.MaxXmppAccounts : ESetting.MaxSipAccounts;
		if (getAccounts(account.getType()).size() >= mSettingsCtrl.getInt(max))
			return EAccountResult.MaxAccountsReached;
		// The new id is one more than the highest existing id: with ids 0 and 3 it is 4, and with
		// no accounts it is 0. Removing the account with the highest id makes that id available
		// again.
		int id = 0;
		for (Account other : mAccounts)
			id = Math.max(id, other.getId() + 1);
		account.setId(id);
		// Validation runs after the id is set, so the self-exclusion in validate works, and before
		// anything is stored, so a rejected account leaves the list and the settings untouched.
		EAccountResult result = validate(account);
		if (result != EAccountResult.Success)
			return result;

		// The account is stored and saved before the registration manager sees it.
		mAccounts.add(account);
		save();
		Log.i(LOG_TAG, "created account " + account.getNickname());
		RegistrationManager registrationManager = getRegistrationManager();
		if (registrationManager != null) {
			registrationManager.addAccount(account);
			if (account.isEnabled())
				registrationManager.enableAccount(account);
		}
		fireOnAccountChangedDeletedOrAdded(account);
		// Only the very first account triggers the primary-account notification, and it comes
		// after the general change notification.
		if (mAccounts.size() == 1)
			fireOnPrimaryAccountChanged(account);
		return EAccountResult.Success;
	}

	@Override
	public EAccountResult createAccount(AccTemplate template) {
		return createAccount(new Account(template));
	}

	/**
	 * Takes the given account's values for the stored account with the same id. With reRegister an
	 * enabled account is registered again with the new values.
	 */
	@Override
	public EAccountResult changeAccount(Account account, boolean reRegister) {
		// The stored account is found by id, so the nickname is free to change in this call.
		Account stored = getAccount(account.getId());
		if (stored == null)
			return EAccountResult.NotFound;
		EAccountResult result = validate(account);
		if (result != EAccountResult.Success)
			return result;
		// A nickname already used by a different stored account is refused; keeping the account's
		// own nickname passes.
		Account other = getAccount(account.getNickname());
		if (other != null && other != stored)
			return EAccountResult.DuplicateNickname;

		// The status and nickname are captured before copying, because copyValuesFromAccount may
		// overwrite both.
		EAccountStatus status = stored.getAccountStatus();
		String oldNickname = stored.getNickname();
		// When the caller passes the stored object itself, there is nothing to copy, and its
		// nickname already holds the new value, so the rename step below finds no difference.
		if (stored != account)
			stored.copyValuesFromAccount(account);
		// On a rename, the voicemail entry and the push flag move to the new nickname so the
		// lookups keyed by nickname keep working.
		if (!oldNickname.equals(stored.getNickname())) {
			VoiceMail voiceMail = mVoiceMails.remove(oldNickname);
			if (voiceMail != null)
				mVoiceMails.put(stored.getNickname(), voiceMail);
			if (mPushActive.remove(oldNickname))
				mPushActive.add(stored.getNickname());
		}
		// When the enabled flag did not change, the live registration status captured above is put
		// back, so editing settings does not make a registered account look unregistered.
		if (stored.isEnabled() == status.isEnabled())
			stored.setAccountStatus(status);
		save();
		RegistrationManager registrationManager = getRegistrationManager();
		if (reRegister && registrationManager != null) {
			// The manager is given a clone that carries the old nickname, so it drops the
			// registration that was made under that name before the account is added again under
			// the new one.
			Account old = stored.clone();
			old.setNickname(oldNickname);
			registrationManager.removeAccount(old);
			registrationManager.addAccount(stored);
			if (stored.isEnabled())
				registrationManager.enableAccount(stored);
		}
		fireOnAccountChangedDeletedOrAdded(stored);
		return EAccountResult.Success;
	}

	@Override
	public EAccountResult removeAccount(Account account) {
		Account stored = getAccount(account.getId());
		if (stored == null)
			return EAccountResult.NotFound;
		// Checked before removal, because once the account is gone index 0 points at a different
		// account.
		boolean wasPrimary = isPrimaryAccount(stored);
		RegistrationManager registrationManager = getRegistrationManager();
		// The registration is dropped before the account leaves the list.
		if (registrationManager != null)
			registrationManager.removeAccount(stored);
		mAccounts.remove(stored);
		mVoiceMails.remove(stored.getNickname());
		save();
		Log.i(LOG_TAG, "removed account " + stored.getNickname());
		fireOnAccountChangedDeletedOrAdded(stored);
		// When the last account is removed, observers receive null as the new primary account.
		if (wasPrimary)
			fireOnPrimaryAccountChanged(getPrimaryAccount());
		return EAccountResult.Success;
	}

	@Override
	public EAccountResult enableAccount(Account account) {
		Account stored = getAccount(account.getId());
		if (stored == null)
			return EAccountResult.NotFound;
		// Without the base licence nothing is changed or saved.
		if (!mController.getLicenseCtrl().getEvents().isLicensed(ELicenseType.eBaseLicense))
			return EAccountResult.LicenseCheckFailed;
		stored.enable();
		save();
		// Here observers are notified before registration starts; disableAccount does it the other
		// way round, unregistering first and then notifying.
		fireOnAccountStatusChanged(stored, stored.getAccountStatus(), 0, "");
		RegistrationManager registrationManager = getRegistrationManager();
		if (registrationManager != null)
			registrationManager.enableAccount(stored);
		return EAccountResult.Success;
	}

	@Override
	public void disableAccount(Account account) {
		Account stored = getAccount(account.getId());
		if (stored == null)
			return;
		stored.disable();
		save();
		RegistrationManager registrationManager = getRegistrationManager();
		if (registrationManager != null)
			registrationManager.disableAccount(stored);
		fireOnAccountStatusChanged(stored, stored.getAccountStatus(), 0, "");
	}

	@Override
	public Account getPrimaryAccount() {
		// The primary account is simply the first entry in the list; it is null when there are no
		// accounts.
		return mAccounts.isEmpty() ? null : mAccounts.get(0);
	}

	@Override
	public boolean isPrimaryAccount(Account account) {
		Account primary = getPrimaryAccount();
		// Accounts are compared by id, so a copy of the primary account also counts as primary.
		return primary != null && account != null && primary.getId() == account.getId();
	}

	@Override
	public void setPrimaryAccount(Account account) {
		Account stored = getAccount(account.getId());
		// Nothing happens for an unknown account or for the current primary one, so no
		// notification is sent in those cases.
		if (stored == null || isPrimaryAccount(stored))
			return;
		mAccounts.remove(stored);
		// The account is moved to the front and the others keep their relative order: with [A, B,
		// C], making C primary gives [C, A, B].
		mAccounts.add(0, stored);
		save();
		fireOnPrimaryAccountChanged(stored);
	}

	/**
	 * The GUI visibilities for editing the account, from its account type's generic template.
	 */
	@Override
	public Map<String, EGuiVisibility> getAccGuiVisibilities(Account account) {
		// The visibilities come from the generic template of the account's type, not from the
		// account itself; with no template or no edit visibilities, the result is an empty map.
		AccTemplate template = mSettingsCtrl.getGenericTemplate(account.getType());
		if (template == null || template.getVisibilitiesForEdit() == null)
			return new HashMap<String, EGuiVisibility>();
		return VisibilitiesHelper.toStringMap(template.getVisibilitiesForEdit());
	}

	@Override
	public void updateAccountPoints(Account account) {
		Account stored = getAccount(account.getId());
		if (stored == null)
			return;
		// Only the points value is copied from the given account; nothing else on it is taken
		// over.
		stored.setPhytterPoints(account.getPhytterPoints());
		save();
	}

	@Override
	public boolean isVideoEnabled(Account account) {
		// The account's own settings play no part: only SIP accounts can use video, and only when
		// the app feature and the global video setting are both on.
		return account.getType() == EAccountType.Sip && mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo) && mSettingsCtrl.getBool(ESetting.VideoEnabled);
	}

	@Override
	public boolean getAccountBuddySubscribed(String nickname) {
		Account account = getAccount(nickname);
		return account != null && account.getSubscribed();
	}

	@Override
	public void setAccountBuddySubscribed(String nickname, boolean subscribed) {
		Account account = getAccount(nickname);
		// The flag is set only on the in-memory account and is not saved; an unknown nickname is
		// ignored.
		if (account != null)
			account.setSubscribed(subscribed);
	}

	/**
	 * Ends the presence subscriptions of the Genband friends, when Genband is on.
	 */
	@Override
	public void unsubscribeAllGenbandFriends(boolean force) {
		// Does nothing at all unless that contact service is enabled in the settings.
		if (mSettingsCtrl.genbandEnabled())
			mController.getGenbandContactCtrl().getEvents().unsubscribeFriendList(force);
	}

	@Override
	public void updateAccountPushState(Account account, boolean pushActive) {
		// The set is keyed by the current nickname; a later rename is carried over by
		// changeAccount.
		if (pushActive)
			mPushActive.add(account.getNickname());
		else
			mPushActive.remove(account.getNickname());
	}

	// ---- registration ----

	@Override
	public void reInit() {
		RegistrationManager registrationManager = getRegistrationManager();
		if (registrationManager != null)
			registrationManager.reInit();
	}

	@Override
	public void unregisterAllAccounts() {
		RegistrationManager registrationManager = getRegistrationManager();
		if (registrationManager != null)
			registrationManager.unregisterAll();
	}

	private boolean onMobileNetwork() {
		IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mController.getNetworkCtrl();
		if (networkCtrl == null)
			return false;
		INetworkCtrlObserver.EConnType type = networkCtrl.getEvents().getConnectionStatus();
		// Any connection type other than Wifi and None counts as a mobile network.
		return type != INetworkCtrlObserver.EConnType.Wifi && type != INetworkCtrlObserver.EConnType.None;
	}

	/**
	 * In the background the accounts are unregistered to save battery when forced, or when the
	 * battery saver applies on mobile networks and the device is on one.
	 */
	@Override
	public void enterBatterySaver(boolean force) {
		EBatterySaverMode mode = mSettingsCtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);
		// Returns without doing anything when the saver is already on, or when it is not forced
		// and the mode is not MobileNetwork with a mobile connection. For example, with
		// MobileNetwork mode while on Wifi and force false, nothing happens.
		if (mInBatterySaver || !(force || (mode == EBatterySaverMode.MobileNetwork && onMobileNetwork())))
			return;
		mInBatterySaver = true;
		// Only the flag and an unregister-all request happen here; account statuses are left to
		// the registration callbacks.
		unregisterAllAccounts();
	}

	@Override
	public void exitBatterySaver() {
		if (!mInBatterySaver)
			return;
		mInBatterySaver = false;
		RegistrationManager registrationManager = getRegistrationManager();
		if (registrationManager != null) {
			// Every enabled account is re-enabled, including any that were not registered before
			// the saver started.
			for (Account account : getEnabledAccounts())
				registrationManager.enableAccount(account);
		}
	}

	@Override
	public boolean getInBatterySaver() {
		return mInBatterySaver;
	}

	/**
	 * The registration manager's report of the stack's answer for an account: registered (200
	 * with an expiry), unregistered (200 without), or failed with the server's code.
	 */
	public void onRegistrationState(String nickname, int sipCode, String reason, int expires) {
		Account account = getAccount(nickname);
		if (account == null)
			return;
		EAccountStatus status;
		// For example, 200 with an expiry of 3600 gives Registered; 200 with an expiry of 0 gives
		// Unregistered for an enabled account and Disabled otherwise; any other code, such as 403,
		// gives RegistrationFailed.
		if (sipCode == 200 && expires > 0) {
			status = EAccountStatus.Registered;
			account.setSeenRegistered(true);
		} else if (sipCode == 200) {
			status = account.isEnabled() ? EAccountStatus.Unregistered : EAccountStatus.Disabled;
		} else {
			status = EAccountStatus.RegistrationFailed;
		}
		account.setRegistrationErrorCode(sipCode);
		account.setRegistrationErrorMessage(reason);
		// A disabled account only takes the Disabled status, so a late failure reply after
		// disabling does not change its state; the error code and message are stored either way.
		if (account.isEnabled() || status == EAccountStatus.Disabled)
			account.setAccountStatus(status);
		// Observers receive the account's actual status, which can differ from the one computed
		// above.
		fireOnAccountStatusChanged(account, account.getAccountStatus(), sipCode, reason);
	}

	/**
	 * The data connection went away: the enabled accounts try to register again once it is back.
	 */
	public void onRegistrationsLost() {
		for (Account account : getEnabledAccounts()) {
			// Only enabled SIP accounts are affected, and accounts already trying to register are
			// skipped, so observers are not told the same state twice.
			if (account.getType() == EAccountType.Sip && account.getAccountStatus() != EAccountStatus.TryingToRegister) {
				account.setAccountStatus(EAccountStatus.TryingToRegister);
				fireOnAccountStatusChanged(account, EAccountStatus.TryingToRegister, 0, "");
			}
		}
	}

	// ---- voicemail ----

	@Override
	public void onMwiChange(VoiceMail voiceMail) {
		// The report is matched by nickname first and by account id second; a report matching no
		// account is dropped.
		Account account = getAccount(voiceMail.getAccountNickname());
		if (account == null)
			account = getAccount(voiceMail.getAccountID());
		if (account == null)
			return;
		// The report is stored under the account's current nickname, whichever field matched it.
		mVoiceMails.put(account.getNickname(), voiceMail);
		fireOnAccountVMNumberChanged(voiceMail);
	}

	@Override
	public int getVMCountForAllMwiSubscribedActiveAccounts() {
		int count = 0;
		// Only registered accounts count; voicemail held for an unregistered account is left out
		// of the sum.
		for (Account account : getActiveAccounts()) {
			VoiceMail voiceMail = mVoiceMails.get(account.getNickname());
			if (voiceMail != null)
				count += voiceMail.getNewMessageCount();
		}
		return count;
	}

	@Override
	public boolean isThereVMForActiveAccounts() {
		for (Account account : getActiveAccounts()) {
			VoiceMail voiceMail = mVoiceMails.get(account.getNickname());
			// A report without a numeric value counts as waiting voicemail even when its
			// new-message count is zero.
			if (voiceMail != null && (voiceMail.getNewMessageCount() > 0 || !voiceMail.isNumericValue()))
				return true;
		}
		return false;
	}

	// ---- events ----

	private void fireOnAccountStatusChanged(final Account account, final EAccountStatus status, final int code, final String message) {
		// Each fire helper wraps one observer callback in a notification action that
		// notifyObserver runs for every attached observer.
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver observer) {
				observer.onAccountStatusChanged(account, status, code, message);
			}
		});
	}

	private void fireOnPrimaryAccountChanged(final Account account) {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver observer) {
				observer.onPrimaryAccountChanged(account);
			}
		});
	}

	private void fireOnAccountChangedDeletedOrAdded(final Account account) {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver observer) {
				observer.onAccountChangedDeletedOrAdded(account);
			}
		});
	}

	private void fireOnAccountVMNumberChanged(final VoiceMail voiceMail) {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver observer) {
				observer.onAccountVMNumberChanged(voiceMail);
			}
		});
	}
}
