package com.lanvino.voip.ui.im;

import android.app.Dialog;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

/** Base of the IM screens: the UI controllers they work through. */
public abstract class IMBaseScreen extends BaseScreen {

	protected IImUICtrlEvents				mImUICtrl;
	protected ISettingsUiCtrlActions		mSettingsUICtrl;
	protected IAccountsUiCtrlActions		mAccountsUICtrl;
	protected IBuddyUICtrlEvents			mBuddyUICtrl;
	protected IGenbandContactUICtrlEvents	mGenbandContactUICtrl;

	public IMBaseScreen(MainActivity mainActivity) {
		super(mainActivity);
		mImUICtrl = mainActivity.getUIController().getImUICBase().getUICtrlEvents();
		mSettingsUICtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsUICtrl = mainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
		mBuddyUICtrl = mainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
		// There is no Genband contact UI controller unless Genband is on; the field then stays null.
		if (mainActivity.getUIController().getGenbandContactUICBase() != null)
			mGenbandContactUICtrl = mainActivity.getUIController().getGenbandContactUICBase().getUICtrlEvents();
	}

	/** Dismisses dialog, when shown, through the dialog UI controller that showed it. */
	protected void dismissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing())
			getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(dialog);
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}
}
