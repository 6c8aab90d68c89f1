package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserverCallMgmt;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

/**
 * The main activity's provisioning dialogs: the sign-in dialog (username and password for the
 * provisioning server), the choice between signing in and setting accounts up by hand, the
 * progress shown while onboarding waits, and the notice shown once signed in. It follows the
 * provisioning log in: a refused one brings the sign-in dialog back with the reason, and a
 * successful one closes it.
 */
public class ProvisioningDialogMgr implements IProvisioningUiCtrlObserverCallMgmt {

	private MainActivity	mMainActivity;
	private boolean			mIsShowEmergencyPopUp	= true;
	private Dialog			mLoginDialog;
	private Dialog			mLoginOptionsDialog;
	private ProgressDialog	mOnboardingProgressDialog;

	public ProvisioningDialogMgr(MainActivity mainActivity) {
		mMainActivity = mainActivity;
		mMainActivity.getUIController().getProvisioningUICBase().getObservable().attachObserver(this);
	}

	private ISettingsUiCtrlActions getSettings() {
		return mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
	}

	private IProvisioningUiCtrlActions getProvisioning() {
		return mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();
	}

	public void onMainActStart() {
		if (getSettings().getBool(ESetting.FeatureProvisioning))
			showEmergencyPopUpIfLoggedIn();
	}

	/**
	 * Signed in: the notice; signed out: the sign-in dialog. Nothing while provisioning is off, as
	 * before the first start's choice between signing in and setting up by hand.
	 */
	public void doProvisioningLogin() {
		if (!getSettings().getBool(ESetting.FeatureProvisioning))
			return;
		if (getProvisioning().getLoginState() == EProvisioningLoginState.LoggedIn) {
			showEmergencyPopUpIfLoggedIn();
			return;
		}
		if (mLoginDialog != null && mLoginDialog.isShowing())
			return;
		showLoginDialog(null);
	}

	/** The sign-in dialog, with the reason the last sign-in was refused, if any. */
	private void showLoginDialog(String reason) {
		View view = View.inflate(mMainActivity, R.layout.provisioning_login, null);
		final EditText username = (EditText) view.findViewById(R.id.etProvisioningUsername);
		final EditText password = (EditText) view.findViewById(R.id.etProvisioningPassword);
		username.setText(getSettings().getStr(ESetting.ProvisioningUsername));

		mLoginDialog = new AlertDialog.Builder(mMainActivity)
			.setTitle(LocalString.getStr(R.string.tProvisioningLoginTitle))
			.setMessage(reason)
			.setView(view)
			.setCancelable(false)
			.setPositiveButton(LocalString.getStr(R.string.tProvisioningLoginButton), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getProvisioning().logIn(username.getText().toString().trim(), password.getText().toString(),
							getSettings().getStr(ESetting.ProvisioningServerUrl), true);
				}
			})
			.create();
		mLoginDialog.show();
	}

	public Dialog getProvisioningLoginOptionsDialog() {
		return mLoginOptionsDialog;
	}

	/** Asks once whether to sign in to the provisioning server or to set accounts up by hand. */
	public void showProvisioningLoginOptionsDialog() {
		String[] options = new String[] { LocalString.getStr(R.string.tProvisioningLoginOptionSignIn),
				LocalString.getStr(R.string.tProvisioningLoginOptionManual) };
		mLoginOptionsDialog = new AlertDialog.Builder(mMainActivity)
			.setTitle(LocalString.getStr(R.string.tProvisioningLoginOptionsTitle))
			.setCancelable(false)
			.setItems(options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getSettings().set(ESetting.ShowProvisioningLoginOptionsDialog, false);
					getSettings().set(ESetting.FeatureProvisioning, which == 0);
					mLoginOptionsDialog = null;
					if (which == 0)
						doProvisioningLogin();
				}
			})
			.create();
		mLoginOptionsDialog.show();
	}

	public void setIsShowEmergencyPopUp(boolean show) {
		mIsShowEmergencyPopUp = show;
	}

	public void showProgressDialogForOnboarding() {
		mOnboardingProgressDialog = ProgressDialog.show(mMainActivity, null,
				LocalString.getStr(R.string.tProvisioningOnboarding), true, false);
	}

	public void dismissProgressDialogForOnboarding() {
		if (mOnboardingProgressDialog != null && mOnboardingProgressDialog.isShowing())
			mOnboardingProgressDialog.dismiss();
		mOnboardingProgressDialog = null;
	}

	public void destroy() {
		dismissProgressDialogForOnboarding();
		for (Dialog dialog : new Dialog[] { mLoginDialog, mLoginOptionsDialog })
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		mLoginDialog = null;
		mLoginOptionsDialog = null;
		mMainActivity.getUIController().getProvisioningUICBase().getObservable().detachObserver(this);
		mMainActivity = null;
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
		if (mLoginDialog != null && mLoginDialog.isShowing())
			mLoginDialog.dismiss();
		showLoginDialog(error.getType() == ProvisioningError.EErrorType.eWrongCredentials
				? LocalString.getStr(R.string.tProvisioningLoginRefused) : error.getMessage());
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
		if (state == EProvisioningLoginState.LoggedIn && mLoginDialog != null && mLoginDialog.isShowing())
			mLoginDialog.dismiss();
	}

	@Override
	public void showRegeventDialog() {
	}

	private void showEmergencyPopUpIfLoggedIn() {
		if (mIsShowEmergencyPopUp && getProvisioning().getLoginState() == EProvisioningLoginState.LoggedIn)
			mMainActivity.showEmergencyPopUp();
	}
}
