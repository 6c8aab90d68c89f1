package com.lanvino.voip.ui.contact;

/** Told the phone type chosen in a PhoneTypeDialogChooser. */
interface ITypeChooseCallback {
	/** @param label the custom label, empty for a standard type */
	void onSubTypeChoosen(int subType, String label);
}
