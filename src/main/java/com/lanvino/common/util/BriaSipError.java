package com.lanvino.common.util;

/**
 * An error that a SIP response carried: its status code and reason.
 */
public class BriaSipError extends BriaError {

	public BriaSipError(int status, String description) {
		super(EErrorType.EERROR_GENERIC, status, description);
	}
}
