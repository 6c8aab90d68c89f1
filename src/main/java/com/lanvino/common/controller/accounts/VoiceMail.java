/*
 * Plain holder of one account's message-waiting state. It keeps the owning account by both id and
 * nickname, the waiting indication text, and new and saved message counts. It has no logic of its
 * own and reaches observers through onAccountVMNumberChanged.
 */
package com.lanvino.common.controller.accounts;

/**
 * Message waiting state of one account's voicemail box.
 */
public class VoiceMail {
	private int mAccountID;
	private String mAccountNickname;
	private boolean mIsNumericValue;
	private String mMwiWaitingMsg;
	/**
	 * Read both counts together with isNumericValue, since a holder without counts still has these
	 * fields at their default of 0.
	 */
	private int mNewMessageCount;
	private int mSavedMessageCount;

	public int getAccountID() {
		return mAccountID;
	}

	public void setAccountID(int accountID) {
		mAccountID = accountID;
	}

	public String getAccountNickname() {
		return mAccountNickname;
	}

	public void setAccountNickname(String accountNickname) {
		mAccountNickname = accountNickname;
	}

	/**
	 * False when the server only said whether messages are waiting, without counts.
	 */
	public boolean isNumericValue() {
		return mIsNumericValue;
	}

	public void setIsNumericValue(boolean isNumericValue) {
		mIsNumericValue = isNumericValue;
	}

	public String getMwiWaitingMsg() {
		return mMwiWaitingMsg;
	}

	public void setMwiWaitingMsg(String mwiWaitingMsg) {
		mMwiWaitingMsg = mwiWaitingMsg;
	}

	public int getNewMessageCount() {
		return mNewMessageCount;
	}

	public void setNewMessageCount(int newMessageCount) {
		mNewMessageCount = newMessageCount;
	}

	public int getSavedMessageCount() {
		return mSavedMessageCount;
	}

	public void setSavedMessageCount(int savedMessageCount) {
		mSavedMessageCount = savedMessageCount;
	}
}
