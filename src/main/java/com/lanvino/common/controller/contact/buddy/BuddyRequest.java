/*
 * Holds one contact request: its URI, display name, account nickname, type and a changeable
 * new-request flag. Equality and hashing use only the account nickname, type and URI. Two requests
 * that differ only in display name or new flag are therefore equal, and a set keeps just one of
 * them.
 */
package com.lanvino.common.controller.contact.buddy;

public class BuddyRequest implements IBuddyRequest {
	String mUri;
	String mDisplayName;
	String mAccountNickname;
	EBuddyRequestType mType;
	boolean mIsNewRequest;

	public BuddyRequest(String uri, String displayname, String accountNickname, EBuddyRequestType type, boolean isNew) {
		mUri = uri;
		mDisplayName = displayname;	
		mAccountNickname = accountNickname;
		mType = type;
		mIsNewRequest = isNew;
	}
	
	@Override
	public String getUri() {
		return mUri;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public EBuddyRequestType getType() {
		return mType;
	}

	public boolean isNewRequest() {
		return mIsNewRequest;
	}

	/**
	 * The flag is left out of equals and hashCode, so changing it does not move a request stored
	 * in a hash-based collection.
	 */
	public void setIsNewRequest(boolean isNew) {
		mIsNewRequest = isNew;
	}

	@Override
	public String getAccountNickname() {
		return mAccountNickname;
	}

	@Override
	public int hashCode() {
		// Folds the three identity fields into the hash with multiplier 31, and a null field adds
		// 0. With all three null the result is 31*(31*(31*1+0)+0)+0 = 29791.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mAccountNickname == null) ? 0 : mAccountNickname.hashCode());
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		result = prime * result + ((mUri == null) ? 0 : mUri.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BuddyRequest other = (BuddyRequest) obj;
		if (mAccountNickname == null) {
			if (other.mAccountNickname != null)
				return false;
		} else if (!mAccountNickname.equals(other.mAccountNickname))
			return false;
		// The type is compared by reference, so two equal types must be the same instance.
		if (mType != other.mType)
			return false;
		if (mUri == null) {
			if (other.mUri != null)
				return false;
		} else if (!mUri.equals(other.mUri))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "BuddyRequest [mUri=" + mUri + ", mDisplayName=" + mDisplayName + ", mAccountNickname=" + mAccountNickname + ", mType=" + mType + ", mIsNewRequest=" + mIsNewRequest + "]";
	}
}
