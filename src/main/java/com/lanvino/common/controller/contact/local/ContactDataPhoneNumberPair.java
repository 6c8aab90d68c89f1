/*
 * Holds a contact together with one of its numbers in two public mutable fields; the constructor
 * stores both as given, without checks.
 */
package com.lanvino.common.controller.contact.local;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

/**
 * A contact with one of its numbers.
 */
public class ContactDataPhoneNumberPair {
	public ContactData contactData;
	public PhoneNumber phoneNumber;

	public ContactDataPhoneNumberPair(ContactData aContactData, PhoneNumber aPhoneNumber) {
		contactData = aContactData;
		phoneNumber = aPhoneNumber;
	}
}
