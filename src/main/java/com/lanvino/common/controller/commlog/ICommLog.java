/*
 * Declares the read-only view of one call that a call log controller stores, plus its recording
 * file name, which can be set afterwards.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCommLogController;

import java.util.Date;

/**
 * One call log record.
 */
public interface ICommLog {

	/**
	 * LocalCommLogController stores these by ordinal (0, 1, 2) and maps its filters onto them by
	 * position, so the constant order must stay.
	 */
	public enum ECallStatus {
		CALL_STATUS_IN,
		CALL_STATUS_OUT,
		CALL_STATUS_MISSED
	}

	int getId();
	int getDirection();
	ECallStatus getCallStatus();
	long getCallDuration();
	Date getTime();
	String getDisplayName();
	String getRemoteExtension();
	String getRemoteDomain();
	String getRemoteName();
	String getAccountNickname();
	String getAccountDomain();
	String getAccountUsername();
	long getContactID();
	int getOrigCallId();
	String getRecordingFile();
	void setRecordingFile(String recordingFileName);
	String getForwardTo();
	boolean isEnterpriseCall();
	boolean validateCallLog();
	LocalCommLogController.ECallLogFilterType getCallFilterType();
}
