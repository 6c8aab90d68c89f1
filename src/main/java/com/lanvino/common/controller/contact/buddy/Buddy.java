/*
 * Holds the state shared by every kind of contact: IM address, display name, first and last name,
 * account and presence, each with a plain setter and getter. Address, display name and account
 * start as empty strings, while the names and presence start as null. The first and last name
 * setters are package-private, so only this package can set them.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.presence.Presence;

/**
 * Common abstract implementation of the contact associated with an account.
 * 
 */
public abstract class Buddy implements IBuddy {

	private String mAddress = "";
	private String mDisplayName = "";
	private String mFirstName;
	private String mLastName;
	private String mAccount = "";
	private Presence mPresence = null;

	public void setImAddress(final String address) {
		mAddress = address;

	}

	public String getImAddress() {
		return mAddress;
	}

	public void setDisplayName(final String displayname) {
		mDisplayName = displayname;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getLastName() {
		return mLastName;
	}
	
	public void setAccount(String account) {
		mAccount = account;
	}

	public String getAccount() {
		return mAccount;
	}

	public void setPresence(final Presence presence) {
		mPresence = presence;
	}

	public Presence getPresence() {
		return mPresence;
	}

}
