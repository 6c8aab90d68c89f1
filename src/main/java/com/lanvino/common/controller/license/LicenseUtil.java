package com.lanvino.common.controller.license;

import com.lanvino.common.util.Utils;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LicenseUtil  {

private static final char[] HEX_DIGITS = {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
};

/**
 * Computes the SHA-1 digest of the given bytes
 * @param message
 * @return
 */
public static byte[] digestMessage(byte[] message) {
    try {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        byte[] bytes = message;
        sha.update(bytes, 0, bytes.length);
        return sha.digest();
    } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
    }
}

public static String encodeBase16(byte[] binaryData) {
    char[] chars = new char[binaryData.length * 2];
    for (int i = 0; i < binaryData.length; ++i) {
        chars[i * 2] = HEX_DIGITS[(binaryData[i] & 0xF0) >>> 4];
        chars[i * 2 + 1] = HEX_DIGITS[binaryData[i] & 0x0F];
    }
    return new String(chars);
}

public static String digestMessageAndEncode(String value) {
    return encodeBase16(digestMessage(value.getBytes()));
}

/**
 * Whether a trial build is past its trial: the build date (yyyy-MM-dd) plus trialDays days lies
 * before now. Throws when the build date or trialDays cannot be read.
 */
public static boolean isTrialExpired(String trialDays)
{
	String bd = Utils.getBuildDate();
	int year = Integer.parseInt(bd.substring(0, 4));
	int month = Integer.parseInt(bd.substring(5, 7));
	int day = Integer.parseInt(bd.substring(8, 10));

	Calendar c = new GregorianCalendar();
	Date d = c.getTime();
	c.set(year, month - 1, day, 0, 0, 0);
	c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(trialDays));
	Date expireDate = c.getTime();
	return d.after(expireDate);
}

/**
 * Returns the application's base license type.
 * It is told by single character located at 5th position of "commLogDateFormat" string resource
 *
 *  - ' ' represents trial product
 *  - '-' represents Android Market product
 *  - '/' represents CounterPath licensed product
 *  - anything else represents free product
 *
 * @return application's base license type
 */
public static EBaseLicenseType getAppBaseLicenseType()
{
	String commLogDateFormat = Utils.getResourceString( "commLogDateFormat" );
	char licenseNameCharacter = commLogDateFormat.charAt( 4 );
	if( licenseNameCharacter==(char)32 )
	{
		return EBaseLicenseType.eTrial;
	}
	else if( licenseNameCharacter==(char)45 )
	{
		return EBaseLicenseType.eAndroidMarket;
	}
	else if( licenseNameCharacter==(char)47 )
	{
		return EBaseLicenseType.eCounterpath;
	}
	else
	{
		return EBaseLicenseType.eFree;
	}
}

}
