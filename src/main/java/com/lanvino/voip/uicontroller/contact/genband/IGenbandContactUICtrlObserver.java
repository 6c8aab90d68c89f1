package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the Genband contact UI controller.
 */
public interface IGenbandContactUICtrlObserver extends IUICtrlObserver {
	/** How far the search of the community (directory) has got. */
	public enum ECommunityFindStatus {
		eNotStarted
	}

	void onFriendsContactListUpdated();
	void onDirectoryContactListUpdated();
}
