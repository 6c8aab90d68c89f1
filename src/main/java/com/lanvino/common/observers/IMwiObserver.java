package com.lanvino.common.observers;

import com.lanvino.common.controller.accounts.VoiceMail;

/**
 * Observer of message waiting indications.
 */
public interface IMwiObserver {
	void onMwiChange(VoiceMail voiceMail);
}
