package com.lanvino.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.Licences;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import java.util.function.BooleanSupplier;

import sipstack.SipServer;

/**
 * The program started as Android starts it, and its controller hub, with a SIP account registered
 * at the stand-in server. The hub's jobs are tried behind the licence gate: the test-only base
 * licence is held once the process state is fresh.
 */
public final class Hub {
	public static final String DOMAIN = "127.0.0.1";

	public final Controller controller;
	public final ISettingsCtrlActions settings;
	public final IAccountsCtrlActions accounts;

	public Hub(Context context) {
		AppState.fresh(context);
		Licences.hold(ELicenseType.eBaseLicense);
		controller = start(context);
		settings = controller.getSettingsCtrl().getEvents();
		accounts = controller.getAccountsCtrl().getEvents();
		idle();
	}

	/**
	 * The program's start as Android makes it: the installer's native library file in place, the
	 * service created, which builds the hub and the UI controller over it. Called again, it is a
	 * new start of the program over the data the last one left.
	 */
	public static Controller start(Context context) {
		File lib = new File(context.getFilesDir().getParentFile(), "lib/libnativelib.so");
		lib.getParentFile().mkdirs();
		try {
			lib.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
		BriaVoipService service = Robolectric.buildService(BriaVoipService.class).create().get();
		return (Controller) service.GetController();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until done holds, while work on other threads posts to it; fails with
	 * what after 5 seconds.
	 */
	public static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() >= deadline)
				throw new AssertionError(what);
			Thread.sleep(10);
			idle();
		}
	}

	/**
	 * A SIP account named nickname for user, known to the stand-in registrar, registered.
	 */
	public Account registeredAccount(String nickname, String user) {
		return registeredAccount(controller, nickname, user);
	}

	/**
	 * A SIP account named nickname for user, known to the stand-in registrar, created at the hub
	 * controller; registered while the base licence is held.
	 */
	public static Account registeredAccount(Controller controller, String nickname, String user) {
		SipServer.addUser(user, DOMAIN, "secret");
		Account account = new Account(controller.getSettingsCtrl().getEvents().getGenericTemplate(EAccountType.Sip));
		account.setAccountName(nickname);
		account.setUserName(user);
		account.setPassword("secret");
		account.setDomain(DOMAIN);
		IAccountsCtrlActions accounts = controller.getAccountsCtrl().getEvents();
		accounts.createAccount(account);
		idle();
		return accounts.getAccount(nickname);
	}

	/**
	 * An XMPP account named nickname for user@DOMAIN with password, created and so connecting at
	 * the stand-in XMPP server (which the test seeds).
	 */
	public Account xmppAccount(String nickname, String user, String password) {
		Account account = new Account(settings.getGenericTemplate(EAccountType.Xmpp));
		account.setAccountName(nickname);
		account.setUserName(user);
		account.setPassword(password);
		account.setDomain(DOMAIN);
		accounts.createAccount(account);
		idle();
		return accounts.getAccount(nickname);
	}
}
