package com.lanvino.common.util;

/**
 * An error with a kind, a status code (e.g. an HTTP or SIP status) and a description.
 */
public class BriaError {

	public enum EErrorType {
		EERROR_GENERIC
	}

	private final EErrorType mErrorType;
	private final int mStatus;
	private final String mDescription;

	public BriaError(EErrorType errorType, int status, String description) {
		mErrorType = errorType;
		mStatus = status;
		mDescription = description;
	}

	public EErrorType getErrorType() {
		return mErrorType;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getDescription() {
		return mDescription;
	}
}
