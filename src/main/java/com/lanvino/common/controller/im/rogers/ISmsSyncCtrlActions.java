package com.lanvino.common.controller.im.rogers;

import java.util.Date;

/**
 * Synchronization of the SMS conversations with the carrier's message store.
 */
public interface ISmsSyncCtrlActions {
	/** Asks the store for the threads with their newest messages; resumes a paused sync. */
	void startSmsSync();

	/** Stops reporting answers until the next startSmsSync. */
	void pauseSmsSync();

	/** When the sync whose answer is being merged was asked for. */
	Date getSmsSyncRequestDate();

	/** The answer of the sync has been merged. */
	void smsSyncSucceeded(Date aDate);

	/** Asks the store for the messages of a thread older than or equal to one of them. */
	void getSmsMessagesOlderOrEqual(String aThreadId, String aMessageId);
}
