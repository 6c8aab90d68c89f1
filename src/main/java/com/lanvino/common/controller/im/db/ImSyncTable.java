package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * IMAP sync state per account (AccountId the account's id): the next UID to fetch and the
 * folder's UIDVALIDITY. Exists only in builds with IMAP sync.
 */
public class ImSyncTable {
	public static void onCreate(SQLiteDatabase db, boolean featureImapSync) {
		if (featureImapSync) {
			db.execSQL("CREATE TABLE ImSync (AccountId INTEGER PRIMARY KEY, NextSyncUid INTEGER, ValidUid INTEGER)");
		}
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS ImSync");
		onCreate(db, true);
	}
}
