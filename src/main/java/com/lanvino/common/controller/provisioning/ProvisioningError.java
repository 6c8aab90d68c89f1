package com.lanvino.common.controller.provisioning;

/**
 * An error reported by the provisioning controller to its observers: why a log in failed, and the
 * detail.
 */
public class ProvisioningError {
	public enum EErrorType {
		/** The server refused the user name or password. */
		eWrongCredentials,
		/** The server could not be reached or answered with an error. */
		eConnectionFailed,
		/** The server's answer could not be read. */
		eBadResponse
	}

	private final EErrorType mType;
	private final String mMessage;

	public ProvisioningError(EErrorType type, String message) {
		mType = type;
		mMessage = message;
	}

	public EErrorType getType() {
		return mType;
	}

	public String getMessage() {
		return mMessage;
	}
}
