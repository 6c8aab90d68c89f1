/*
 * Holds the licence server's error answer, read from a parser standing on the Error start tag. The
 * type comes from the type attribute and is null when that is absent; the message is the element's
 * text.
 */
package com.lanvino.common.controller.license.xml.element;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The licence server's refusal: &lt;Error type="LicenseRevokedException"&gt;message&lt;/Error&gt;.
 */
public class Error
{
	private String mType;
	private String mMessage;

	public String getType() { return mType; }
	public String getMessage() { return mMessage; }

	public static Error read( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		parser.require( XmlPullParser.START_TAG, null, "Error" );
		Error error = new Error();
		error.mType = parser.getAttributeValue( null, "type" );
		// nextText returns the text content and leaves the parser on the end tag. It throws if the
		// element contains child elements.
		error.mMessage = parser.nextText();
		return error;
	}
}
