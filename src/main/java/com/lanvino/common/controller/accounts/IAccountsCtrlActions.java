package com.lanvino.common.controller.accounts;

import java.util.ArrayList;

/**
 * Actions of the accounts controller.
 */
public interface IAccountsCtrlActions {
	void reInit();
	ArrayList<Account> getAccounts();
	int getAccountsSize();
	Account getAccount(String nickname);
	Account getPrimaryAccount();
	EAccountResult changeAccount(Account account, boolean save);
}
