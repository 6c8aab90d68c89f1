package com.lanvino.common.controller.im.rogers.xml;

import android.util.Xml;

import com.lanvino.common.controller.im.rogers.SmsMessage;
import com.lanvino.common.controller.im.rogers.SmsSyncController.ESmsMessageDirection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A page of one thread's messages as the carrier's message store answers it, oldest first:
 * {@code <messages apiVersion="2"><message id="VAS-SMS-7" direction="received" date="2026-01-31T23:59:00.000Z">text</message>...</messages>}
 * (direction "received" or "sent", the date in UTC).
 */
public class SmsMessagesParsedResult {
	public int apiVersion;
	/** How many messages were asked for. */
	public int messagesRequested;
	private final ArrayList<SmsMessage> mMessages = new ArrayList<SmsMessage>();

	public SmsMessagesParsedResult(int aMessagesRequested) {
		messagesRequested = aMessagesRequested;
	}

	public ArrayList<SmsMessage> getMessages() {
		return mMessages;
	}

	/** Drops the newest message, the one the page was asked from. */
	public void removeLastMessage() {
		if (!mMessages.isEmpty())
			mMessages.remove(mMessages.size() - 1);
	}

	public static SmsMessagesParsedResult parse(String aXml, int aMessagesRequested) throws XmlPullParserException, IOException, ParseException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(aXml));
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "messages");
		SmsMessagesParsedResult result = new SmsMessagesParsedResult(aMessagesRequested);
		result.apiVersion = Integer.parseInt(parser.getAttributeValue(null, "apiVersion"));
		while (parser.nextTag() == XmlPullParser.START_TAG)
			result.mMessages.add(readMessage(parser));
		return result;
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
