package com.lanvino.voip.ui;

import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.Map;

/**
 * The details of one account, as the accounts UI controller's account action says: a new account
 * from the chosen template (eCreateNew) or an existing one (eEdit). Each preference stands for the
 * account setting of its GUI key; leaving the screen creates the new account or applies the
 * changes and registers it again; a refused account shows why.
 */
public class AccountDetailsAct extends SettingsActivityBase {

	private IAccountsUiCtrlActions mAccountsUiCtrl;
	private EAccountAction mAction;
	private Account mAccount;
	private boolean mWasEnabled;

	@Override
	protected void loadPreferencesFromResource() {
		addPreferencesFromResource(R.xml.account_details);
	}

	@Override
	protected void onConnected(IUIController ctrl) {
		mAccountsUiCtrl = ctrl.getAccountsUICBase().getUICtrlEvents();
		mAction = mAccountsUiCtrl.getAccountAction();
		mAccount = (mAction == EAccountAction.eCreateNew) ? new Account(mAction.getAccountTemplate()) : mAction.getAccount();
		mWasEnabled = mAccount.isEnabled();
		super.onConnected(ctrl);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!isFinishing() || mAccount == null)
			return;
		// An account the user turns on (one not enabled when the screen opened) or creates on is
		// stored off and then enabled, which the base licence must allow.
		boolean enable = mAccount.isEnabled() && (mAction == EAccountAction.eCreateNew || !mWasEnabled);
		if (enable)
			mAccount.set(EAccSetting.Enabled, false);
		EAccountResult result = (mAction == EAccountAction.eCreateNew) ? mAccountsUiCtrl.createAccount(mAccount) : mAccountsUiCtrl.changeAccount(mAccount, true);
		if (enable && result == EAccountResult.Success)
			result = mAccountsUiCtrl.enableAccount(mAccount);
		Log.i("AccountDetailsAct", mAction + " " + mAccount.getNickname() + ": " + result);
		// a refused account says why: the message AccountsUiCtrl wrote into the result
		if (!TextUtils.isEmpty(result.getErrorMessage()))
			CustomToast.makeCustText(this, result.getErrorMessage(), Toast.LENGTH_LONG).show();
	}

	@Override
	protected String getStringValue(Object setting, String prefKey) {
		return mAccount.getStr((EAccSetting) setting);
	}

	@Override
	protected boolean getBoolValue(Object setting, String prefKey) {
		return mAccount.getBool((EAccSetting) setting);
	}

	@Override
	protected void setStringValue(Object setting, String prefKey, String value) {
		mAccount.set((EAccSetting) setting, value);
	}

	@Override
	protected void setBoolValue(Object setting, String prefKey, boolean flag) {
		mAccount.set((EAccSetting) setting, flag);
	}

	@Override
	protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities() {
		return mAccountsUiCtrl.getAccGuiVisibilities2(mAccount);
	}
}
