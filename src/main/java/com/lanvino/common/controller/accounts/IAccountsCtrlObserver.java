/*
 * Callbacks the accounts controller sends to attached observers. GenericAnalyticsController
 * implements them but acts only on onAccountStatusChanged with RegistrationFailed.
 */
package com.lanvino.common.controller.accounts;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IAccountsCtrlObserver extends IRealCtrlObserver {
	void onAccountStatusChanged(Account account, EAccountStatus newAccountStatus, int errorCode, String errorMessage);
	void onPrimaryAccountChanged(Account account);
	void onAccountChangedDeletedOrAdded(Account account);
	void onAccountVMNumberChanged(VoiceMail voiceMail);
	void onVpnConnectionFailed(int errorCode, String errorMessage);
}
