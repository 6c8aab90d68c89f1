package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * One row per conversation: Type is the ESessionType ordinal, ImAddress the remote address (the
 * room of a group chat, whose participants are in MUCRoom), AccountId the account nickname,
 * ModTime the last change in ms.
 */
public class ImConversationsTable {
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ImConversations ("
				+ "Id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "Type INTEGER, "
				+ "ImAddress TEXT, "
				+ "DisplayName TEXT, "
				+ "ContactId INTEGER, "
				+ "AccountId TEXT, "
				+ "ModTime INTEGER, "
				+ "ExternalId TEXT, "
				+ "MUCRoom TEXT)");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS ImConversations");
		onCreate(db);
	}
}
