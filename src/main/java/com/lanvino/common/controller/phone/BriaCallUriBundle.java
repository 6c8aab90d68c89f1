package com.lanvino.common.controller.phone;

import android.content.Intent;
import android.net.Uri;

import com.lanvino.common.util.Validator;

/**
 * What an outside intent asks to call: the number or SIP address of its data URI (tel:, sip:,
 * cpctel: or a branded scheme), the account and display name given in its extras "account" and
 * "displayName" (none: the primary account, no name), and whether to dial at once (not for
 * ACTION_DIAL, which only fills in the dial pad).
 */
public class BriaCallUriBundle {

	public static final String EXTRA_ACCOUNT = "account";
	public static final String EXTRA_DISPLAY_NAME = "displayName";

	private final String mCleanNumber;
	private final String mAccount;
	private final String mDisplayName;
	private final boolean mDial;

	public BriaCallUriBundle(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null)
			throw new IllegalArgumentException("No URI to call");
		String target = uri.getSchemeSpecificPart();
		if (target == null)
			target = "";
		if (target.startsWith("//"))
			target = target.substring(2);
		int end = indexOfAny(target, ";?");
		if (end >= 0)
			target = target.substring(0, end);
		target = target.trim();
		if ("tel".equalsIgnoreCase(uri.getScheme()) || "cpctel".equalsIgnoreCase(uri.getScheme()))
			target = Validator.getSanitizedPhoneNumber(target);
		mCleanNumber = target;
		mAccount = intent.getStringExtra(EXTRA_ACCOUNT);
		mDisplayName = intent.getStringExtra(EXTRA_DISPLAY_NAME);
		mDial = !Intent.ACTION_DIAL.equals(intent.getAction());
	}

	private static int indexOfAny(String s, String chars) {
		for (int i = 0; i < s.length(); i++)
			if (chars.indexOf(s.charAt(i)) >= 0)
				return i;
		return -1;
	}

	public String getCleanNumber() {
		return mCleanNumber;
	}

	public String getAccount() {
		return mAccount;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public boolean getDial() {
		return mDial;
	}
}
