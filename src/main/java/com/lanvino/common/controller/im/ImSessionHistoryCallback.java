package com.lanvino.common.controller.im;

/**
 * Told on the main thread how a load of the IM history file goes.
 */
public interface ImSessionHistoryCallback {
	/** A session was put into the map. */
	void loadedSomeSessionsFromFile();

	/** The load ended without counts (it was interrupted). */
	void finishedLoadSessionsFromFileTask();

	/** The load ended; the unread IM and SMS messages of all sessions in the map. */
	void finishedLoadSessionsFromFileTask(int numberOfImMsgUnread, int numberOfSmsMsgUnread);
}
