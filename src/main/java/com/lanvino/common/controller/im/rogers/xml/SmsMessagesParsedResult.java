package com.lanvino.common.controller.im.rogers.xml;

import com.lanvino.common.controller.im.rogers.SmsMessage;
import com.lanvino.common.controller.im.rogers.SmsSyncController.ESmsMessageDirection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A page of one thread's messages from the carrier's message store, oldest first. Each comes as
 * {@code <message id="VAS-SMS-7" direction="received" date="2026-01-31T23:59:00.000Z">text</message>}
 * (direction "received" or "sent", the date in UTC).
 */
public class SmsMessagesParsedResult {
	/** How many messages were asked for. */
	public int messagesRequested;
	private final ArrayList<SmsMessage> mMessages = new ArrayList<SmsMessage>();

	public SmsMessagesParsedResult(int aMessagesRequested) {
		messagesRequested = aMessagesRequested;
	}

	public ArrayList<SmsMessage> getMessages() {
		return mMessages;
	}

	/** Drops the last message, the newest. */
	public void removeLastMessage() {
		if (!mMessages.isEmpty())
			mMessages.remove(mMessages.size() - 1);
	}

	/** Reads the message element the parser stands on, up to its end tag. */
	static SmsMessage readMessage(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
		parser.require(XmlPullParser.START_TAG, null, "message");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		SmsMessage message = new SmsMessage();
		message.messageId = parser.getAttributeValue(null, "id");
		message.direction = "received".equals(parser.getAttributeValue(null, "direction"))
				? ESmsMessageDirection.eSMSMessageDirectionReceived : ESmsMessageDirection.eSMSMessageDirectionSent;
		message.date = dateFormat.parse(parser.getAttributeValue(null, "date"));
		message.body = parser.nextText();
		return message;
	}
}
