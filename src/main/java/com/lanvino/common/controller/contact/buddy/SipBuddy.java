package com.lanvino.common.controller.contact.buddy;

import android.text.TextUtils;

public class SipBuddy extends Buddy {
	
	/**
	 * -1 means the buddy is not linked to an address book contact.
	 */
	private int mContactId = -1;

	// falls back to the IM address when no display name is set
	@Override
	public String getDisplayName() {
		String name = super.getDisplayName();
		return TextUtils.isEmpty(name) ? getImAddress() : name;
	}

	/**
	 * If buddy was added from address book, id of address book contact instance will be saved here.
	 * @param contactId
	 */
	public void setContactId(int contactId) {
		this.mContactId = contactId;
	}

	/**
	 * If buddy was added from address book, id of address book contact instance will be returned.
	 * Otherwise default value (-1) will be returned
	 * @return
	 */
	public int getContactId() {
		return mContactId;
	}

	@Override
	public EBuddyType getBuddyType() {
		return EBuddyType.SIP;
	}

}
