package com.lanvino.common.util.phone;

import com.lanvino.common.suainterface.jni.PhoneNumberData;

/**
 * Number text helpers for the contact search and the number lookup.
 */
public class PhoneNumberUtils {

	/**
	 * Turns the letters of a keypad into its digits ("1-800-FLOWERS" gives "1-800-3569377").
	 */
	public static String convertKeypadLettersToDigits(String input) {
		return android.telephony.PhoneNumberUtils.convertKeypadLettersToDigits(input);
	}

	/**
	 * Keeps only letters and digits ("+1 (22) 333-44" gives "12233344").
	 */
	public static String stripNonAlphaDigits(String input) {
		StringBuilder result = new StringBuilder(input.length());
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (Character.isLetterOrDigit(c))
				result.append(c);
		}
		return result.toString();
	}

	/**
	 * The number as shown to the user: its international format.
	 */
	public static String getFormattedNumber(PhoneNumberData data) {
		return data.getInternationalFormattedNumber();
	}
}
