package com.lanvino.common.util;

import android.content.Intent;
import android.telephony.PhoneNumberUtils;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static class providing methods for checking validity of entered values.
 *
 */
public class Validator {
    /**
     * An optional sign followed by one or more digits. "+12" and "-3" match, but "", "1.5" and "
     * 7" do not.
     */
    private final static Pattern patternNumeric = Pattern.compile("^[+-]?\\d+$");

    /**
     * Checks if value is numeric.
     * @param value string to check
     * @return true if value contains only numeric char
     */
    public static boolean isNumeric(String value) {
        Matcher m = patternNumeric.matcher(value);
        return m.matches();
    }

    /**
     * Checks if value is valid integer with given min and max.
     * @param value string to check.
     * @param min min accepted value.
     * @param max max accepted value.
     * @return true if value is integer in range of <min;max>
     */
    public static boolean isValidInteger(String value, int min, int max) {
        boolean result = false;
        if (isNumeric(value)) {
            try {
                // isNumeric accepts any number of digits, so a value like "99999999999" reaches
                // this line. parseInt throws on overflow, and the catch turns that into false.
                final int i = Integer.parseInt(value);
                if (i >= min && i <= max) {
                    result = true;
                }
            } catch (Exception e) { // just in case integer is not valid
            }
        }
        return result;
    }


    /**
     * Checks if value is valid rtp port number
     * @param value string to check
     * @return true if value represents rtp port number
     */
    public static boolean isValidRtpPort(String value) {
        // The parse is reached only after isValidInteger has succeeded, so it cannot throw. Keep
        // this operand order. Only even ports from 1024 to 65535 pass.
        return isValidInteger(value, 1024, 65535) && (Integer.parseInt(value) % 2 == 0);
    }


    private final static Pattern patternIpAddr = Pattern.compile(
                                                                "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
                                                                        "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");

    /**
     * Checks if value is valid ip address
     * @param value string to check
     * @return true if value represents valid IP address
     */
    public static boolean isValidIpAddress(String value) {
        Matcher m = patternIpAddr.matcher(value);
        return m.matches();
    }

    private final static Pattern patternHostName = Pattern.compile("(?i)^(?=.*?[a-z])(?!\\.)[a-z\\d.-]*[a-z\\d]$");

    /**
     * Checks if value is valid host name
     * @param value string to check
     * @return true if value represents host name
     */
    public static boolean isValidHostName(String value) {
        Matcher m = patternHostName.matcher(value);
        return m.matches();
    }


    private final static Pattern patternIPAddressPort = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
            "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?):" + "(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$");

    /**
     * Checks whether given value represents valid IPAddress:Port combination
     * @param value String to check
     * @return true if value represents valid combination
     */
    public static boolean isValidIPAddressPortCombination(String value) {
        Matcher m = patternIPAddressPort.matcher(value);
        return m.matches();
    }

    // Also matches an empty host
    private final static Pattern patternHostPort = Pattern.compile("^(?i)^(((?=.*?[a-z])(?!\\.)[a-z\\d.-]*[a-z\\d]+)?)" +
            "(\\:)(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$");

    private final static Pattern patternUSAPhoneNumber = Pattern.compile("((\\(\\d{3}\\) ?)(\\d{3}-))?\\d{3}-\\d{4}");

    /**
     * Checks whether given value represents valid Host:Port combination
     * @param value String to check
     * @return true if value represents valid combination
     */
    public static boolean isValidHostPortCombination(String value) {
        Matcher m = patternHostPort.matcher(value);
        return m.matches();
    }

    /**
     * Checks whether specified value represents valid nickname
     * @param value String to check
     * @return true if value represents valid nickname (now any)
     */
    public static boolean isValidNickname(String value) {
        int len = value.length();

        Log.d("Validator", "isValidNickname: " + value);
        return (len>0);
    }

    /**
     * Checks whether specified value represents valid display name
     * @param value String to check
     * @return true if value represents valid display name
     */
    public static boolean isValidDisplayName(String value) {
        int n = value.length();
        char c;

        for (int i = 0; i < n; i++) {
            c = value.charAt(i);
            // The MTT branch uses Character.isLetterOrDigit, which accepts non-ASCII letters. The
            // other branch allows ASCII only. An empty name passes in both branches.
            if (Utils.isMTT()) {
                if (! Character.isLetterOrDigit(c)) {
                    if ("_-. ".indexOf(c) == -1) {
                        return false;
                    }
                }
            } else {
                if ( !(
                       (c >= 'A' && c <= 'Z') ||   // uppercase alpha
                       (c >= 'a' && c <= 'z') ||   // lowercase alpha
                       (c >= '0' && c <= '9') ||   // numberic
                       ("_-. ".indexOf(c) != -1) // allow _-. and space
                       )
                     ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Validates UserName.
     * @param name UserName to be validated
     * @return true for valid UserName
     */
    public static boolean isValidUserName(String name) {
        return validateUserAndAuthName(name, false);
    }

    /**
     * Validates AuthName.
     * @param name AuthName to be validated
     * @return true for valid AuthName
     */
    public static boolean isValidAuthName(String name) {
        return validateUserAndAuthName(name, true);
    }

    private static final String USERNAME_NON_SPECIAL_CHARS = "-_.!~*'()";
    private static final String VALID_SPECIAL_CHARS = "&=+$,;?/";
    private static final String AUTHNAME_SPECIAL_CHARS = "@";

    // Accepts a non-empty trimmed name made of alphanumerics and the allowed special chars;
    // auth names may also contain '@'
    private static boolean validateUserAndAuthName(String name, boolean isAuthName) {
        boolean ret = false;
        // Only surrounding whitespace is ignored. A space inside the name rejects it, and so does
        // a name that is blank after trimming.
        name = name.trim();
        final int len = name.length();
        char ch;
        if (len != 0) {
            // '@' is allowed only in auth names.
            final String validSpecialChars = VALID_SPECIAL_CHARS + (isAuthName ? AUTHNAME_SPECIAL_CHARS : "");
            ret = true;
            for (int i = 0; i < len; i++) {
                ch = name.charAt(i);
                if (
                        ('a' <= ch && ch <= 'z') ||
                        ('A' <= ch && ch <= 'Z') ||
                        ('0' <= ch && ch <= '9') ||
                        (validSpecialChars.indexOf(ch) > -1 ) ||
                        (USERNAME_NON_SPECIAL_CHARS.indexOf(ch) > -1)
                    ) {
                    continue;
                } else {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    // Characters allowed in phone numbers besides letters and digits
    private final static String m_validPhoneChars =
                                            "_+-*#." +
                                            "," + // pause
                                            "@" +
                                            "()" +
                                            "pw" + // pause and wait
                                            " " +
                                            "/" +
                                            "$";



    /**
     * Checks whether specified value represents valid phone number.
     * @param value String to check
     * @return true if value represents valid Phone number:
     */
    public static boolean isValidPhoneNumber(String value) {
        boolean ret = false;
        // All ASCII letters count as valid, which is why 'p' and 'w' in the allowed set are never
        // reached here.
        String numToTest = value.toLowerCase(Locale.getDefault());
        final int n = numToTest.length();
        char c;
        int countDigits = 0;
        int countValidSyntax = 0;

        for (int i = 0; i < n; i++) {
            c = numToTest.charAt(i);
            if (c >= '0' && c <= '9') {
                ++countDigits;
            } else if (c >= 'a' && c <= 'z') {
                ++countValidSyntax;
            } else if (m_validPhoneChars.indexOf(c) != -1) {
                // Spaces and '@' are allowed but not counted. A value made only of them, such as "
                // @ ", returns false, and so does an empty value.
                if (c == ' ' || c == '@') {
                    continue;
                }
                ++countValidSyntax;
            } else {
                // One character outside the allowed set rejects the whole value.
                return ret;
            }
        }

        if (countDigits > 0 || countValidSyntax > 0) {
            ret = true;
        }

        return ret;
    }

    /**
     * Judge whether the specified number is a emergency number.
     * The given list is checked first, then the PhoneNumberUtils api provided by Android platform is used.
     * @param list known emergency numbers, may be null
     * @param numberToTest
     * @return true for emergency number
     */
    public static boolean isEmergencyNumber(List<String> list, String numberToTest) {

        boolean result = false;

        if (numberToTest == null) {
            Log.e("Validator", "Invalid number!");
            return result;
        }

        Log.d("Validator", "isEmergencyNumber: " + numberToTest);

        if (list != null) {
            for (int i = 0; i < list.size(); i ++) {
                Log.d("Validator", "compare " + list.get(i).trim() + " with " + numberToTest.trim());
                // The list is compared trimmed and case-insensitive, on the full value and before
                // any "@domain" is removed.
                if (list.get(i).trim().equalsIgnoreCase(numberToTest.trim())) {
                    Log.d("Validator", "It is true");
                    result = true;
                    return result;
                }
            }
        }

        int atPos = numberToTest.indexOf('@');
        if (atPos > -1) {
            // Only the user part before '@' is passed to the platform check.
            numberToTest = numberToTest.substring(0, atPos).trim();
        }

        // Skip the OS check when the number has no dialable digit
        boolean noNumericDigit = true;
        for (int i = 0; i < numberToTest.length(); i ++) {
            if (PhoneNumberUtils.isReallyDialable(numberToTest.charAt(i))) {
                Log.d("Validator", "Found a dialable digit: " + numberToTest.charAt(i));
                noNumericDigit = false;
                break;
            }
        }
        // isReallyDialable accepts digits, '*', '#' and '+'. A name like "sos@host" has none of
        // these, so it returns false without asking the OS.
        if (noNumericDigit) {
            Log.d("Validator", "No dialable digit. Regard it non-emergency number");
            return result;
        }

        Log.d("Validator", "Check by OS: " + numberToTest);

        result = PhoneNumberUtils.isEmergencyNumber(numberToTest);

        Log.d("Validator", "It is " + result);

        return result;
    }

    /**
     * Judge whether the specified address is anonymous internet techonology address
     * @param address SIP URI which needs to be validated
     * @return true if the address is anonymous
     */
    public static boolean isAnonymousAddress(String address) {
        boolean result = false;
        if (address == null) {
            Log.e("Validator", "isAnonymousAddress: Null address!");
        } else {
            String[] addressArray = address.split("@");
            if (addressArray.length >= 2) {
                if (addressArray[1].equalsIgnoreCase("anonymous.invalid")) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Normalizes a SIP address.
     * All spaces are removed. If the address contains '@', the first non-empty part is taken as the user
     * and the last following non-empty part as the domain; otherwise the whole address is the user.
     * If the user part is a phone number made of digits and format characters only,
     * the format characters are removed.
     * For example:
     *   "bob@sip.example" --> "bob@sip.example"
     *   "(408) 555-0101" --> "4085550101"
     *   "408.55 5.0101" --> "4085550101"
     * @param address SIP URI
     * @return user and domain part of SIP URI
     */
    public static String cleanSipUri(String address) {
        if (address == null || address.trim().isEmpty()) {
            return "";
        }

        String user = null;
        String domain = null;

        // Remove all spaces in the address anyway
        address = address.replaceAll(" ", "");

        // If it contains '@'
        if (address.contains("@")) {
            // The first non-empty token becomes the user, and every later non-empty token
            // overwrites the domain, so the last one wins. "a@b@c" gives user "a" and domain "c".
            // "@sip.example" gives user "sip.example" and no domain.
            for (String token : address.split("@")) {
                if (token == null || token.isEmpty() || user != null) {
                    if (token != null && ! token.isEmpty()) {
                        domain = token;
                    }
                    continue;
                }
                user = token;
            }
        }

        // no user part found, use the whole address
        if (user == null || user.isEmpty()) {
            user = address;
        }

        if (domain == null) {
            domain = "";
        }

        // Sanitized and numeric forms are equal only when the user holds nothing but digits and
        // the format characters "-.,() /". For "(408)555-0101" both give "4085550101", so it is
        // stripped. "+14085550101" keeps its '+' and "bob" keeps its letters, so both stay
        // unchanged.
        if (!getSanitizedPhoneNumber(user).isEmpty() && getSanitizedPhoneNumber(user).equalsIgnoreCase(getNumericPhoneNumber(user))) {
            user = getSanitizedPhoneNumber(user);
        }

        if (! domain.isEmpty()) {
            user = user + "@" + domain;
        }

        return user;
    }



    public static String getSanitizedPhoneNumber(String s) {
        if (!isValidPhoneNumber(s)) {
            return "";
        }
        final int lengthVal = s.length();
        StringBuilder sanitizedPhoneNumber = new StringBuilder(lengthVal);
        char ch;

        for (int i = 0; i < lengthVal; i++) {
            ch = s.charAt(i);
            if (!("-.,() /".indexOf(ch) > -1)) {
                sanitizedPhoneNumber.append(ch);
            }
        }

        return sanitizedPhoneNumber.toString();
    }

    public static String getNumericPhoneNumber(String s) {
        if (!isValidPhoneNumber(s)) {
            return "";
        }

        final int lengthVal = s.length();
        StringBuilder numericPhoneNumber = new StringBuilder(lengthVal);
        char ch;

        for (int i = 0; i < lengthVal; i++) {
            ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') {
                numericPhoneNumber.append(ch);
            }
        }
        return numericPhoneNumber.toString();
    }

    public static String getMetaswitchFormattedNumber(String value) {

        String val = getNumericPhoneNumber(value);
        StringBuilder stripVal = new StringBuilder(val);
        int length = stripVal.length();
        StringBuilder sb = new StringBuilder(length+4);
        // A value starting with '#' or '*', a value of one character, or a value with no digits is
        // returned unchanged. Otherwise the result is rebuilt from digits only, so letters and
        // format characters are dropped.
        if(length>0 && value.length()>1 && !(value.substring(0,1).equals("#")) && !(value.substring(0,1).equals("*"))){
            if (length > 3) {
                // An international prefix "011" followed by country code 1 is turned into a
                // leading "1" with 10 digits left. "01114085550101" gives "1(408) 555-0101".
                if (length == 14 && stripVal.substring(0, 3).equals("011")) {
                    if (stripVal.substring(3, 4).equals("1")) {
                        stripVal.delete(0, 4);
                        sb.append("1");
                        length = length - 4;
                    }
                } else if (length == 11 && stripVal.substring(0, 1).equals("1")) {
                    stripVal.delete(0, 1);
                    sb.append("1");
                    length = length - 1;
                }
            }
            if(length == 11 && stripVal.substring(0, 1).equals("1")) {
                stripVal.delete(0, 1);
                sb.append("1");
                length = length - 1;
            }

            // Ten digits are formatted as "(AAA) BBB-CCCC", for example "(408) 555-0101".
            if (length == 10) {
                sb.append("(" + stripVal.substring(0, 3) + ") ");
                stripVal.delete(0, 3);
                length = length - 3;
                sb.append(stripVal.substring(0, 3) + "-");
                stripVal.delete(0, 3);
                sb.append(stripVal.substring(0, 4));
                stripVal.delete(0, 4);
                length = length - 4 - 3;
            } else if (length == 7) {
                sb.append(stripVal.substring(0, 3) + "-");
                stripVal.delete(0, 3);
                length = length - 3;
                sb.append(stripVal.substring(0, 4));
                stripVal.delete(0, 4);
                length = length - 4;
            } else {
                // Any other digit count is emitted as raw digits, after any "1" already added.
                sb.append(stripVal);
            }
            value = sb.toString();
        }
        return value;
    }

    /*
     * Registration Interval is restricted to be within 30 to 3600 seconds
     */
    public static boolean isValidRegistrationInterval(String interval) {
        return isValidInteger(interval, 30, 3600);
    }


    /**
     * Letters and numbers are only allowed to be the LK key phrase  (no spaces)
     * @param LK
     * @return
     */
    public static boolean isValidEnteredLK(String LK)
    {
        // '*' allows an empty key.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9]*$");

        Matcher m = pattern.matcher(LK);
        return m.matches();
    }

    /**
     * Checks whether the action is a view or call action and the intent uses one of the supported call schemes.
     * @param action
     * @param intent
     * @return
     */
    public static boolean isValidCounterPathScheme(String action, Intent intent) {
        boolean result = false;
        if (action == null || intent == null) {
            return result;
        }

        String[] schemeList = {
            "cpctel", "tel", "sip", Utils.getResourceString("CallIntentScheme1"), Utils.getResourceString("CallIntentScheme2"), Utils.getResourceString("CallIntentScheme3")
        };

        // Actions and schemes are compared case-insensitively, and a null scheme is rejected
        // before the loop.
        if ((action.equalsIgnoreCase(Intent.ACTION_VIEW) || action.equalsIgnoreCase(Intent.ACTION_CALL) ||
                action.equalsIgnoreCase("com.lanvino.voip.action.CALL_NATIVE_PROMPT")) &&
                intent.getScheme() != null) {
            for (String scheme : schemeList) {
                if (intent.getScheme().equalsIgnoreCase(scheme)) {
                    return true;
                }
            }
        }

        return result;
    }

    /**
     * Reverse the number from least significant digit to most, keeping only digits, '#' and '*';
     * a leading zero is dropped when the input is longer than 7 characters.
     */
    public static String getNumberForPhoneLookup(String number) {
        StringBuilder result = new StringBuilder(number.length());
        final int n = number.length();

        // The digits are walked from last to first, so the lookup key starts at the least
        // significant digit. "+1 (408) 555-0101" gives "10105558041".
        for(int i = n-1; i >= 0; --i){
            final char c = number.charAt(i);
            if (((c >= '0' && c <= '9') || c == '#' || c == '*') ){
                // n counts every character, format characters included. A '0' at index 0 is
                // dropped only when n is over 7: "04085550101" gives "1010555804", while "0123"
                // gives "3210".
                if(i > 0 || n <= 7 || c != '0') //Allow leading zero until number is shorter then 7 digits.
                    result.append(c);
            }
        }

        return result.toString();
    }

    public static boolean containsCharacters(String number) {
    	int letters = 0;
    	for(int i = number.length()-1; i >= 0; --i){
	        final char c = number.charAt(i);
	        // Only ASCII letters count, and digits and symbols are ignored.
	        if ((c>='a' && c<='z') || (c>='A' && c<='Z')){
	        	letters++;
            }
    	}
	    return (letters > 0);
    }

    public static boolean isValidColorString(String colorStr) {
    	boolean result = false;
    	int length = colorStr.length();
    	// Any hex digits pass, whatever the length, and an empty string returns true.
    	for (int i = 0; i < length; i++) {
    		char ch = colorStr.charAt(i);
    		if (!((ch >= '0' && ch <= '9') ||
    			  (ch >= 'a' && ch <= 'f') ||
    			  (ch >= 'A' && ch <= 'F'))) {
    			return result;
    		}
    	}
    	result = true;
    	return result;
    }

    /*
     * Strip off any characters like +, white spaces and  - from number
     */
    public static String sanitizeNumber(String source) {
      // When none of '+', ' ' or '-' is present, the same string is returned. "+1 408-555" gives
      // "1408555".
      if((source.indexOf("+") >= 0) || (source.indexOf(" ") >= 0) || (source.indexOf("-") >= 0)) {
        int num=0;
        String val = "";
        while(num < source.length()) {
          if((source.substring(num, num+1).compareTo("+")!=0) && (source.substring(num, num+1).compareTo(" ")!=0)
              && (source.substring(num, num+1).compareTo("-")!=0)) {
            val = val.concat(source.substring(num, num+1));
          }
          num++;
        }
        return val;
      }
      else {
        return source;
      }
    }
}
