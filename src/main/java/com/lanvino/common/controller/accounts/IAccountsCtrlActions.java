/*
 * Declares what the rest of the program asks of the accounts controller: listing and counting
 * accounts, filtered by type, registration or feature state, looking one up by nickname or id,
 * creating, changing, removing, enabling and disabling accounts, choosing the primary account, and
 * switching push, buddy subscription and battery-saver states. Operations that can be refused
 * return an EAccountResult rather than throwing.
 */
package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;

import java.util.ArrayList;
import java.util.Map;

/**
 * Actions of the accounts controller. Accounts are "enabled" when the user wants them registered
 * and "active" while they are registered.
 */
public interface IAccountsCtrlActions {
	void reInit();
	void unregisterAllAccounts();
	int getAccountsSize();
	ArrayList<Account> getAccounts();
	ArrayList<Account> getAccounts(EAccountType type);
	ArrayList<Account> getActiveAccounts(EAccountType... types);
	ArrayList<Account> getActiveImAccountsForDomain(String domain);
	ArrayList<Account> getActiveImAccounts();
	ArrayList<Account> getActiveAccountsWithEnabledSMS(EAccountType... types);
	ArrayList<Account> getEnabledAccounts(EAccountType... types);
	ArrayList<Account> getEnabledPushAccounts(EAccountType... types);
	ArrayList<Account> getAccountsWithActivePush(EAccountType... types);
	ArrayList<Account> getAccountsWithEnabledPWA();
	ArrayList<Account> getAccountsWithIMAPEnabled(EAccountType... types);
	int getNumberActiveAccounts(EAccountType... types);
	/**
	 * GenericAnalyticsController calls this with a comm log's nickname and records nothing for
	 * that call when it gets null.
	 */
	Account getAccount(String nickname);
	Account getAccount(int id);
	int getVMCountForAllMwiSubscribedActiveAccounts();
	boolean isThereVMForActiveAccounts();
	/**
	 * EAccountResult constants are single shared enum instances, so the details and error message
	 * on a returned result are whatever the last setter wrote to that constant, for any account.
	 */
	EAccountResult createAccount(Account account);
	EAccountResult createAccount(AccTemplate template);
	EAccountResult changeAccount(Account account, boolean reRegister);
	EAccountResult removeAccount(Account account);
	EAccountResult enableAccount(Account account);
	void disableAccount(Account account);
	Account getPrimaryAccount();
	boolean isPrimaryAccount(Account account);
	void setPrimaryAccount(Account account);
	Map<String, EGuiVisibility> getAccGuiVisibilities(Account account);
	void updateAccountPoints(Account account);
	boolean isVideoEnabled(Account account);
	boolean getAccountBuddySubscribed(String nickname);
	void setAccountBuddySubscribed(String nickname, boolean subscribed);
	void unsubscribeAllGenbandFriends(boolean force);
	void updateAccountPushState(Account account, boolean pushActive);
	void enterBatterySaver(boolean force);
	void exitBatterySaver();
	boolean getInBatterySaver();
}
