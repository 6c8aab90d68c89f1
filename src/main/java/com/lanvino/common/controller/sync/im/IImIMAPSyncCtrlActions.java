package com.lanvino.common.controller.sync.im;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.InstantMessage;

import javax.mail.Message;
import javax.mail.UIDFolder;

/**
 * The IM side of the IMAP sync.
 */
public interface IImIMAPSyncCtrlActions
{
	/**
	 * The instant message that a message of the account's IM folder holds, in its stored session.
	 */
	InstantMessage convertIMAPToIMMessage(UIDFolder folder, Message message, Account account);
}
