/*
 * Converts between the licence server's XML documents and the element classes, using Android's
 * XmlSerializer and XmlPullParser. serializeRequest opens a UTF-8 document, lets the request write
 * its own elements and returns the text. The two parse methods share open, which places a pull
 * parser on the root start tag before ClientLicense.read or Error.read checks and reads it.
 */
package com.lanvino.common.controller.license.xml;

import android.util.Xml;

import com.lanvino.common.controller.license.xml.element.ClientLicense;
import com.lanvino.common.controller.license.xml.element.Error;
import com.lanvino.common.controller.license.xml.element.LicenseRequest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * The licence server's documents: the request the client posts, and the two answers, a licence
 * (HTTP 200) or an error.
 */
public class LicenseParser
{
	public static String serializeRequest( LicenseRequest request ) throws IOException
	{
		StringWriter writer = new StringWriter();
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput( writer );
		xml.startDocument( "UTF-8", null );
		request.write( xml );
		xml.endDocument();
		return writer.toString();
	}

	public static ClientLicense parseResponse( String document ) throws XmlPullParserException, IOException
	{
		return ClientLicense.read( open( document ) );
	}

	public static Error parseError( String document ) throws XmlPullParserException, IOException
	{
		return Error.read( open( document ) );
	}

	private static XmlPullParser open( String document ) throws XmlPullParserException, IOException
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput( new StringReader( document ) );
		// nextTag skips the XML declaration and whitespace and stops on the root start tag, which
		// the element readers require. It throws if any other content comes first.
		parser.nextTag();
		return parser;
	}
}
