/*
 * Each parse stores its result under a new handle taken from a counter that reset never rewinds.
 * The result is null when the text is null, fails to parse or is not a possible number. Every
 * getter looks the handle up and gives -1 or an empty string for a null result or a deleted
 * handle. An empty or null region is parsed as ZZ, the unknown region.
 */
package sipstack;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.suainterface.jni.PhoneNumberParser_swigJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native phone number parser (not the real one): a Robolectric shadow of
 * PhoneNumberParser_swigJNI that hands the parsing to libphonenumber. A number that does not parse
 * into a possible number keeps country code -1 and empty fields. The lookup number is the E.164
 * form, with "X" and the extension when there is one.
 */
@Implements(value = PhoneNumberParser_swigJNI.class, isInAndroidSdk = false)
public class ShadowPhoneNumberParser_swigJNI {
    private static final Map<Long, PhoneNumber> numbers = new HashMap<Long, PhoneNumber>();
    private static long nextHandle = 1;

    @Resetter
    public static synchronized void reset() {
        numbers.clear();
    }

    @Implementation
    protected static synchronized long PhoneNumberParser_parse(String number, String regionCode) {
        PhoneNumber parsed = null;
        try {
            if (number != null) {
                parsed = util().parse(number, regionCode == null || regionCode.isEmpty() ? "ZZ" : regionCode.toUpperCase(java.util.Locale.ROOT));
                parsed = util().isPossibleNumber(parsed) ? parsed : null;
            }
        } catch (NumberParseException e) {
            parsed = null;
        }
        numbers.put(nextHandle, parsed);
        return nextHandle++;
    }

    @Implementation
    protected static synchronized void delete_PhoneNumberData(long ptr) {
        numbers.remove(ptr);
    }

    private static PhoneNumberUtil util() {
        return PhoneNumberUtil.getInstance();
    }

    private static synchronized PhoneNumber number(long ptr) {
        return numbers.get(ptr);
    }

    @Implementation
    protected static int PhoneNumberData_getCountryCode(long ptr, PhoneNumberData self) {
        PhoneNumber n = number(ptr);
        return n == null ? -1 : n.getCountryCode();
    }

    @Implementation
    protected static String PhoneNumberData_getNationalSignificantNumber(long ptr, PhoneNumberData self) {
        PhoneNumber n = number(ptr);
        return n == null ? "" : util().getNationalSignificantNumber(n);
    }

    /** The national number without its area or network code. */
    @Implementation
    protected static String PhoneNumberData_getSubscriberNumber(long ptr, PhoneNumberData self) {
        PhoneNumber n = number(ptr);
        return n == null ? "" : util().getNationalSignificantNumber(n).substring(util().getLengthOfNationalDestinationCode(n));
    }

    @Implementation
    protected static String PhoneNumberData_getExtension(long ptr, PhoneNumberData self) {
        PhoneNumber n = number(ptr);
        return n == null ? "" : n.getExtension();
    }

    @Implementation
    protected static String PhoneNumberData_getNationalFormattedNumber(long ptr, PhoneNumberData self) {
        PhoneNumber n = number(ptr);
        return n == null ? "" : util().format(n, PhoneNumberFormat.NATIONAL);
    }

    @Implementation
    protected static String PhoneNumberData_getInternationalFormattedNumber(long ptr, PhoneNumberData self) {
        PhoneNumber n = number(ptr);
        return n == null ? "" : util().format(n, PhoneNumberFormat.INTERNATIONAL);
    }

    @Implementation
    protected static String PhoneNumberData_getLookupNumber(long ptr, PhoneNumberData self) {
        PhoneNumber n = number(ptr);
        if (n == null) {
            return "";
        }
        String e164 = util().format(n, PhoneNumberFormat.E164);
        return n.hasExtension() ? e164 + "X" + n.getExtension() : e164;
    }
}
