package com.lanvino.common.controller.sync;

import android.util.Log;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.sync.IMAPSyncController.EIMAPMessageType;
import com.lanvino.common.controller.sync.IMAPSyncController.QueueElement;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Runs the IMAP sync's tasks one after the other, in the order they were queued, and ends when the
 * queue is empty (the controller starts a new one for later tasks).
 */
public class IMAPThread extends Thread
{
	private final IMAPSyncController					mController;

	private final ConcurrentLinkedQueue<QueueElement>	mQueue	= new ConcurrentLinkedQueue<QueueElement>();

	public IMAPThread(IMAPSyncController controller)
	{
		super("IMAPThread");
		mController = controller;
	}

	public void addToQueue(QueueElement element)
	{
		mQueue.add(element);
	}

	@Override
	public void run()
	{
		QueueElement element;
		while ((element = mQueue.poll()) != null)
		{
			try
			{
				runTask(element);
			}
			catch (Exception ex)
			{
				Log.e("IMAPThread", "task " + element._task + " failed: " + ex.getMessage());
			}
		}
	}

	private void runTask(QueueElement element) throws MessagingException
	{
		switch (element._task)
		{
			case InitStore:
				mController.initStore();
				break;

			case CreateFolder:
				mController.createFolder(element._pattern);
				break;

			case AppendMessages:
				for (Account account : element._accounts)
				{
					Folder folder = mController.getFolderForMessage(account, EIMAPMessageType.IM);
					if (folder != null)
						folder.appendMessages(element._messages);
				}
				break;

			case FetchMessages:
				mController.fetchFromIMAP(element._accounts);
				break;

			case DeleteMessages:
				for (Message message : element._messages)
				{
					message.setFlag(Flags.Flag.DELETED, true);
					message.getFolder().expunge();
				}
				break;

			default:
				Log.w("IMAPThread", "no such task: " + element._task);
				break;
		}
	}
}
