package com.lanvino.common.controller.license.xml.element;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The licence server's grant: when the licence expires (epoch seconds), when to check it again,
 * and for licence tracking how long (seconds) before reporting the same address again.
 */
public class ClientLicense
{
	/**
	 * When the client checks the licence again.
	 */
	public static class Refresh
	{
		private long mInitialCheckDelaySeconds;
		private long mMinimumCheckIntervalSeconds;
		private long mCheckIntervalRangePercent;

		public long getInitialCheckDelaySeconds() { return mInitialCheckDelaySeconds; }
		public long getMinimumCheckIntervalSeconds() { return mMinimumCheckIntervalSeconds; }
		public long getCheckIntervalRangePercent() { return mCheckIntervalRangePercent; }
	}

	private long mExpires;
	private int mDuration;
	private Refresh mRefresh = new Refresh();

	public long getExpires() { return mExpires; }
	public int getDuration() { return mDuration; }
	public Refresh getRefresh() { return mRefresh; }

	/**
	 * Reads &lt;ClientLicense expires duration&gt;&lt;Refresh initialCheckDelaySeconds
	 * minimumCheckIntervalSeconds checkIntervalRangePercent/&gt;&lt;/ClientLicense&gt; from the
	 * parser standing on its start tag.
	 */
	public static ClientLicense read( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		parser.require( XmlPullParser.START_TAG, null, "ClientLicense" );
		ClientLicense license = new ClientLicense();
		license.mExpires = number( parser, "expires" );
		license.mDuration = (int) number( parser, "duration" );
		while( parser.nextTag() == XmlPullParser.START_TAG )
		{
			if( "Refresh".equals( parser.getName() ) )
			{
				license.mRefresh.mInitialCheckDelaySeconds = number( parser, "initialCheckDelaySeconds" );
				license.mRefresh.mMinimumCheckIntervalSeconds = number( parser, "minimumCheckIntervalSeconds" );
				license.mRefresh.mCheckIntervalRangePercent = number( parser, "checkIntervalRangePercent" );
			}
			parser.nextText();
		}
		return license;
	}

	private static long number( XmlPullParser parser, String attribute )
	{
		String value = parser.getAttributeValue( null, attribute );
		return value == null ? 0 : Long.parseLong( value );
	}
}
