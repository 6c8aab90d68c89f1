/*
 * Robolectric tests that drive the accounts controller through its action interface against the
 * in-process SipServer and check the observer callbacks, which a recorder stores as strings.
 * Before each test, setUp calls AppState.fresh, holds the base license, adds the users
 * alice/secret and bob/pass, then starts the controller with the recorder attached. Controller
 * work runs on the main looper only when idle() drains it, so the tests call idle() after actions
 * before asserting. The restart test shuts down and repeats the setUp sequence to check that
 * accounts and the primary choice come back.
 */
package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.Licences;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.testsupport.AppState;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import sipstack.SipServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsCtrlTest {
	/**
	 * Passed both to SipServer.addUser and to every account built by newAccount, so user and
	 * domain match on both sides.
	 */
	private static final String DOMAIN = "127.0.0.1";

	private Context mContext;
	private Controller mController;
	private IAccountsCtrlActions mAccounts;
	/**
	 * JUnit builds a new test instance for each test, so the event list starts empty each time; in
	 * the restart test the same recorder is attached again to the second controller.
	 */
	private final Recorder mRecorder = new Recorder();

	private static class Recorder implements IAccountsCtrlObserver {
		final List<String> events = new ArrayList<String>();

		@Override
		public void onAccountStatusChanged(Account account, EAccountStatus status, int errorCode, String errorMessage) {
			// Produces strings such as "Work RegistrationFailed 403", which the tests then look up
			// with contains.
			events.add(account.getNickname() + " " + status + " " + errorCode);
		}

		@Override
		public void onPrimaryAccountChanged(Account account) {
			// A null primary account is recorded as "primary null".
			events.add("primary " + (account == null ? null : account.getNickname()));
		}

		@Override
		public void onAccountChangedDeletedOrAdded(Account account) {
			events.add("changed " + account.getNickname());
		}

		@Override
		public void onAccountVMNumberChanged(VoiceMail voiceMail) {
			events.add("vm " + voiceMail.getNewMessageCount());
		}

		@Override
		public void onVpnConnectionFailed(int errorCode, String errorMessage) {
		}

		@Override
		public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
		}
	}

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		AppState.fresh(mContext);
		Licences.hold(ELicenseType.eBaseLicense);
		// The users are added before start(), because the restart test expects restored accounts
		// to be registered right after start().
		SipServer.addUser("alice", DOMAIN, "secret");
		SipServer.addUser("bob", DOMAIN, "pass");
		start();
	}

	private void start() {
		mController = Hub.start(mContext);
		ISettingsCtrlActions settings = mController.getSettingsCtrl().getEvents();
		mAccounts = mController.getAccountsCtrl().getEvents();
		// Attached before idle(), so callbacks produced by startup work are also recorded.
		mController.getAccountsCtrl().getObservable().attachObserver(mRecorder);
		idle();
	}

	@After
	public void tearDown() throws Throwable {
		// In the restart test this shuts down the second controller, the one created by the later
		// start().
		mController.shutDown();
	}

	private static void idle() {
		// Runs the tasks queued on Robolectric's main looper, so asynchronous controller work has
		// finished before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lookups in the tests use the name given here, for example getAccount("Work").
	 */
	private Account newAccount(EAccountType type, String name, String user, String password) {
		Account account = new Account(mController.getSettingsCtrl().getEvents().getGenericTemplate(type));
		account.setAccountName(name);
		account.setUserName(user);
		account.setPassword(password);
		account.setDomain(DOMAIN);
		return account;
	}

	@Test
	public void registrationFailureReachesTheObserverWithItsCode() {
		// alice is known to the server but gets the wrong password, and carol was never added, so
		// the tests expect 403 and 404 respectively.
		mAccounts.createAccount(newAccount(EAccountType.Sip, "Work", "alice", "wrong"));
		mAccounts.createAccount(newAccount(EAccountType.Sip, "Nobody", "carol", "x"));
		idle();

		assertTrue(mRecorder.events.contains("Work RegistrationFailed 403"));
		assertTrue(mRecorder.events.contains("Nobody RegistrationFailed 404"));
		assertEquals(403, mAccounts.getAccount("Work").getRegistrationErrorCode());
		// Neither registration succeeded, so no Sip account counts as active.
		assertEquals(0, mAccounts.getNumberActiveAccounts(EAccountType.Sip));
	}

	@Test
	public void accountIsEditedDisabledEnabledAndDeleted() {
		mAccounts.createAccount(newAccount(EAccountType.Sip, "Work", "alice", "wrong"));
		idle();

		// The edit is made on a clone and submitted through changeAccount, rather than by changing
		// the stored account in place.
		Account edited = mAccounts.getAccount("Work").clone();
		edited.setPassword("secret");
		assertEquals(EAccountResult.Success, mAccounts.changeAccount(edited, true));
		idle();
		assertEquals(EAccountStatus.Registered, mAccounts.getAccount("Work").getAccountStatus());

		mAccounts.disableAccount(mAccounts.getAccount("Work"));
		idle();
		assertEquals(EAccountStatus.Disabled, mAccounts.getAccount("Work").getAccountStatus());
		// Disabling must also remove the registration on the server side, not just change the
		// local status.
		assertFalse(SipServer.isRegistered("Work"));

		assertEquals(EAccountResult.Success, mAccounts.enableAccount(mAccounts.getAccount("Work")));
		idle();
		assertEquals(EAccountStatus.Registered, mAccounts.getAccount("Work").getAccountStatus());

		assertEquals(EAccountResult.Success, mAccounts.removeAccount(mAccounts.getAccount("Work")));
		idle();
		assertNull(mAccounts.getAccount("Work"));
		assertFalse(SipServer.isRegistered("Work"));
		// Removal must also drop the account from the settings list stored under
		// ESetting.Accounts.
		assertEquals(0, mController.getSettingsCtrl().getEvents().getList(ESetting.Accounts, Account.class).size());
	}

	@Test
	public void invalidAccountsAreRefused() {
		Account noPassword = newAccount(EAccountType.Sip, "Work", "alice", "");
		// An empty password is refused, and the result's details name the Password setting as the
		// empty field.
		assertEquals(EAccountResult.EmptyMandatoryField, mAccounts.createAccount(noPassword));
		assertEquals(EAccSetting.Password, EAccountResult.EmptyMandatoryField.getResultDetails());

		mAccounts.createAccount(newAccount(EAccountType.Sip, "Work", "alice", "secret"));
		// Same user "alice" on the same domain under a different name gives NotUniqueUserDomain.
		assertEquals(EAccountResult.NotUniqueUserDomain, mAccounts.createAccount(newAccount(EAccountType.Sip, "Home", "alice", "secret")));
		Account sameNickname = newAccount(EAccountType.Sip, "Other", "bob", "pass");
		sameNickname.setNickname("Work");
		// A different user with nickname "Work" clashes with the first account's nickname.
		assertEquals(EAccountResult.DuplicateNickname, mAccounts.createAccount(sameNickname));
		// Only the one valid account from this test was stored.
		assertEquals(1, mAccounts.getAccountsSize());
	}

	@Test
	public void primaryAccountAndAccountsSurviveARestart() throws Throwable {
		mAccounts.createAccount(newAccount(EAccountType.Sip, "Work", "alice", "secret"));
		mAccounts.createAccount(newAccount(EAccountType.Sip, "Home", "bob", "pass"));
		mAccounts.setPrimaryAccount(mAccounts.getAccount("Home"));
		// Checked without idle(), so the primary-account callback is expected to fire
		// synchronously.
		assertTrue(mRecorder.events.contains("primary Home"));

		mController.shutDown();
		AppState.fresh(mContext);
		Licences.hold(ELicenseType.eBaseLicense);
		SipServer.addUser("alice", DOMAIN, "secret");
		SipServer.addUser("bob", DOMAIN, "pass");
		start();

		assertEquals("Home", mAccounts.getPrimaryAccount().getNickname());
		assertEquals(2, mAccounts.getAccountsSize());
		// Apart from the idle() inside start(), nothing else runs before this check, so
		// re-registration must happen during startup.
		assertEquals(EAccountStatus.Registered, mAccounts.getAccount("Work").getAccountStatus());
		assertTrue(SipServer.isRegistered("Home"));
	}

	/**
	 * Sets the active network on the shadow ConnectivityManager, then broadcasts
	 * CONNECTIVITY_ACTION (flagged EXTRA_NO_CONNECTIVITY when info is null) and drains the looper
	 * so the receivers react.
	 */
	private void setNetwork(NetworkInfo info) {
		ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(info);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (info == null)
			intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		mContext.sendBroadcast(intent);
		idle();
	}

	@Test
	public void accountsRegisterAgainWhenTheConnectionComesBack() {
		// A connected, available Wi-Fi network with subtype 0.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		setNetwork(wifi);
		mAccounts.createAccount(newAccount(EAccountType.Sip, "Work", "alice", "secret"));
		idle();
		assertTrue(SipServer.isRegistered("Work"));

		setNetwork(null);
		// Losing the network leaves the account trying to register while the server no longer
		// holds its registration.
		assertEquals(EAccountStatus.TryingToRegister, mAccounts.getAccount("Work").getAccountStatus());
		assertFalse(SipServer.isRegistered("Work"));

		setNetwork(wifi);
		assertEquals(EAccountStatus.Registered, mAccounts.getAccount("Work").getAccountStatus());
		assertTrue(SipServer.isRegistered("Work"));
	}

	@Test
	public void unregisterAllLeavesTheAccountsEnabled() {
		mAccounts.createAccount(newAccount(EAccountType.Sip, "Work", "alice", "secret"));
		idle();

		mAccounts.unregisterAllAccounts();
		idle();

		Account work = mAccounts.getAccount("Work");
		// assertSame works here because enum constants are singletons; the account stays enabled
		// even though it is unregistered.
		assertSame(EAccountStatus.Unregistered, work.getAccountStatus());
		assertTrue(work.isEnabled());
		assertFalse(SipServer.isRegistered("Work"));
	}
}
