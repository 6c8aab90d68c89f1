/*
 * Gives Java a static facade over XmppJni_swigJNI. Each method passes its arguments straight to
 * the native call of the same name and returns its result unchanged. Apart from
 * setGlobalReference, XmppInit and XmppConnect, every method takes an account string as its first
 * argument. Results are native int codes, except for setGlobalReference, which returns a boolean,
 * and XmppSendMessage, which returns a String.
 */
package com.lanvino.common.suainterface.jni;

public class XmppJni_swig {

	public static boolean setGlobalReference(Object globalReference) {
		return XmppJni_swigJNI.setGlobalReference(globalReference);
	}

	public static int XmppInit() {
		return XmppJni_swigJNI.XmppInit();
	}

	/**
	 * The host, domain, jid, password, port, resource and root certificate are all passed by
	 * position. Several adjacent parameters are Strings, so their order must match the native
	 * signature exactly.
	 */
	public static int XmppConnect(String host, String domain, String jid, String password, int port, String resource, String root_certificate) {
		return XmppJni_swigJNI.XmppConnect(host, domain, jid, password, port, resource, root_certificate);
	}
	
	public static int XmppPing(String account) {
		return XmppJni_swigJNI.XmppPing(account);
	}
	
	public static int XmppDisconnect(String account) {
		return XmppJni_swigJNI.XmppDisconnect(account);
	}
	
	/**
	 * Reports the connection state as an int rather than a boolean; native code defines the
	 * encoding.
	 */
	public static int XmppIsConnected(String account) {
		return XmppJni_swigJNI.XmppIsConnected(account);
	}
	
	public static int XmppPublish(String account, int presence, int activity, int offline, String extended_activity) {
		return XmppJni_swigJNI.XmppPublish(account, presence, activity, offline, extended_activity);
	}
	
	public static int XmppSubscribe(String account, String userid, String nickname) {
		return XmppJni_swigJNI.XmppSubscribe(account, userid, nickname);
	}
	
	public static int XmppSubscriptionAck(String account, String userid, int ack_result) {
		return XmppJni_swigJNI.XmppSubscriptionAck(account, userid, ack_result);
	}
	
	public static int XmppAdd(String account, String userid) {
		return XmppJni_swigJNI.XmppAdd(account, userid);
	}
	
	public static int XmppAddWithName(String account, String userid, String nickname) {
		return XmppJni_swigJNI.XmppAddWithName(account, userid, nickname);
	}
	
	public static int XmppUnsubscribe(String account, String userid) {
		return XmppJni_swigJNI.XmppUnsubscribe(account, userid);
	}
	
	public static int XmppRemove(String account, String userid) {
		return XmppJni_swigJNI.XmppRemove(account, userid);
	}
	
	public static int XmppCancel(String account, String userid) {
		return XmppJni_swigJNI.XmppCancel(account, userid);
	}
	
	/**
	 * The only method that returns a String. Whatever native code returns, including null, reaches
	 * the caller unchanged.
	 */
	public static String XmppSendMessage(String account, String userid, String msg) {
		return XmppJni_swigJNI.XmppSendMessage(account, userid, msg);
	}
	
	public static int XmppSendGCInvite(String account, String sender, String userid, String groupChatId) {
		return XmppJni_swigJNI.XmppSendGCInvite(account, sender, userid, groupChatId);
	}
	
	public static int XmppSendGCCreationReq(String account, String groupChatId) {
		return XmppJni_swigJNI.XmppSendGCCreationReq(account, groupChatId);
	}
	
	public static int XmppSendGCLeaveReq(String account, String groupChatId) {
		return XmppJni_swigJNI.XmppSendGCLeaveReq(account, groupChatId);
	}

	public static int XmppSendTyping(String account, String userid, int state) {
		return XmppJni_swigJNI.XmppSendTyping(account, userid, state);
	}

}
