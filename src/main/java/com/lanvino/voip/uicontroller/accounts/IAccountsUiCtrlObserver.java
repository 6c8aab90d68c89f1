package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the accounts UI controller: registration state, primary account, account list and voice mail number changes.
 */
public interface IAccountsUiCtrlObserver extends IUICtrlObserver {
	void onAccountStatusChanged(Account account, EAccountStatus status, int code, String message);
	void onPrimaryAccountChanged(Account account);
	void onAccountChangedDeletedOrAdded(Account account);
	void onAccountVMNumberChanged(VoiceMail voiceMail);
}
