package com.lanvino.common.controller.contact.genband;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told when the Genband friends (personal address book) or the directory search results changed,
 * and of a message to show.
 */
public interface IGenbandContactCtrlObserver extends IRealCtrlObserver {
	void onFriendsContactListUpdated();

	void onDirectoryContactListUpdated();

	void onDisplayMessage(String title, String message);
}
