package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * One row per message of a conversation: Incoming is the EInstantMessageType ordinal, Time in ms,
 * Read, Pending and Delivery 0 or 1, SyncUid the IMAP UID, ExternalId the protocol's or store's id
 * (NULL for a local message).
 */
public class ImMessagesTable {
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ImMessages ("
				+ "Id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ConversationId INTEGER, "
				+ "Incoming INTEGER, "
				+ "Read INTEGER, "
				+ "Time INTEGER, "
				+ "Message TEXT, "
				+ "SyncUid INTEGER, "
				+ "Pending INTEGER, "
				+ "Delivery INTEGER, "
				+ "ExternalId TEXT)");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS ImMessages");
		onCreate(db);
	}
}
