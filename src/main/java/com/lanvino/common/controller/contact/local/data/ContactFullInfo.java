package com.lanvino.common.controller.contact.local.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.nabsync.NabSyncAccountUtil;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A contact with everything the contact screens show and edit: the provider's names, numbers,
 * email, company and SIP address, and the softphones and extension that the application keeps in
 * ContactsDB.
 */
public class ContactFullInfo extends ContactData {

	/** Where the contact comes from: the phone book, or a Genband or LDAP directory. */
	public enum ContactFullInfoType {
		eLocal,
		eGenbandFriends,
		eGenbandDirectory,
		eLdap
	}

	private static final String LOG_TAG = "ContactFullInfo";
	/** The data kinds that a save writes anew; the photo only when it changed. */
	private static final String[] SAVED_MIMETYPES = { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
			Organization.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE };

	private ArrayList<PhoneNumber> mSoftphones = new ArrayList<PhoneNumber>();
	private String mDomain;
	private String mAccountId;
	private Presence mPresence;
	private boolean mBuddyContact;
	private ContactFullInfoType mType = ContactFullInfoType.eLocal;
	private String mRawKey;
	private String mNickname;

	public ContactFullInfo() {
		super();
	}

	/**
	 * A copy of aContact with its softphones and extension read from ContactsDB; an empty contact
	 * when aContact is null.
	 */
	public ContactFullInfo(ContactData aContact) {
		super();
		if (aContact == null)
			return;
		init(aContact.getId(), aContact.getRawContactId(), aContact.getDisplayName());
		mFirstName = aContact.getFirstName();
		mLastName = aContact.getLastName();
		mCompany = aContact.getCompany();
		mEmail = aContact.getEmail();
		mSipAddress = aContact.getSipAddress();
		mPrimaryNumber = aContact.getPrimaryNumber();
		mExtension = aContact.getExtension();
		mPhones.addAll(aContact.getPhones());
		if (aContact instanceof ContactFullInfo) {
			ContactFullInfo full = (ContactFullInfo) aContact;
			mSoftphones.addAll(full.getSoftphones());
			mDomain = full.getDomain();
			mAccountId = full.getAccountId();
		} else if (mId > 0) {
			ContactsDB db = new ContactsDB(Utils.getContext());
			try {
				mSoftphones.addAll(db.getSoftphonesForUser(mId));
				String[] extension = db.getExtensionForUser(mId);
				if (extension != null) {
					mExtension = extension[0];
					mDomain = extension[1];
					mAccountId = extension[2];
				}
			} finally {
				db.close();
			}
		}
	}

	public ArrayList<PhoneNumber> getSoftphones() {
		return mSoftphones;
	}

	public String getDomain() {
		return mDomain;
	}

	public void setDomain(String aDomain) {
		mDomain = aDomain;
	}

	/** The extension as extension@domain, or the bare extension without a domain. */
	public String getExtensionWithDomain() {
		return TextUtils.isEmpty(mDomain) || TextUtils.isEmpty(mExtension) ? mExtension : mExtension + "@" + mDomain;
	}

	public String getAccountId() {
		return mAccountId;
	}

	public void setAccount(String aAccountId) {
		mAccountId = aAccountId;
	}

	public ContactFullInfoType getType() {
		return mType;
	}

	public void setType(ContactFullInfoType aType) {
		mType = aType;
	}

	/** The key of the entry in its directory, e.g. the name of a Genband address book entry. */
	public String getRawKey() {
		return mRawKey;
	}

	public void setRawKey(String aRawKey) {
		mRawKey = aRawKey;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String aNickname) {
		mNickname = aNickname;
	}

	public Presence getPresence() {
		return mPresence;
	}

	public void setPresence(Presence aPresence) {
		mPresence = aPresence;
	}

	/** Whether this contact stands for a buddy rather than a phone book entry. */
	public boolean isBuddyContact() {
		return mBuddyContact;
	}

	public void setBuddyContact(boolean aBuddyContact) {
		mBuddyContact = aBuddyContact;
	}

	/**
	 * Writes aChangedDetail as this contact: a new contact in the device's contacts when this one
	 * has no id yet (under the address-book sync account when there is one), else its names,
	 * numbers, email, company, SIP address and, when changed, photo are replaced. Softphones and
	 * extension go to ContactsDB. Afterwards this contact has the id of the saved one.
	 */
	public boolean saveContactData(ContactFullInfo aChangedDetail) {
		Context context = Utils.getContext();
		boolean isNew = getId() <= 0;
		int rawContactId = isNew ? -1 : getRawContactId();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		if (isNew) {
			NabSyncAccountUtil.ContactAccount account = ContactsController_new.getContactAccount();
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, account != null ? account.type : null)
					.withValue(RawContacts.ACCOUNT_NAME, account != null ? account.name : null).build());
		} else {
			ArrayList<String> args = new ArrayList<String>();
			args.add(String.valueOf(rawContactId));
			for (String mimeType : SAVED_MIMETYPES)
				args.add(mimeType);
			if (aChangedDetail.isPhotoChanged())
				args.add(Photo.CONTENT_ITEM_TYPE);
			String selection = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " IN ("
					+ TextUtils.join(",", Collections.nCopies(args.size() - 1, "?")) + ")";
			ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(selection, args.toArray(new String[0])).build());
		}

		// The provider makes the display name of the name parts; only a contact without them keeps its own.
		String displayName = TextUtils.isEmpty(aChangedDetail.getFirstName()) && TextUtils.isEmpty(aChangedDetail.getLastName())
				? aChangedDetail.getDisplayName() : null;
		addRow(ops, isNew, rawContactId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, displayName,
				StructuredName.GIVEN_NAME, aChangedDetail.getFirstName(), StructuredName.FAMILY_NAME, aChangedDetail.getLastName());
		for (PhoneNumber phone : aChangedDetail.getPhones()) {
			if (phone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber && PhoneNumber.isNonEmptyNumber(phone.getNumber()))
				addRow(ops, isNew, rawContactId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone.getNumber(), Phone.TYPE, String.valueOf(phone.getSubType()),
						Phone.LABEL, phone.getSubtypeLabel());
		}
		if (!TextUtils.isEmpty(aChangedDetail.getEmail()))
			addRow(ops, isNew, rawContactId, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, aChangedDetail.getEmail(), Email.TYPE, String.valueOf(Email.TYPE_OTHER));
		if (!TextUtils.isEmpty(aChangedDetail.getCompany()))
			addRow(ops, isNew, rawContactId, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, aChangedDetail.getCompany());
		if (!TextUtils.isEmpty(aChangedDetail.getSipAddress()))
			addRow(ops, isNew, rawContactId, SipAddress.CONTENT_ITEM_TYPE, SipAddress.SIP_ADDRESS, aChangedDetail.getSipAddress(),
					SipAddress.TYPE, String.valueOf(SipAddress.TYPE_OTHER));
		Bitmap photo = aChangedDetail.isPhotoChanged() ? aChangedDetail.getPhoto() : null;
		if (photo != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.PNG, 100, bytes);
			ContentProviderOperation.Builder row = newRow(isNew, rawContactId, Photo.CONTENT_ITEM_TYPE);
			ops.add(row.withValue(Photo.PHOTO, bytes.toByteArray()).build());
		}

		try {
			ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			int contactId = isNew ? ContactsController_new.getContactIdFromRawContactId(results[0].uri) : getId();
			ContactsDB db = new ContactsDB(context);
			try {
				db.deleteAllSoftphonesForUser(contactId);
				for (PhoneNumber softphone : aChangedDetail.getSoftphones()) {
					if (PhoneNumber.isNonEmptyNumber(softphone.getNumber()))
						db.addSoftphone(contactId, softphone);
				}
				if (aChangedDetail.containsExtension())
					db.setExtension(contactId, aChangedDetail.getExtension(), aChangedDetail.getDomain(), aChangedDetail.getAccountId());
				else
					db.deleteExtension(contactId);
			} finally {
				db.close();
			}
			setId(contactId);
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "saveContactData() failed", e);
			return false;
		}
	}

	private static ContentProviderOperation.Builder newRow(boolean isNew, int rawContactId, String mimeType) {
		ContentProviderOperation.Builder row = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.MIMETYPE, mimeType);
		return isNew ? row.withValueBackReference(Data.RAW_CONTACT_ID, 0) : row.withValue(Data.RAW_CONTACT_ID, rawContactId);
	}

	/**
	 * Adds a data row of columns and values given in pairs.
	 */
	private static void addRow(ArrayList<ContentProviderOperation> ops, boolean isNew, int rawContactId, String mimeType, String... columnsAndValues) {
		ContentProviderOperation.Builder row = newRow(isNew, rawContactId, mimeType);
		for (int i = 0; i < columnsAndValues.length; i += 2)
			row.withValue(columnsAndValues[i], columnsAndValues[i + 1]);
		ops.add(row.build());
	}
}
