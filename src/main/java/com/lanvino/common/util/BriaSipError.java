package com.lanvino.common.util;

/**
 * An error that a SIP response carried: its status code and reason.
 */
public class BriaSipError extends BriaError {

	public BriaSipError(int status, String description) {
		super(EErrorType.EERROR_GENERIC, status, description);
	}

	/**
	 * The error as the user sees it: the status code with the reason the far end gave, or, for
	 * brands that word their SIP errors themselves, the reason alone when there is one.
	 */
	public String getUserMsg(boolean brandedErrors) {
		String reason = getDescription() != null ? getDescription().trim() : "";
		if (brandedErrors && reason.length() > 0)
			return reason;
		return reason.length() > 0 ? getStatus() + " " + reason : String.valueOf(getStatus());
	}
}
