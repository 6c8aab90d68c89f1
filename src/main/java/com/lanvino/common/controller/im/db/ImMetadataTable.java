package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Named values of the IM database (e.g. "Migration" = "done" once the history file is moved in).
 */
public class ImMetadataTable {
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ImMetadata (Name TEXT PRIMARY KEY, Value TEXT)");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS ImMetadata");
		onCreate(db);
	}
}
