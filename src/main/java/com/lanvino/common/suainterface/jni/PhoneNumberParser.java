package com.lanvino.common.suainterface.jni;

/**
 * Parses a dialled or stored number into a PhoneNumberData, whose constructor is reachable only
 * from this package. regionCode is the two-letter country used for numbers without a leading '+'.
 * A number that does not parse gives data with country code -1.
 */
public class PhoneNumberParser {
  public static PhoneNumberData parse(String number, String regionCode) {
    return new PhoneNumberData(PhoneNumberParser_swigJNI.PhoneNumberParser_parse(number, regionCode), true);
  }
}
