package com.lanvino.common.controller.im;

/**
 * A conversation of an account with one remote party, by IM or by SMS.
 */
public class ImSession {

	public enum ESessionType {
		eIM,
		eSMS
	}

	private final String mAccountId;
	private final String mRemoteAddress;
	private final ESessionType mSessionType;
	private boolean mUserTyping;

	public ImSession(String accountId, String remoteAddress, ESessionType sessionType) {
		mAccountId = accountId;
		mRemoteAddress = remoteAddress;
		mSessionType = sessionType;
	}

	public String getAccountId() {
		return mAccountId;
	}

	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	public ESessionType getSessionType() {
		return mSessionType;
	}

	public boolean isUserTyping() {
		return mUserTyping;
	}

	public void setUserTyping(boolean userTyping) {
		mUserTyping = userTyping;
	}
}
