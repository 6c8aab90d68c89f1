package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.provider.ContactsContract;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.testsupport.AppState;
import com.lanvino.testsupport.Hub;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import contactsprovider.ContactsProvider;

/**
 * The account details screen, when the user leaves it, writes the account it was opened for, created from
 * the chosen template.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private BriaVoipService mService;

	/** The service up and bound as the screens bind it. */
	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppState.fresh(app);
		File lib = new File(app.getFilesDir().getParentFile(), "lib/libnativelib.so");
		lib.getParentFile().mkdirs();
		lib.createNewFile();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		mService = Robolectric.buildService(BriaVoipService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BriaVoipService.class), mService.onBind(null));
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
		ReflectionHelpers.setStaticField(BriaVoipService.class, "mbStartForeGround", false);
	}

	@Test
	public void leavingTheAccountDetailsScreenCreatesTheAccountFromTheTemplate() {
		IUIController ui = mService.GetUIController();
		EAccountAction.eCreateNew.setAccTemplate(ui.getSettingsUICBase().getUICtrlEvents().getGenericTemplate(EAccountType.Sip));
		ui.getAccountsUICBase().getUICtrlEvents().setAccountAction(EAccountAction.eCreateNew);

		ActivityController<AccountDetailsAct> screen = Robolectric.buildActivity(AccountDetailsAct.class, new Intent()).setup();
		Hub.idle();
		((EditTextPreference) screen.get().findPreference("AccountName")).setText("Home");
		((EditTextPreference) screen.get().findPreference("UserName")).setText("alice");
		((EditTextPreference) screen.get().findPreference("Password")).setText("secret");
		((EditTextPreference) screen.get().findPreference("Domain")).setText(Hub.DOMAIN);
		screen.get().finish();
		screen.pause().stop().destroy();
		Hub.idle();

		Account account = mService.GetController().getAccountsCtrl().getEvents().getAccount("Home");
		assertEquals("alice", account.getUserName());
		assertEquals(Hub.DOMAIN, account.getDomain());
	}
}
