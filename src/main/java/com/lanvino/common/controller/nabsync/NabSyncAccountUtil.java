package com.lanvino.common.controller.nabsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Finds the account that the device's own address book keeps its contacts under, so that contacts
 * added or edited for the network address book sync land next to the device's other contacts.
 */
public class NabSyncAccountUtil {

	/** Account types under which handset makers keep the phone's local contacts. */
	private static final String[] DEVICE_CONTACT_ACCOUNT_TYPES = {
		"vnd.sec.contact.phone",
		"com.htc.android.pcsc",
		"com.sonyericsson.localcontacts",
		"com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE",
		"com.lge.sync",
		"com.android.localphone"
	};

	public static class ContactAccount {
		public String name;
		public String type;
	}

	/** Returns the device's local contacts account, or null when the device has none. */
	public static ContactAccount getContactAccountForDevice(Context context) {
		AccountManager manager = AccountManager.get(context);
		if (manager == null)
			return null;
		for (String type : DEVICE_CONTACT_ACCOUNT_TYPES) {
			Account[] accounts = manager.getAccountsByType(type);
			if (accounts.length != 0) {
				ContactAccount contactAccount = new ContactAccount();
				contactAccount.name = accounts[0].name;
				contactAccount.type = type;
				return contactAccount;
			}
		}
		return null;
	}
}
