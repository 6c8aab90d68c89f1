package com.lanvino.common.controller.sync.im;

import android.text.TextUtils;
import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.sync.IIMAPSyncCtrlActions;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;

import java.io.IOException;
import java.util.Date;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Turns the mails of an account's IMAP IM folder into instant messages of the account's IM
 * sessions: a mail from the account's own address (user@domain) was sent to the address in To,
 * any other was received from the address in From. The text is the mail's, its Message-ID the
 * external id, its UID the sync uid; a received mail is unread until it is seen.
 */
public class ImIMAPSyncController extends RCtrlBase<IRealCtrlObserver, IImIMAPSyncCtrlActions> implements IImIMAPSyncCtrlActions
{
	private final IController	mController;

	public ImIMAPSyncController(IController controller)
	{
		mController = controller;
	}

	@Override
	public IImIMAPSyncCtrlActions getEvents()
	{
		return this;
	}

	@Override
	public void shutDown()
	{
	}

	@Override
	public InstantMessage convertIMAPToIMMessage(UIDFolder folder, Message message, Account account)
	{
		try
		{
			String ownAddress = account.getUserName() + "@" + account.getDomain();
			if (message.getFrom() == null)
				return null;
			InternetAddress from = (InternetAddress) message.getFrom()[0];
			boolean outgoing = ownAddress.equalsIgnoreCase(from.getAddress());
			if (outgoing && message.getRecipients(Message.RecipientType.TO) == null)
				return null;
			InternetAddress party = outgoing ? (InternetAddress) message.getRecipients(Message.RecipientType.TO)[0] : from;
			String remoteAddress = party.getAddress();
			ImSession session = ((IImCtrlEvents) mController.getImCtrl().getEvents()).getImSessionOrCreateNew(account.getNickname(),
					remoteAddress, ImSession.ESessionType.eIM, 0, null);
			// a session the sync makes is named as the mail names the other party
			if (TextUtils.isEmpty(session.getNickname()))
				session.setNickname(TextUtils.isEmpty(party.getPersonal()) ? remoteAddress : party.getPersonal());
			String text = ((IIMAPSyncCtrlActions) mController.getIMAPSyncCtrl().getEvents()).getText(message);
			Date date = message.getSentDate();
			InstantMessage imMessage = new InstantMessage(session, outgoing ? EInstantMessageType.Outgoing : EInstantMessageType.Incoming,
					text, date, date);
			imMessage.setExternalId(((MimeMessage) message).getMessageID());
			imMessage.setSyncUid(folder.getUID(message));
			imMessage.setRead(outgoing || message.isSet(Flags.Flag.SEEN));
			return imMessage;
		}
		catch (MessagingException ex)
		{
			Log.e("ImIMAPSyncController", "unreadable IMAP message: " + ex.getMessage());
		}
		catch (IOException ex)
		{
			Log.e("ImIMAPSyncController", "unreadable IMAP message: " + ex.getMessage());
		}
		return null;
	}
}
