package com.lanvino.common.util;

/**
 * Progress and result of sending the logs (SendLog).
 */
public interface ISendLogObserver {
	void OnSendLogArchiveCreated();
	void OnSendLogArchiveCreationFailed();
	void OnSendLogFailed();
	void OnSendLogFailed(String message);
	void OnSendLogSuccess(String token);
	void OnSendLogCanceled();
}
