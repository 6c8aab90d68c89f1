package com.lanvino.common.suainterface.jni;

/**
 * Native entry points of the phone number parser: the parse that builds a PhoneNumberData and the
 * getters and destructor behind the PhoneNumberData proxy.
 */
public class PhoneNumberParser_swigJNI {
  public final static native long PhoneNumberParser_parse(String jarg1, String jarg2);
  public final static native void delete_PhoneNumberData(long jarg1);
  public final static native int PhoneNumberData_getCountryCode(long jarg1, PhoneNumberData jarg1_);
  public final static native String PhoneNumberData_getNationalSignificantNumber(long jarg1, PhoneNumberData jarg1_);
  public final static native String PhoneNumberData_getSubscriberNumber(long jarg1, PhoneNumberData jarg1_);
  public final static native String PhoneNumberData_getExtension(long jarg1, PhoneNumberData jarg1_);
  public final static native String PhoneNumberData_getNationalFormattedNumber(long jarg1, PhoneNumberData jarg1_);
  public final static native String PhoneNumberData_getInternationalFormattedNumber(long jarg1, PhoneNumberData jarg1_);
  public final static native String PhoneNumberData_getLookupNumber(long jarg1, PhoneNumberData jarg1_);
}
