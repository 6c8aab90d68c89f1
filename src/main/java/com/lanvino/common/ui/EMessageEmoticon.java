package com.lanvino.common.ui;

import android.content.Context;

/** Text emoticons of instant messages and the Unicode characters that show them. */
public enum EMessageEmoticon {
	Smile(":)", "\u263A"),
	Sad(":(", "\u2639"),
	Wink(";)", "\uD83D\uDE09"),
	Grin(":D", "\uD83D\uDE00"),
	Tongue(":P", "\uD83D\uDE1B"),
	Surprise(":O", "\uD83D\uDE2E"),
	Heart("<3", "\u2764");

	private final String mText;
	private final String mUtf8;

	private EMessageEmoticon(String text, String utf8) {
		mText = text;
		mUtf8 = utf8;
	}

	/**
	 * @param toText false turns the text emoticons of message into their characters, true turns
	 *            the characters back into text
	 */
	public static String getMessageWithUTF8Emoticons(Context context, String message, boolean toText) {
		if (message == null)
			return null;
		for (EMessageEmoticon emoticon : values())
			message = toText ? message.replace(emoticon.mUtf8, emoticon.mText) : message.replace(emoticon.mText, emoticon.mUtf8);
		return message;
	}
}
