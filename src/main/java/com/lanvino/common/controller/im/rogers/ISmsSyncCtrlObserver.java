/*
 * Callbacks of SmsSyncController, run through notifyObserver: thread answers or a failure reason,
 * and reports of pause, resume and a finished merge.
 */
package com.lanvino.common.controller.im.rogers;

import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ISmsSyncCtrlObserver extends IRealCtrlObserver {
	void onSmsThreadsRetrieved(SmsThreadsParsedResult aResponse);

	/**
	 * Carries the thread id so that a per-thread page, or its failure below, can be matched back
	 * to its thread.
	 */
	void onSmsMessagesOlderOrEqualRetrieved(SmsMessagesParsedResult aResponse, String aThreadId);

	void onFailedToRetrieveSmsMessagesOlderOrEqual(String aThreadId);

	void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason reason);

	void onSmsSyncSucceeded();

	void onSmsSyncPaused();

	void onSmsSyncResumed();
}
