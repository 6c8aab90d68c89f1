package com.lanvino.voip.ui.contact;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;

/** Told of the edits of a contact's softphone numbers and of the extension chosen for presence. */
public interface IIMPresenceExtensionChooseCallback {
	void onSoftphoneSubTypeChanged(int oldSubType, PhoneNumber phoneNumber);

	void onSoftphoneDeleted(PhoneNumber phoneNumber);

	void onSoftphoneNumberChanged(String oldNumber, PhoneNumber phoneNumber);

	/** @param address the chosen extension, empty for none */
	void onIMPresenceChoosen(String address);
}
