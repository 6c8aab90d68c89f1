package com.lanvino.common.suainterface;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.suainterface.jni.SipMain_swig;

/**
 * Owns the SIP stack's configuration and the accounts' registrations.
 */
public class RegistrationManager {
	private static RegistrationManager sInstance;

	private final IController mController;
	private final ISettingsCtrlActions mSettingsCtrl;
	private final IAccountsCtrlActions mAccountsCtrl;

	private RegistrationManager(IController controller, ISettingsCtrlActions settingsCtrl, IAccountsCtrlActions accountsCtrl) {
		mController = controller;
		mSettingsCtrl = settingsCtrl;
		mAccountsCtrl = accountsCtrl;
	}

	public static synchronized RegistrationManager getInstance(IController controller, ISettingsCtrlActions settingsCtrl, IAccountsCtrlActions accountsCtrl) {
		if (sInstance == null)
			sInstance = new RegistrationManager(controller, settingsCtrl, accountsCtrl);
		return sInstance;
	}

	/**
	 * Null until the stack was set up.
	 */
	public static synchronized RegistrationManager getInstance() {
		return sInstance;
	}

	public static synchronized boolean isInitialized() {
		return sInstance != null;
	}

	/**
	 * Hands the echo canceller mode and tail length to the stack.
	 */
	public void setECParameters() {
		SipMain_swig.SetECParams(mSettingsCtrl.getInt(ESetting.AECMode), mSettingsCtrl.getInt(ESetting.ECTailLen));
	}
}
