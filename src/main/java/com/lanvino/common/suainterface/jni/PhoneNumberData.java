/*
 * Wraps one native phone-number object, keeping its address as a long, and reads its fields
 * through static natives on PhoneNumberParser_swigJNI. Each getter passes the stored address
 * together with this, which keeps the wrapper reachable for the whole native call, so finalize
 * cannot free the object while the call is running.
 */
package com.lanvino.common.suainterface.jni;

public class PhoneNumberData {
  /**
   * Native address, or 0 once delete has run or when no object was given.
   */
  private long swigCPtr;
  /**
   * True only while this wrapper is responsible for freeing the native object.
   */
  protected boolean swigCMemOwn;

  /**
   * With cMemoryOwn false, delete only drops the pointer and leaves the native object to whoever
   * owns it.
   */
  protected PhoneNumberData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * synchronized so that finalize and an explicit call cannot both pass the checks. The flag is
   * cleared before the native free and the pointer is zeroed afterwards, so a second call does
   * nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        PhoneNumberParser_swigJNI.delete_PhoneNumberData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public int getCountryCode() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getCountryCode(swigCPtr, this);
  }

  public String getNationalSignificantNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getNationalSignificantNumber(swigCPtr, this);
  }

  public String getSubscriberNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getSubscriberNumber(swigCPtr, this);
  }

  public String getExtension() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getExtension(swigCPtr, this);
  }

  public String getNationalFormattedNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getNationalFormattedNumber(swigCPtr, this);
  }

  public String getInternationalFormattedNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getInternationalFormattedNumber(swigCPtr, this);
  }

  public String getLookupNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getLookupNumber(swigCPtr, this);
  }

}
