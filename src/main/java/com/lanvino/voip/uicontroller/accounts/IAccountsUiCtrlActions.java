package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.List;
import java.util.Map;

/**
 * Actions the accounts UI controller offers to screens. AccountsUiCtrl implements it and returns
 * itself as its UI controller events.
 */
public interface IAccountsUiCtrlActions extends IUICtrlEvents {
	public enum EAccountsUiCtrlState implements IUIStateEnum {
	}

    
    /** Reinit SIP AND IM accounts.*/
    void reInit();
    
    /** Unregisters all accounts (except IM accounts)*/
    void unregisterAllAccounts();
    
    /** Number of SIP and IM accounts stored. */
    int getAccountsSize();

    /** Returns all SIP and IM accounts. */
    List<Account> getAccounts();

    /** Returns all accounts of specified type. */
    List<Account> getAccounts(EAccountType type);

    /** Returns all active accounts of specified types. */
    List<Account> getActiveAccounts(EAccountType... types);

    /** Returns all active IM accounts under given domain. */
    List<Account> getActiveImAccountsForDomain(String domain);

    /** Returns all active IM accounts. */
    List<Account> getActiveImAccounts();

    /** Returns all active SIP accounts with enable SMS of specified types. */
    List<Account> getActiveAccountsWithEnabledSMS(EAccountType... types);

    /** Returns all enabled accounts of specified types. */
    List<Account> getEnabledAccounts(EAccountType... types);

    /** Returns all enabled accounts with push enabled and provisionedId not 0 of specified types. */
    List<Account> getEnabledPushAccounts(EAccountType... types);

    /**
     * Accounts of the given types whose push is currently active.
     */
    List<Account> getAccountsWithActivePush(EAccountType... types);

    /** Number of registered accounts of specified types. */
    int getNumberActiveAccounts(EAccountType... types);

    /** Return an Account by nickname.*/
    Account getAccount(String nickname);

    /** Return total count of all voice mails of all active accounts with MWI subscription*/
    int getVMCountForAllMwiSubscribedActiveAccounts();

    /** Return true if any of registered accounts with MWI subscription has VM entries*/
    boolean isThereVMForActiveAccounts();

    /** Create new SIP or IM account. */
    EAccountResult createAccount(Account account);

    /** Create new SIP or IM account from template */
    EAccountResult createAccount(AccTemplate template);

    /** Change existing account data.*/
    EAccountResult changeAccount(Account account, boolean reRegister);

    /** Remove existing account.*/
    EAccountResult removeAccount(Account account);

    /** Enable account.*/
    EAccountResult enableAccount(Account account);

    /**
     * In AccountsUiCtrl this is true only for an enabled, registered account. On cellular it also
     * needs the 3G and VoIP call permissions at both app and account level.
     */
    boolean accountCanMakeCall(Account account);
    
    /** Disable account.*/
    void disableAccount(Account account);

    /**
     * Returns the user designated as primary account
     * @return Account or NULL if none
     */
    Account getPrimaryAccount();
    
    /**
     * Checks if specified account is primary
     */
    boolean isPrimaryAccount(Account account);

    /**
     * Specified account will become primary account
     */
    void setPrimaryAccount(Account account);
    
    /**
     * Returns the visibilities for a given account.
     */
    Map<IGuiKey, EGuiVisibility> getAccGuiVisibilities2(Account paccount);

    /** Update account fields if company points enabled*/
    void updateAccountPoints(final Account account);

    /**
     * Whether video is enabled for the given account, as reported by the accounts controller.
     */
    boolean isVideoEnabled(Account account);

	/**
	 * Stores the create or edit intent for the account screens. getAccountAction returns the last
	 * value set, or null if none was ever set.
	 */
	void setAccountAction(EAccountAction aAction);
	EAccountAction getAccountAction();
}
