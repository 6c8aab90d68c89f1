/*
 * Static native calls for the XMPP client: init, connect, ping and disconnect, publish and
 * subscription handling, contact add and remove, messages, group chat requests and typing notices.
 * Most return an int status; XmppSendMessage returns a String and setGlobalReference a boolean.
 */
package com.lanvino.common.suainterface.jni;

/**
 * Native entry points behind XmppJni_swig, one per wrapper method, in the wrapper's argument order.
 */
public class XmppJni_swigJNI {
  /**
   * Takes a plain Object, so the compiler does not check which object native code receives.
   */
  public final static native boolean setGlobalReference(Object jarg1);
  public final static native int XmppInit();
  /**
   * One int among six Strings at fixed positions; swapping two Strings still compiles, so a wrong
   * order shows only at run time.
   */
  public final static native int XmppConnect(String jarg1, String jarg2, String jarg3, String jarg4, int jarg5, String jarg6, String jarg7);
  public final static native int XmppPing(String jarg1);
  public final static native int XmppDisconnect(String jarg1);
  public final static native int XmppIsConnected(String jarg1);
  public final static native int XmppPublish(String jarg1, int jarg2, int jarg3, int jarg4, String jarg5);
  public final static native int XmppSubscribe(String jarg1, String jarg2, String jarg3);
  public final static native int XmppSubscriptionAck(String jarg1, String jarg2, int jarg3);
  public final static native int XmppAdd(String jarg1, String jarg2);
  public final static native int XmppAddWithName(String jarg1, String jarg2, String jarg3);
  public final static native int XmppUnsubscribe(String jarg1, String jarg2);
  public final static native int XmppRemove(String jarg1, String jarg2);
  public final static native int XmppCancel(String jarg1, String jarg2);
  public final static native String XmppSendMessage(String jarg1, String jarg2, String jarg3);
  public final static native int XmppSendGCInvite(String jarg1, String jarg2, String jarg3, String jarg4);
  public final static native int XmppSendGCCreationReq(String jarg1, String jarg2);
  public final static native int XmppSendGCLeaveReq(String jarg1, String jarg2);
  public final static native int XmppSendTyping(String jarg1, String jarg2, int jarg3);
}
