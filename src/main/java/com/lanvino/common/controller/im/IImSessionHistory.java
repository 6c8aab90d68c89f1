package com.lanvino.common.controller.im;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The IM history file of older versions: sessions with their messages, loaded into the
 * controller's session map and saved from it.
 */
public interface IImSessionHistory {
	enum EFileAction {
		Load,
		Save
	}

	void loadImSessionList(ConcurrentHashMap<String, ImSession> sessionList, ImSessionHistoryCallback callback);

	void cancelLoadTask();

	void saveImSessionList();
}
