/*
 * Declares starting a contacts sync with the source that triggered it, and querying whether a sync
 * is running and when the last one ran.
 */
package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Actions of the network address book sync UI controller.
 */
public interface INabSyncUICtrlActions extends IUICtrlEvents {
	public enum ENabSyncUIState implements IUIStateEnum {
	}

	void syncContacts(NabSyncController.NabSyncTrigger sourceOfSyncTrigger);

	boolean isSyncInProgress();

	long getLastSyncTime();
}
