package com.lanvino.common.controller.contact.buddy;

import android.text.TextUtils;

public class XmppBuddy extends Buddy {
	private VCard mVCard;

	// falls back to the vCard names and then to the IM address when no display name is set
	@Override
	public String getDisplayName() {
		String displayName = super.getDisplayName();
		if (TextUtils.isEmpty(displayName) && mVCard != null) {
			displayName = mVCard.getFormattedName();
			if (TextUtils.isEmpty(displayName)) {
				// Given and family name are joined with one space only when both are present, e.g.
				// "Ann" and "Lee" give "Ann Lee".
				if (!TextUtils.isEmpty(mVCard.getGivenName())) {
					displayName = mVCard.getGivenName();
				}
				if (!TextUtils.isEmpty(mVCard.getFamilyName())) {
					if (!TextUtils.isEmpty(displayName)) {
						displayName += " ";
					}
					displayName = TextUtils.isEmpty(displayName) ? mVCard.getFamilyName() : displayName + mVCard.getFamilyName();
				}
			}
		}
		return TextUtils.isEmpty(displayName) ? getImAddress() : displayName;
	}

	@Override
	public void setDisplayName(String name) {
		super.setDisplayName(name);
		if (!TextUtils.isEmpty(name)) {
			String firstName = name;
			String lastName = null;
			// Splits at the first space: "Mary Ann Smith" gives first name "Mary" and last name
			// "Ann Smith". With no space the whole name becomes the first name and the last name
			// is cleared.
			if (name.contains(" ")) {
				firstName = name.substring(0, name.indexOf(" ")).trim();
				lastName = name.substring(name.indexOf(" ")).trim();
			}
			setFirstName(firstName);
			setLastName(lastName);
		} else {
			setFirstName(null);
			setLastName(null);
		}
	}

	@Override
	public String getFirstName() {
		String firstName = null;
		// A non-empty vCard given name always wins over the stored or derived first name.
		if (mVCard != null) {
			firstName = mVCard.getGivenName();
			if (firstName != null && !TextUtils.isEmpty(firstName)) { // there is a valid firstname in vCard
				String firstNameBuddyList = super.getFirstName();
				if (!TextUtils.equals(firstNameBuddyList, firstName)) {
					super.setFirstName(firstName);
				}
				return firstName;
			}
		}
		firstName = super.getFirstName();
		// The display name may already be the IM address fallback; its first word is then returned
		// but not stored.
		String displayName = getDisplayName();
		if (TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(displayName)) {		// no firstname set in buddylist file -> extract info from displayname
			if (displayName.contains(" ")) {
				// extract first name from display name
				displayName = displayName.substring(0, displayName.indexOf(" "));
			}
			// the IM address is not stored as first name
			if (!TextUtils.equals (displayName, super.getImAddress()))
				super.setFirstName(displayName);
			firstName = displayName;
		}
		// Never returns null; a missing name is reported as an empty string.
		return firstName != null ? firstName : "";
	}

	@Override
	public String getLastName() {
		String lastName = null;
		if (mVCard != null) {
			lastName = mVCard.getFamilyName();
			if (lastName != null && !TextUtils.isEmpty(lastName)) { // there is a valid lastName in vCard
				String lastNameBuddyList = super.getLastName();
				if (!TextUtils.equals(lastNameBuddyList, lastName))
					super.setLastName(lastName);
				return lastName;
			}
		}
		// lastName is not set in buddy list file? extract information from display name!
		lastName = super.getLastName();
		String displayName = getDisplayName();
		// The derived last name is stored even when the display name is the IM address fallback.
		// With no space in the display name nothing is derived.
		if (TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(displayName)) {
			if (displayName.contains(" ")) {
				// extract last name from display name
				lastName = displayName.substring(displayName.indexOf(" ") + 1, displayName.length());
				super.setLastName(lastName);
			}
		}
		return lastName != null ? lastName : "";
	}

	/**
	 * @param vcard VCard object of this buddy
	 */
	public void setVCard(final VCard vcard) {
		this.mVCard = vcard;
	}

	/**
	 * @return the VCard, may be null
	 */
	public VCard getVCard() {
		return this.mVCard;
	}

	@Override
	public EBuddyType getBuddyType() {
		return EBuddyType.XMPP;
	}

}
