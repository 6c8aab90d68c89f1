/*
 * Gives Java static access to native LDAP operations: initialising, connecting with server, user
 * and password, disconnecting, searching, counting results and stepping through entries,
 * attributes and values. No method takes or returns a handle, so the connection and any search
 * result exist only in native state, shared by every caller in the process. Each method forwards
 * to the method of the same name in LdapJni_swigJNI and returns its int or String unchanged.
 */
package com.lanvino.common.suainterface.jni;

public class LdapJni_swig {
  public static int LdapInit() {
    return LdapJni_swigJNI.LdapInit();
  }

  public static int LdapConnect(String server, String user, String password) {
    return LdapJni_swigJNI.LdapConnect(server, user, password);
  }

  public static int LdapDisconnect() {
    return LdapJni_swigJNI.LdapDisconnect();
  }

  public static int LdapSearch(String searchBase, String filter, String attributes, int scope) {
    return LdapJni_swigJNI.LdapSearch(searchBase, filter, attributes, scope);
  }

  public static int LdapSearchCount() {
    return LdapJni_swigJNI.LdapSearchCount();
  }

  public static int LdapSearchFirstEntry() {
    return LdapJni_swigJNI.LdapSearchFirstEntry();
  }

  public static int LdapSearchNextEntry() {
    return LdapJni_swigJNI.LdapSearchNextEntry();
  }

  public static String LdapSearchFirstAttribute() {
    return LdapJni_swigJNI.LdapSearchFirstAttribute();
  }

  public static String LdapSearchNextAttribute() {
    return LdapJni_swigJNI.LdapSearchNextAttribute();
  }

  public static String LdapSearchAttributeValues() {
    return LdapJni_swigJNI.LdapSearchAttributeValues();
  }

}
