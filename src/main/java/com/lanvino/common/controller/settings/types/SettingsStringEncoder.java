package com.lanvino.common.controller.settings.types;

/**
 * Escapes a separator inside values that are joined with it: the escape sequence is doubled and
 * the separator is written as the escape sequence followed by "s".
 */
public class SettingsStringEncoder {

	public static String encodeSeparator(String value, String separator, String escape) {
		return value.replace(escape, escape + escape).replace(separator, escape + "s");
	}

	public static String decodeSeparator(String value, String separator, String escape) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < value.length()) {
			if (value.startsWith(escape + escape, i)) {
				sb.append(escape);
				i += 2 * escape.length();
			} else if (value.startsWith(escape + "s", i)) {
				sb.append(separator);
				i += escape.length() + 1;
			} else {
				sb.append(value.charAt(i));
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * Only the hidden "_secure" branding variants would need this, and none is shipped: it always
	 * fails, so the callers fall back to the plain files.
	 */
	public static byte[] decrypt(byte[] data) {
		throw new UnsupportedOperationException("Encrypted branding is not supported.");
	}
}
