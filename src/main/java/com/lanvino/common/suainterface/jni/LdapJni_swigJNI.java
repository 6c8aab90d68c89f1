package com.lanvino.common.suainterface.jni;

/**
 * Native entry points behind LdapJni_swig. The connection, the last search result and the entry
 * and attribute position within it are held natively.
 */
public class LdapJni_swigJNI {
  public final static native int LdapInit();
  public final static native int LdapConnect(String jarg1, String jarg2, String jarg3);
  public final static native int LdapDisconnect();
  public final static native int LdapSearch(String jarg1, String jarg2, String jarg3, int jarg4);
  public final static native int LdapSearchCount();
  public final static native int LdapSearchFirstEntry();
  public final static native int LdapSearchNextEntry();
  public final static native String LdapSearchFirstAttribute();
  public final static native String LdapSearchNextAttribute();
  public final static native String LdapSearchAttributeValues();
}
