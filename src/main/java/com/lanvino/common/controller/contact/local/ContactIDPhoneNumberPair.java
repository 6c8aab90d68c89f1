package com.lanvino.common.controller.contact.local;

/**
 * A phone book contact id with the phone number under which it was found.
 */
public class ContactIDPhoneNumberPair {
	private final int mContactId;
	private final String mPhoneNumber;

	public ContactIDPhoneNumberPair(int contactId, String phoneNumber) {
		mContactId = contactId;
		mPhoneNumber = phoneNumber;
	}

	public int getContactId() {
		return mContactId;
	}
}
