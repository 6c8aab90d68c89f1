package com.lanvino.common.controller.im.rogers.xml;

import android.util.Xml;

import com.lanvino.common.controller.im.rogers.SmsThread;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The threads as the carrier's message store answers them, the most recently active first, each
 * with its newest messages oldest first:
 * {@code <threads apiVersion="2"><thread id="T1" number="5551234"><message .../>...</thread>...</threads>}
 * (messages as in SmsMessagesParsedResult).
 */
public class SmsThreadsParsedResult {
	public int apiVersion;
	/** How many messages were asked for per thread. */
	public int messagesRequested;
	private final ArrayList<SmsThread> mThreads = new ArrayList<SmsThread>();

	public SmsThreadsParsedResult(int aMessagesRequested) {
		messagesRequested = aMessagesRequested;
	}

	public ArrayList<SmsThread> getThreads() {
		return mThreads;
	}

	public void reverseThreads() {
		Collections.reverse(mThreads);
	}

	public static SmsThreadsParsedResult parse(String aXml, int aMessagesRequested) throws XmlPullParserException, IOException, ParseException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(aXml));
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "threads");
		SmsThreadsParsedResult result = new SmsThreadsParsedResult(aMessagesRequested);
		result.apiVersion = Integer.parseInt(parser.getAttributeValue(null, "apiVersion"));
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			parser.require(XmlPullParser.START_TAG, null, "thread");
			SmsThread thread = new SmsThread();
			thread.threadId = parser.getAttributeValue(null, "id");
			thread.number = parser.getAttributeValue(null, "number");
			while (parser.nextTag() == XmlPullParser.START_TAG)
				thread.messages.add(SmsMessagesParsedResult.readMessage(parser));
			result.mThreads.add(thread);
		}
		return result;
	}
}
