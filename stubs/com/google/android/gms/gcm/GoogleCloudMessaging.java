/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which is not served and whose servers
 * cannot be reached. register gives this application one registration token per sender id (the
 * same token for the same sender, a new one for another); an empty sender fails with IOException
 * as GCM does. getMessageType reads the received intent's "message_type" extra, "gcm" (a message)
 * when there is none.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
			throw new IOException("INVALID_SENDER");
		String key = mContext.getPackageName() + "/" + String.join(",", senderIds);
		return "gcm-" + UUID.nameUUIDFromBytes(key.getBytes()).toString();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return (type != null) ? type : MESSAGE_TYPE_MESSAGE;
	}
}
