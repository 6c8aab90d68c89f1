package com.lanvino.common.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import xmpp.XmppServer;

@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {
	private static final String ALICE = "alice@" + Hub.DOMAIN;

	private Hub mHub;
	/**
	 * Filled by the observer, e.g. "Chat Registered 200" or "Chat RegistrationFailed 401".
	 */
	private final List<String> mStatuses = new ArrayList<String>();

	@Before
	public void setUp() {
		mHub = new Hub(RuntimeEnvironment.getApplication());
		// The server knows only "secret", so any other password fails to log in.
		XmppServer.addUser(ALICE, "secret");
		// Attached before any account is created, so the statuses from creation and connecting are
		// caught. The other observer callbacks are left empty.
		mHub.controller.getAccountsCtrl().getObservable().attachObserver(new IAccountsCtrlObserver() {
			@Override
			public void onAccountStatusChanged(Account account, EAccountStatus status, int errorCode, String errorMessage) {
				mStatuses.add(account.getNickname() + " " + status + " " + errorCode);
			}

			@Override
			public void onPrimaryAccountChanged(Account account) {
			}

			@Override
			public void onAccountChangedDeletedOrAdded(Account account) {
			}

			@Override
			public void onAccountVMNumberChanged(VoiceMail voiceMail) {
			}

			@Override
			public void onVpnConnectionFailed(int errorCode, String errorMessage) {
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
			}
		});
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
	}

	@Test
	public void xmppAccountConnectsAndDisconnectsWhenDisabled() {
		// xmppAccount idles the main looper once, so the connection result is expected to be in
		// place on return.
		Account chat = mHub.xmppAccount("Chat", "alice", "secret");

		assertEquals(EAccountStatus.Registered, chat.getAccountStatus());
		assertTrue(mStatuses.contains("Chat Registered 200"));
		assertTrue(XmppServer.isConnected(ALICE));

		mHub.accounts.disableAccount(chat);
		// Idles so that the disable and the disconnect are handled before the checks.
		Hub.idle();

		assertEquals(EAccountStatus.Disabled, chat.getAccountStatus());
		assertFalse(XmppServer.isConnected(ALICE));
	}

	@Test
	public void wrongPasswordReportsTheFailure() {
		Account chat = mHub.xmppAccount("Chat", "alice", "wrong");

		assertEquals(EAccountStatus.RegistrationFailed, chat.getAccountStatus());
		assertTrue(mStatuses.contains("Chat RegistrationFailed 401"));
		assertFalse(XmppServer.isConnected(ALICE));
	}
}
