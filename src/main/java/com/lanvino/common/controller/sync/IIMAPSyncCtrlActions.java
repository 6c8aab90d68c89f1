package com.lanvino.common.controller.sync;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.sync.IMAPSyncController.EIMAPMessageType;

import java.io.IOException;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;

/**
 * Synchronization of the accounts' messages with an IMAP mailbox.
 */
public interface IIMAPSyncCtrlActions
{
	Session getIMAPSession();

	/** Queues the message to be stored in the account's folder for its type. */
	void appendToIMAP(Message message, Account account, EIMAPMessageType type) throws MessagingException;

	/** Queues the messages to be deleted from the mailbox. */
	void deleteMessages(Message[] messages, List<Account> accounts);

	boolean isSyncEnabledForAccount(Account account);

	/** Whether the mailbox, host and password are set. */
	boolean checkIMAPAccount();

	/** The text of a message part, the HTML one where there are both. */
	String getText(Part p) throws MessagingException, IOException;
}
