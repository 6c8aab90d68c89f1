/*
 * Keeps two SQLite tables beside the contacts provider. The softphones table may hold any number
 * of rows per contact, in the order of their autoincrement _id, while the extensions table holds
 * at most one row per contact because userId is its primary key. Softphone reads go through
 * querySoftphones, which wraps each row as an eImCustom PhoneNumber inside a
 * ContactDataPhoneNumberPair. The account and extension@domain helpers both read through
 * getExtensionForUser, and every query closes its cursor in a finally block.
 */
package com.lanvino.common.controller.contact.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;

import java.util.ArrayList;

/**
 * The application's own store beside the device's contacts: the softphone numbers of a contact
 * and its extension with domain and account, keyed by the contact id of the contacts provider.
 */
public class ContactsDB extends SQLiteOpenHelper {
	private static final String SOFTPHONES = "softphones";
	private static final String EXTENSIONS = "extensions";

	public ContactsDB(Context context) {
		super(context, "contacts.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The _id of each row becomes the PhoneNumber's data id in querySoftphones, and one userId
		// may own several rows.
		db.execSQL("CREATE TABLE " + SOFTPHONES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, number TEXT, subType INTEGER, label TEXT)");
		// With userId as the primary key a contact has at most one extension, which is what lets
		// setExtension overwrite with replace.
		db.execSQL("CREATE TABLE " + EXTENSIONS + " (userId INTEGER PRIMARY KEY, extension TEXT, domain TEXT, account TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The ids of the contacts with softphones, comma separated, or "" when there are none.
	 */
	public String getUserIdsWithSoftphones() {
		StringBuilder ids = new StringBuilder();
		// The first argument asks for distinct rows, so each userId comes once even with several
		// softphones, in ascending order; rows for users 7, 3 and 7 give "3,7".
		Cursor cursor = getReadableDatabase().query(true, SOFTPHONES, new String[] { "userId" }, null, null, null, null, "userId", null);
		try {
			while (cursor.moveToNext()) {
				// The comma goes only between ids, so a single contact gives just its id.
				if (ids.length() > 0)
					ids.append(",");
				ids.append(cursor.getInt(0));
			}
		} finally {
			cursor.close();
		}
		return ids.toString();
	}

	public ArrayList<ContactDataPhoneNumberPair> getAllSoftphones() {
		// A null id leaves out the where clause, so the rows of every contact come back.
		return querySoftphones(null);
	}

	public ArrayList<PhoneNumber> getSoftphonesForUser(int aUserId) {
		ArrayList<PhoneNumber> result = new ArrayList<PhoneNumber>();
		// Only the phone half of each pair is kept, since the contact is already known to the
		// caller.
		for (ContactDataPhoneNumberPair pair : querySoftphones(aUserId))
			result.add(pair.phoneNumber);
		return result;
	}

	private ArrayList<ContactDataPhoneNumberPair> querySoftphones(Integer aUserId) {
		ArrayList<ContactDataPhoneNumberPair> result = new ArrayList<ContactDataPhoneNumberPair>();
		// With an id, the selection binds it as its one argument; ordering by _id returns the rows
		// in insertion order.
		Cursor cursor = getReadableDatabase().query(SOFTPHONES, new String[] { "_id", "userId", "number", "subType", "label" },
				aUserId == null ? null : "userId = ?", aUserId == null ? null : new String[] { String.valueOf(aUserId) }, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				// Column indices follow the projection (0 _id, 1 userId, 2 number, 3 subType, 4
				// label); the number is marked unchanged and the row's _id becomes the data id.
				PhoneNumber phone = new PhoneNumber(PhoneNumber.EPhoneNumberType.eImCustom, cursor.getInt(3), cursor.getString(2), false,
						cursor.getString(4), cursor.getLong(0));
				// The ContactData gets the row's userId; its other two arguments are -1 and null.
				result.add(new ContactDataPhoneNumberPair(new ContactData(cursor.getInt(1), -1, null), phone));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	public void addSoftphone(int aUserId, PhoneNumber aPhone) {
		ContentValues values = new ContentValues();
		values.put("userId", aUserId);
		values.put("number", aPhone.getNumber());
		values.put("subType", aPhone.getSubType());
		values.put("label", aPhone.getSubtypeLabel());
		// Each call adds a new row with an _id from SQLite, so adding the same number twice stores
		// it twice.
		getWritableDatabase().insert(SOFTPHONES, null, values);
	}

	public void deleteAllSoftphonesForUser(int aUserId) {
		getWritableDatabase().delete(SOFTPHONES, "userId = ?", new String[] { String.valueOf(aUserId) });
	}

	public void setExtension(int aUserId, String aExtension, String aDomain, String aAccount) {
		ContentValues values = new ContentValues();
		values.put("userId", aUserId);
		values.put("extension", aExtension);
		values.put("domain", aDomain);
		values.put("account", aAccount);
		// replace removes any row with the same userId before inserting, so a second call
		// overwrites the first.
		getWritableDatabase().replace(EXTENSIONS, null, values);
	}

	public void deleteExtension(int aUserId) {
		getWritableDatabase().delete(EXTENSIONS, "userId = ?", new String[] { String.valueOf(aUserId) });
	}

	/**
	 * The columns of the contact's extension row (extension, domain, account), or null without one.
	 */
	public String[] getExtensionForUser(int aUserId) {
		Cursor cursor = getReadableDatabase().query(EXTENSIONS, new String[] { "extension", "domain", "account" }, "userId = ?",
				new String[] { String.valueOf(aUserId) }, null, null, null);
		try {
			// The primary key allows at most one match; the array follows the projection order
			// that getAccountForUser and getExtensionWithDomainForUser index into.
			return cursor.moveToFirst() ? new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2) } : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The ids of the contacts that have an extension.
	 */
	public ArrayList<Integer> getAllContactsWithExtensions() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = getReadableDatabase().query(EXTENSIONS, new String[] { "userId" }, null, null, null, null, "userId");
		try {
			while (cursor.moveToNext())
				ids.add(cursor.getInt(0));
		} finally {
			cursor.close();
		}
		return ids;
	}

	/**
	 * The account of the contact's extension, or null without one.
	 */
	public String getAccountForUser(int aUserId) {
		String[] extension = getExtensionForUser(aUserId);
		// Index 2 is the account column of the projection.
		return extension != null ? extension[2] : null;
	}

	/**
	 * The extension as extension@domain, the bare extension without a domain, or null.
	 */
	public String getExtensionWithDomainForUser(int aUserId) {
		String[] extension = getExtensionForUser(aUserId);
		// Without extension text the result is null, even when a domain is stored.
		if (extension == null || TextUtils.isEmpty(extension[0]))
			return null;
		return TextUtils.isEmpty(extension[1]) ? extension[0] : extension[0] + "@" + extension[1];
	}
}
