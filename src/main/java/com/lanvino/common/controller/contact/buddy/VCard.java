package com.lanvino.common.controller.contact.buddy;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * VCard is a simple class intended for storage of data retrieved from a
 * VCard. This object should get used by a contact so they can get to all the
 * buddy data intended by the XMPP result.
 * 
 */
public class VCard {
	public enum EPhoneType {
		Home, Work, Voice, Fax, Pager, Cell, Video, Bbs, Modem, Isdn, Pcs, Preferred,
	}

	/**
	 * Non-static inner class, so each entry holds a reference to its VCard and can only be created
	 * through an instance, as insertPhoneNumber does.
	 */
	public class PhoneNumberType {
		public EPhoneType	phoneType;
		public String		number;
	}

	private String						_account;
	private String						_jid;
	private String						_organization;
	private String						_formattedName;
	private String						_givenName;
	private String						_familyName;
	/**
	 * Entries keep insertion order; repeated type and number pairs are not merged.
	 */
	private ArrayList<PhoneNumberType>	_phoneNumber	= new ArrayList<PhoneNumberType>();
	private Bitmap _avatar = null;
	private String _email = null;

	public void setAccount(final String account) {
		_account = account;
	}

	public String getAccount() {
		return _account;
	}

	public void setJid(final String jid) {
		_jid = jid;
	}

	public String getJid() {
		return _jid;
	}

	public void setOrganization(final String organization) {
		_organization = organization;
	}

	public String getOrganization() {
		return _organization;
	}

	public void setFormattedName(final String formattedName) {
		_formattedName = formattedName;
	}

	public String getFormattedName() {
		return _formattedName;
	}

	public void setGivenName(String givenName) {
		_givenName = givenName;
	}
	
	public String getGivenName() {
		return _givenName;
	}
	
	public void setFamilyName(String familyName) {
		_familyName = familyName;
	}
	
	public String getFamilyName() {
		return _familyName;
	}
	
	public void insertPhoneNumber(EPhoneType type, String number) {
		PhoneNumberType t = new PhoneNumberType();
		t.phoneType = type;
		t.number = number;
		_phoneNumber.add(t);
	}
	
	public ArrayList<PhoneNumberType> getPhoneList() {
		// Returns a shallow copy. Callers can add or remove entries without touching this vCard,
		// but the PhoneNumberType objects are shared, so changing their fields does change it.
		return (ArrayList<PhoneNumberType>)_phoneNumber.clone();
	}

	public void setAvatar(final Bitmap bitmap) {
		_avatar = bitmap;
	}
	
	public Bitmap getAvatar() {
		return _avatar;
	}
	
	/**
	 * @return the email address, if any (null if not set)
	 */
	public String getEmail() {
		return _email;
	}

	public void setEmail(String _email) {
		this._email = _email;
	}
}
