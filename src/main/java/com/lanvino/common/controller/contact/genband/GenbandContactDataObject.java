package com.lanvino.common.controller.contact.genband;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Utils;

import java.io.InputStream;
import java.net.URL;

/**
 * A contact of the Genband personal address book (ePab), of the global directory (eGab) or a SIP
 * or XMPP buddy shown with them. Its fields are those of an address book entry (see
 * AddrBookObjectConversion), plus the account, presence and subscription state. Natural order
 * comes from the names and the contact sort setting; equality covers the entry's fields and the
 * account, not presence, subscription or photo.
 */
public class GenbandContactDataObject implements Comparable<GenbandContactDataObject> {

	public enum ContactType {
		ePab, eGab, eSip, eXmpp
	}

	private ContactType type = ContactType.ePab;
	private String name;
	private int id = -1;
	private String accountId;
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
	private Presence presence;
	private boolean subscribed;
	private Bitmap photoBitmap;
	private volatile boolean loadingPhotoInProgress = false;

	public GenbandContactDataObject() {
	}

	public GenbandContactDataObject(ContactType type, String name, int id, String accountId, boolean buddy, String businessPhoneNumber, String emailAddress, String fax,
	    String firstName, String homePhoneNumber, String lastName, String mobile, String pager, String photoURL, String primaryContact) {
		this.type = type;
		this.name = name;
		this.id = id;
		this.accountId = accountId;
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

	/**
	 * Copies every field of aSource into this object; with aWithState also its presence,
	 * subscription and photo.
	 */
	public void clone(GenbandContactDataObject aSource, boolean aWithState) {
		type = aSource.type;
		name = aSource.name;
		id = aSource.id;
		accountId = aSource.accountId;
		buddy = aSource.buddy;
		businessPhoneNumber = aSource.businessPhoneNumber;
		emailAddress = aSource.emailAddress;
		fax = aSource.fax;
		firstName = aSource.firstName;
		homePhoneNumber = aSource.homePhoneNumber;
		lastName = aSource.lastName;
		mobile = aSource.mobile;
		pager = aSource.pager;
		photoURL = aSource.photoURL;
		primaryContact = aSource.primaryContact;
		if (aWithState) {
			presence = aSource.presence;
			subscribed = aSource.subscribed;
			photoBitmap = aSource.photoBitmap;
		}
	}

	public ContactType getType() {
		return type;
	}

	public void setType(ContactType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public boolean isBuddy() {
		return buddy;
	}

	public void setBuddy(boolean buddy) {
		this.buddy = buddy;
	}

	public String getBusinessPhoneNumber() {
		return businessPhoneNumber;
	}

	public void setBusinessPhoneNumber(String businessPhoneNumber) {
		this.businessPhoneNumber = businessPhoneNumber;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getHomePhoneNumber() {
		return homePhoneNumber;
	}

	public void setHomePhoneNumber(String homePhoneNumber) {
		this.homePhoneNumber = homePhoneNumber;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPager() {
		return pager;
	}

	public void setPager(String pager) {
		this.pager = pager;
	}

	public String getPhotoURL() {
		return photoURL;
	}

	public void setPhotoURL(String photoURL) {
		this.photoURL = photoURL;
	}

	public String getPrimaryContact() {
		return primaryContact;
	}

	public void setPrimaryContact(String primaryContact) {
		this.primaryContact = primaryContact;
	}

	public Presence getPresence() {
		return presence;
	}

	public void setPresence(Presence presence) {
		this.presence = presence;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	/**
	 * First and last name in the contact display order (2: last name first); the name when both
	 * are empty.
	 */
	public String getDisplayName() {
		String first = firstName == null ? "" : firstName;
		String last = lastName == null ? "" : lastName;
		String displayName = (Utils.getContactDisplayOrder() == 2 ? last + " " + first : first + " " + last).trim();
		return displayName.equals("") ? name : displayName;
	}

	public void setPhotoBitmap(Bitmap photoBitmap) {
		this.photoBitmap = photoBitmap;
	}

	/**
	 * Waits up to 5000 ms while a load started by loadPhotoBitmapOnDifferentThread runs. aRequester
	 * is not used.
	 */
	public Bitmap getPhotoBitmap(Object aRequester) {
		try {
			synchronized (this) {
				if (loadingPhotoInProgress) {
					wait(5000);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return photoBitmap;
	}

	/**
	 * Starts loading the photo from the photo URL on its own thread when there is none yet, and
	 * returns the current one. aRequester is not used.
	 */
	public Bitmap loadPhotoBitmapOnDifferentThread(Object aRequester) {
		if (photoBitmap != null || TextUtils.isEmpty(photoURL)) {
			return photoBitmap;
		}
		loadingPhotoInProgress = true;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(photoURL).openStream();
					try {
						photoBitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					// no photo
				}
				synchronized (GenbandContactDataObject.this) {
					loadingPhotoInProgress = false;
					GenbandContactDataObject.this.notifyAll();
				}
			}
		});
		thread.start();
		return photoBitmap;
	}

	/**
	 * 0 when every field of the entry (name, buddy, numbers, e-mail, names, photo URL, primary
	 * contact) is the same as another's, else the first difference in that order.
	 */
	public int compareFull(GenbandContactDataObject another) {
		int result = compare(name, another.name);
		if (result == 0) result = Boolean.compare(buddy, another.buddy);
		if (result == 0) result = compare(businessPhoneNumber, another.businessPhoneNumber);
		if (result == 0) result = compare(emailAddress, another.emailAddress);
		if (result == 0) result = compare(fax, another.fax);
		if (result == 0) result = compare(firstName, another.firstName);
		if (result == 0) result = compare(homePhoneNumber, another.homePhoneNumber);
		if (result == 0) result = compare(lastName, another.lastName);
		if (result == 0) result = compare(mobile, another.mobile);
		if (result == 0) result = compare(pager, another.pager);
		if (result == 0) result = compare(photoURL, another.photoURL);
		if (result == 0) result = compare(primaryContact, another.primaryContact);
		return result;
	}

	/**
	 * Case-insensitive, by first then last name (sort order 2: last then first), then by name;
	 * a missing name sorts as empty.
	 */
	@Override
	public int compareTo(GenbandContactDataObject another) {
		int result;
		if (Utils.getContactSortOrder() == 2) {
			result = compareIgnoreCase(lastName, another.lastName);
			if (result == 0) result = compareIgnoreCase(firstName, another.firstName);
		} else {
			result = compareIgnoreCase(firstName, another.firstName);
			if (result == 0) result = compareIgnoreCase(lastName, another.lastName);
		}
		return result != 0 ? result : compareIgnoreCase(name, another.name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		GenbandContactDataObject other = (GenbandContactDataObject) obj;
		return compareFull(other) == 0 && compare(accountId, other.accountId) == 0;
	}

	@Override
	public int hashCode() {
		int result = Boolean.valueOf(buddy).hashCode();
		for (String field : new String[] { name, businessPhoneNumber, emailAddress, fax, firstName, homePhoneNumber, lastName, mobile, pager, photoURL, primaryContact, accountId }) {
			result = 31 * result + (field == null ? "" : field).hashCode();
		}
		return result;
	}

	@Override
	public String toString() {
		return "GenbandContactDataObject [type=" + type + ", name=" + name + ", accountId=" + accountId + ", buddy=" + buddy + ", firstName=" + firstName + ", lastName="
		    + lastName + ", primaryContact=" + primaryContact + "]";
	}

	private static int compare(String a, String b) {
		return (a == null ? "" : a).compareTo(b == null ? "" : b);
	}

	private static int compareIgnoreCase(String a, String b) {
		return (a == null ? "" : a).compareToIgnoreCase(b == null ? "" : b);
	}
}
