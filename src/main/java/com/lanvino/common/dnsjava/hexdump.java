/*
 * Formats a byte range as uppercase hex pairs after a length and header label, wrapping rows and
 * indenting each continuation with tabs to the column where the first row starts.
 */
package com.lanvino.common.dnsjava;

public class hexdump {
private static final char hex[] = "0123456789ABCDEF".toCharArray();

public
hexdump() {}

public static String
dump(String header, byte [] array, int offset, int length) {
	StringBuffer sb = new StringBuffer();
	sb.append(length + "b");
	if (header != null)
		 sb.append(" (" + header + ")");
	sb.append(':');
	// Rounds up to the next tab stop past the label; "4b:" gives (3+8)&~7 = 8.
	int lineStart = (sb.toString().length() + 8) & ~7;

	sb.append('\t');
	int width = 80 - lineStart;
	// Each byte takes three characters, so lineStart 8 gives 72/3 = 24 bytes per row.
	width = (width) / 3;

	for (int i = 0; i < length; i++) {
		if (i != 0 && (i % width) == 0) {
			sb.append('\n');
			for (int j = 0; j < lineStart/8; j++)
				sb.append('\t');
		}
		int b = array[i+offset] & 0xFF;
		sb.append(hex[b >> 4]);
		sb.append(hex[b & 0xf]);
		sb.append(' ');
	}
	sb.append('\n');

	return sb.toString();
}

public static String
dump(String header, byte [] array) {
	return dump(header, array, 0, array.length);
}

}
