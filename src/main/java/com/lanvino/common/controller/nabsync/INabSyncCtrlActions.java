package com.lanvino.common.controller.nabsync;

/**
 * Actions of the address book sync.
 */
public interface INabSyncCtrlActions {
	void syncContacts(NabSyncController.NabSyncTrigger trigger);
	boolean isSyncInProgress();
	/** When the last successful sync ended (ms since the epoch), 0 when there was none. */
	long getLastSyncTime();
}
