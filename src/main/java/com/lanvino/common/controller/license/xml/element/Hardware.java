package com.lanvino.common.controller.license.xml.element;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * The machine's hardware in a licence request. The client reports no details, so it is an empty
 * element.
 */
public class Hardware
{
	void write( XmlSerializer xml ) throws IOException
	{
		xml.startTag( null, "Hardware" ).endTag( null, "Hardware" );
	}
}
