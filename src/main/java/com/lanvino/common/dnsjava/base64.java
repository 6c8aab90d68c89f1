package com.lanvino.common.dnsjava;

import java.io.ByteArrayOutputStream;

/**
 * A utility class for representing binary data as a base64 encoded string.
 */

public class base64 {

private static final String Base64 =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

/**
 * Convert binary data to a string containing this data in base 64.
 */
public static String
toString(byte [] data)
{
	ByteArrayOutputStream os = new ByteArrayOutputStream();

	// Rounds up to whole 3-byte groups, so 4 input bytes give 2 groups and 8 output characters; an
	// empty array gives an empty string.
	for (int i = 0; i < (data.length + 2) / 3; i++) {
		// -1 marks a position past the end of the data, since real bytes are masked into 0..255.
		short bytes[] = new short[3];
		short six_bit[] = new short[4];

		for (int j = 0; j < 3; j++) {
			if ( (i * 3 + j) < data.length)
				bytes[j] = (short)(data[i * 3 + j] & 0xFF);
			else
				bytes[j] = -1;
		}

		/*
		 * Byte 1 first six bits
		 */
		six_bit[0] = (short)(bytes[0] >> 2);

		/*
		 * Byte 2 six bits: 2 from byte 1 and 4 from byte 2
		 */
		if (bytes[1] == -1)
			six_bit[1] = (short)((bytes[0] & 0x3) << 4);
		else
			six_bit[1] = (short) (((bytes[0] & 0x3) << 4) + (bytes[1] >> 4));

		/* 
		 * Byte 3 six bits: 4 from byte 2 and 2 from byte 3
		 */
		if (bytes[1] == -1) {
			// Index 64 is the '=' padding character at the end of the alphabet.
			six_bit[3] = 64;
			six_bit[2] = 64;
		}
		else {
			if(bytes[2] == -1) {
				six_bit[2] = (short) ((bytes[1] & 0xF) << 2);
				six_bit[3] = 64;
			}
			else {
				six_bit[2] = (short) (((bytes[1] & 0xF) << 2) +
							   (bytes[2] >> 6));
				six_bit[3] = (short) (bytes[2] & 0x3F);
			}
		}

		for (int j = 0; j < 4; j++)
			os.write(Base64.charAt(six_bit[j]));
	}

	// Every character written is ASCII, so the default charset rebuilds the same text.
	return new String(os.toByteArray());
}

/**
 * Convert binary data to a string containing this data in base 64,
 * split into lines of the given length, each starting with the prefix.
 */
public static String
formatString(byte [] array, int lineLength, String prefix, boolean includeQuotes)
{
	String s = toString(array);
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < s.length(); i += lineLength) {
		sb.append(prefix);
		if (i + lineLength >= s.length()) {
			sb.append(s.substring(i));
			if (includeQuotes)
				sb.append(" )");
		} else {
			sb.append(s.substring(i, i + lineLength));
			sb.append("\n");
		}
	}
	return sb.toString();
}

}
