package com.lanvino.common.controller.accounts;

/**
 * Result of an account operation. The details name what failed (the missing EAccSetting for
 * EmptyMandatoryField); the error message is filled in by the UI for the user.
 */
public enum EAccountResult {
	Success,
	DuplicateNickname,
	MaxAccountsReached,
	EmptyMandatoryField,
	NotUniqueUserDomain,
	NotFound,
	CellDataNotEnabled,
	LicenseCheckFailed;

	private Object mResultDetails;
	private String mErrorMessage;

	public Object getResultDetails() {
		return mResultDetails;
	}

	public EAccountResult setResultDetails(Object resultDetails) {
		mResultDetails = resultDetails;
		return this;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
	}
}
