package com.lanvino.voip.ui.contact;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

/** Told which contact the user picked in ContactsAddToExisting to add the number to. */
public interface IContactsAddToExistingCallback {
	void onExistingContactSelected(ContactFullInfo contact, String number);
}
