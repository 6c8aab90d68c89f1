/*
 * Holds one address book entry as twelve ksoap2 properties; the index order of getProperty,
 * setProperty and getPropertyInfo must match NAMES, so index 1 is the boolean buddy and every
 * other listed index is a string.
 */
package com.lanvino.common.util.genband.adrbook;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * One entry of the user's personal address book as the AddressBookUserService sends and takes
 * it. The properties go out in this order, named as AddrBookObjectConversion reads them back.
 */
public class AddressBookEntryDO implements KvmSerializable {

	/**
	 * Each name's position here is that property's index in the switches below; adding or moving a
	 * field means changing NAMES and both switches together, and getPropertyCount follows this
	 * array's length.
	 */
	private static final String[] NAMES = { "name", "buddy", "businessPhoneNumber", "emailAddress", "fax", "firstName", "homePhoneNumber", "lastName", "mobile", "pager",
	    "photoURL", "primaryContact" };

	private String name;
	private boolean buddy;
	private String businessPhoneNumber;
	private String emailAddress;
	private String fax;
	private String firstName;
	private String homePhoneNumber;
	private String lastName;
	private String mobile;
	private String pager;
	private String photoURL;
	private String primaryContact;

	public AddressBookEntryDO() {
	}

	public AddressBookEntryDO(String name, boolean buddy, String businessPhoneNumber, String emailAddress, String fax, String firstName, String homePhoneNumber, String lastName,
	    String mobile, String pager, String photoURL, String primaryContact) {
		this.name = name;
		this.buddy = buddy;
		this.businessPhoneNumber = businessPhoneNumber;
		this.emailAddress = emailAddress;
		this.fax = fax;
		this.firstName = firstName;
		this.homePhoneNumber = homePhoneNumber;
		this.lastName = lastName;
		this.mobile = mobile;
		this.pager = pager;
		this.photoURL = photoURL;
		this.primaryContact = primaryContact;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
		case 0: return name;
		case 1: return buddy;
		case 2: return businessPhoneNumber;
		case 3: return emailAddress;
		case 4: return fax;
		case 5: return firstName;
		case 6: return homePhoneNumber;
		case 7: return lastName;
		case 8: return mobile;
		case 9: return pager;
		case 10: return photoURL;
		// Index 11 lands here through default, as does any index the cases above don't list.
		default: return primaryContact;
		}
	}

	@Override
	public int getPropertyCount() {
		return NAMES.length;
	}

	@Override
	public void setProperty(int index, Object value) {
		// Incoming values are turned into text first, whatever type the parser produced; a null
		// value leaves a string field null.
		String text = value == null ? null : value.toString();
		switch (index) {
		case 0: name = text; break;
		// Boolean.parseBoolean is true only for "true" in any letter case: "TRUE" gives true,
		// while "yes", "1" or a null value give false.
		case 1: buddy = Boolean.parseBoolean(text); break;
		case 2: businessPhoneNumber = text; break;
		case 3: emailAddress = text; break;
		case 4: fax = text; break;
		case 5: firstName = text; break;
		case 6: homePhoneNumber = text; break;
		case 7: lastName = text; break;
		case 8: mobile = text; break;
		case 9: pager = text; break;
		case 10: photoURL = text; break;
		default: primaryContact = text; break;
		}
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.name = NAMES[index];
		// Only buddy is typed Boolean, so it is written as a boolean; the other eleven properties
		// are strings.
		info.type = index == 1 ? Boolean.class : String.class;
	}
}
