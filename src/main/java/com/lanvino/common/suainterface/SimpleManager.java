/*
 * Bridges a native SIP stack, reached through SipMain_swig, to the app's IM and presence
 * observers. Outgoing requests such as SendMessage, SendTyping, PublishMyPresence and Subscribe
 * normalise URIs and call the native layer. Native callbacks such as OnPager2, OnBuddyState and
 * OnTelefonicaBuddyState filter on global and per-account settings, pack their data into a Bundle
 * and post it to mSimpleHandler, which turns it into observer notifications. Shared state ties the
 * steps together: pending sent messages allow a resend after status 415, per-URI subscription ids
 * allow unsubscribe, and a static holder collects per-device Telefonica presence until an all -1
 * callback asks for the composite. init must run before any of this, because every path reads
 * settings and accounts through mController.
 */
package com.lanvino.common.suainterface;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.ImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.presence.genband.TelefonicaPresenceInfo;
import com.lanvino.common.controller.presence.genband.TelefonicaPresenceInfo.TelefonicaPresence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public abstract class SimpleManager extends ImManager {
	private static final String LOG_TAG = SimpleManager.class.getSimpleName();
	static {
		// Runs once when the class is loaded, so the native libraries are in place before the
		// constructor or any SipMain_swig call.
		Utils.loadCPLibraries();
	}
	/**
	 * Set only by init; nearly every method dereferences it, so a callback or request that arrives
	 * before init throws a NullPointerException.
	 */
	private IController mController;
	/**
	 * Incremented in Subscribe before each native subscribe, so the first buddy gets id 1;
	 * initPresenceListSubscription passes the current value without incrementing it.
	 */
	private int mNextContactId = 0;
	/**
	 * Created lazily by Subscribe. The key is the URI exactly as the caller passed it, before
	 * fixOutgoingUri, and the value is the native subscription id as a decimal string; Unsubscribe
	 * must be given the same key to find the id.
	 */
	private Hashtable<String, String> mBuddySubscribeID = null;

	/**
	 * The activity, buddy status and user-input codes below are compared with the integers the
	 * native layer reports and passes in; getPresenceStatus decodes them and PublishMyPresence
	 * encodes them.
	 */
	private static final int PJRPID_ACTIVITY_AWAY = 1;
	private static final int PJRPID_ACTIVITY_BUSY = 2;
	private static final int PJRPID_ACTIVITY_LUNCH = 4;
	private static final int PJRPID_ACTIVITY_ONTHEPHONE = 3;
	private static final int PJRPID_ACTIVITY_HOLIDAY = 6;
	private static final int PJRPID_ACTIVITY_UNKNOWN = 0;
	private static final int PJRPID_ACTIVITY_VACATION = 5;
	private static final int PJSUA_BUDDY_STATUS_ONLINE = 1;
	private static final int PJSUA_BUDDY_STATUS_OFFLINE = 2;
	private static final int PJSUA_BUDDY_STATUS_UNKNOWN = 0;
	private static final int PJRPID_ACTIVITY_OTHER = 999;
	/**
	 * Sent as the other-text for Do Not Disturb outside Telefonica mode, and matched
	 * case-insensitively in getPresenceStatus to read eDoNotDisturb back.
	 */
	private static final String DO_NOT_DISTURB_OTHER_TEXT = "DND";
	private static final int PJRPID_USERINPUT_ACTIVE = 1;
	private static final int PJRPID_USERINPUT_IDLE = 0;

	/**
	 * Message codes for mSimpleHandler. Each native callback posts exactly one of them, and
	 * handleMessage switches on it to choose which observer notification to fire.
	 */
	private static final int MSG_PAGER2 = 1;
	private static final int MSG_PAGER_STATUS2 = 2;
	private static final int MSG_ON_TYPING2 = 3;
	private static final int MSG_BUDDY_STATE = 4;
	private static final int MSG_INCOMING_SUBSCRIBE = 5;
	private static final int MSG_SELF_PRESENCE_CHANGED = 6;
	private static final int MSG_TELEFONICA_BUDDY_STATE = 7;
	private static final int MSG_TELEFONICA_SELF_PRESENCE_CHANGED = 8;

	/**
	 * Compared with each account's GenbandPresenceMode setting. Either Telefonica value makes
	 * OnBuddyState report a mode instead of a state, and makes PublishMyPresence add other-text
	 * and a device user agent.
	 */
	public static int GENBAND_PRESENCE_MODE_DEFAULT = 0;
	public static int GENBAND_PRESENCE_MODE_TELEFONICA = 100;
	public static int GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE = 101;
	/**
	 * Published as the other-text for Do Not Disturb in Telefonica mode. On receipt it is the one
	 * other-text that gets the dynamic precedence 1.
	 */
	private static String TELEFONICA_DND_TEXT = "Do Not Disturb";
	/**
	 * Static, so it is shared by every instance. OnBuddyState creates and clears it when an
	 * account is in a Telefonica mode, OnTelefonicaBuddyState adds one entry per callback, and the
	 * all -1 terminator callback reads it through getCompositePresence.
	 */
	public static TelefonicaPresenceInfo telefonicaPresenceHolder = null; // cached
																			// telefonica
																			// presence

	public static int GENBAND_ImMessageModePlainText = 0;
	public static int GENBAND_ImMessageModeEncryptPreferred = 100;
	public static int GENBAND_ImMessageModeEncryptOnly = 101;
	public static String GENBAND_ENCRYPT_IM_CONTENT_TYPE = "application/vnd.nortelnetworks.digits";
	public static String GENBAND_IM10_CONTENT_ENCODING = "nt-im-1.0";
	public static String GENBAND_IM20_CONTENT_ENCODING = "nt-im-2.0";
	/**
	 * Written inside the SimpleManager.class lock in processContentFetch and read by wrapClient
	 * inside the same lock. A concurrent fetch therefore cannot swap the user between the write
	 * and the read.
	 */
	public static String userCred = null;
	public static String pwdCred = null;

	/**
	 * Holds what one native send carried, so OnPagerStatus2 can send the same text again.
	 * mNickName holds the account UID that was passed to SendMessage, and mToUri holds the URI
	 * after fixOutgoingUri, including its sip: prefix.
	 */
	private static class SentMessageRecord {
		String mMsg;
		String mToUri;
		String mNickName;
		ImSession.ESessionType mType;

		SentMessageRecord(String msg, String toUri, String nickName,
				ImSession.ESessionType type) {
			mMsg = msg;
			mToUri = toUri;
			mNickName = nickName;
			mType = type;
		}
	}

	/**
	 * An entry is added only when the native send returns 1. OnPagerStatus2 removes it on any
	 * status for that id, so each id is looked at once.
	 */
	private Hashtable<String, SentMessageRecord> mPendingMessages = null; // msgid
																			// ->
																			// sent
																			// message

	public SimpleManager() {
		Log.i(LOG_TAG, "SimpleManager Constructor");
		SipMain_swig.SimpleManager_setGlobalReference(this);
	}

	public void init(ISettingsCtrlActions aSettings, IController aController) {
		mController = aController;
	}

	/**
	 * Returns the message id, built from the current time in milliseconds, even when the native
	 * send fails. For a split SMS it returns only the id of the last part. isXXX is passed through
	 * to the native layer unchanged.
	 */
	public String SendMessage(String fromAccountUID, String to, String msg,
			ImSession.ESessionType msgType, boolean isXXX) {
		Log.i(LOG_TAG, "SendMessage: " + fromAccountUID + " " + to + " " + msg
				+ " " + msgType);
		String msgid = "" + System.currentTimeMillis();
		int result = -1;
		String toFixed = fixOutgoingUri(to);
		String beforeSplit = msg;
		boolean sendSmsWhole = true;
		// Splitting applies only to SMS, only when the sending account has split enabled, and only
		// above 160 characters; a message of exactly 160 characters goes out whole.
		if (msgType.ordinal() == ImSession.ESessionType.eSMS.ordinal()) {
			IAccountsCtrlActions accountsCtrl = mController
					.getAccountsCtrl().getEvents();
			Account account = accountsCtrl.getAccount(fromAccountUID);
			if ((account != null) && account.getSplitSMS()
					&& (msg.length() > 160)) {
				// split the message into 160 character parts
				sendSmsWhole = false;
				// Ceiling of length / 160. For 350 characters, (349) / 160 + 1 = 3 parts of 160,
				// 160 and 30 characters.
				int size = (beforeSplit.length() - 1) / 160 + 1;
				String toSend;
				String toLeft = beforeSplit;
				for (int k = 0; k < size; k++) {
					if (toLeft.length() >= 160) {
						toSend = toLeft.substring(0, 160);
						toLeft = toLeft.substring(160);
					} else {
						toSend = toLeft;
					}
					// A fresh time plus the part index keeps ids distinct when several parts are
					// sent within the same millisecond.
					msgid = "" + (System.currentTimeMillis() + k);
					int ret = SipMain_swig.SimpleSendMessage(fromAccountUID,
							toFixed, toSend, msgid, msgType.ordinal(), isXXX);
					// Only parts the native layer accepted with a return of 1 are recorded, so
					// only those can be resent after a 415.
					if (ret == 1) {
						if (mPendingMessages == null) {
							mPendingMessages = new Hashtable<String, SentMessageRecord>();
						}
						mPendingMessages.put(msgid, new SentMessageRecord(
								toSend, toFixed, fromAccountUID, msgType));
					}
				}
			}
		}
		// Stays true unless the split path ran, so a non-SMS message, or an SMS on an account
		// without split, goes out in one native call with its own time-based id.
		if (sendSmsWhole) {
			msgid = "" + System.currentTimeMillis();
			result = SipMain_swig.SimpleSendMessage(fromAccountUID, toFixed,
					beforeSplit, msgid, msgType.ordinal(), isXXX);
			if (result == 1) {
				if (mPendingMessages == null) {
					mPendingMessages = new Hashtable<String, SentMessageRecord>();
				}
				mPendingMessages.put(msgid, new SentMessageRecord(beforeSplit,
						toFixed, fromAccountUID, msgType));
			}
		}
		return msgid;
	}

	/**
	 * Only logs the request and returns an empty id.
	 */
	public String SendGCInvite(String nickname, String to, String gcUri) {
		Log.i(LOG_TAG, "SendGCInvite " + nickname + " " + to + " " + gcUri);
		return "";
	}

	/**
	 * Only logs the request and returns an empty id.
	 */
	public String SendGCCreationReq(String nickname, String gcUri,
			String gcName, String gcSubject) {
		Log.i(LOG_TAG, "SendGCCreationReq " + nickname + " " + gcUri + " "
				+ gcName + " " + gcSubject);
		return "";
	}

	/**
	 * nickname is used as the account key. The result is false, with no native call, unless the
	 * account exists, is enabled and has IM presence on. Otherwise it is true when the native call
	 * returns zero or more.
	 */
	protected boolean SendTyping(String nickname, String to, int isTyping) {
		boolean res = false;
		Log.d(LOG_TAG, "SendTyping(" + nickname + ", " + to + ", " + isTyping);
		IAccountsCtrlActions accountsCtrl = mController
				.getAccountsCtrl().getEvents();
		Account account = accountsCtrl.getAccount(nickname);
		if (account != null) {
			if (account.isEnabled()) {
				if (account.getIsIMPresence()) {
					res = SipMain_swig.SimpleSendTyping(nickname,
							fixOutgoingUri(to), isTyping) >= 0;
				}
			}
		} else {
			Log.e(LOG_TAG, "Bad account info " + nickname);
		}
		return res;
	}

	/**
	 * Native callback for an incoming message. The account is re-derived from the To URI, which
	 * may do DNS lookups on the calling thread. The message is dropped when no account is found,
	 * when the account is disabled or has both SMS and IM off, or when both global settings are
	 * off. Otherwise the data goes to the handler thread as MSG_PAGER2.
	 */
	public void OnPager2(int accId, String nickname, int callId, String from,
			String to, String contact, String pidf, String mimeType,
			String bodyToSend, String msgType, String callID) {
		Log.i(LOG_TAG, "OnPager2 accountId: " + accId + " nickname: "
				+ nickname + " " + callId + " from:" + from + " to:" + to
				+ " contact:" + contact + " pid:" + pidf + " mime:" + mimeType
				+ " b:" + bodyToSend + " mt:" + msgType + " callID:" + callID);
		// let's make sure that we have the right account here, based on the
		// incoming request
		IAccountsCtrlActions accountsCtrl = mController
				.getAccountsCtrl().getEvents();
		Account defaultAcc = accountsCtrl.getAccount(nickname);
		// If defaultAcc is null, the account.getDomain() call inside getPropperAccountFromUri
		// throws, and the exception is caught there. The null then comes back and is logged below.
		Account properAcc = getPropperAccountFromUri(to, defaultAcc);

		if (properAcc == null) {
			Log.e(LOG_TAG, "Bad account info " + nickname);
		} else {
			if (!properAcc.isEnabled()
					|| (properAcc.getIsSms() == false && properAcc
							.getIsIMPresence() == false)) {
				Log.e(LOG_TAG, "Acount is disabled or SMS and IM not active "
						+ nickname);
			} else {
				ISettingsCtrlActions settingsCtrl = mController
						.getSettingsCtrl().getEvents();
				if ((!settingsCtrl.getBool(ESetting.ImPresence))
						&& (!settingsCtrl.getBool(ESetting.Sms))) {
					Log.e(LOG_TAG, "Global IMPS and SMS disabled");
				} else {
					Bundle bundle = new Bundle(); // Create bundle to hold the
													// handler data.
					bundle.putString("nickname", nickname);
					bundle.putInt("callId", callId);
					// from and to are stored without the sip: prefix or the closing '>'. The
					// display name is taken from the quoted part of the raw From value, before
					// that cleanup.
					bundle.putString("from", cleanupIncomingUri(from));
					bundle.putString("displayNameFrom",
							getDisplayNameFromUri(from));
					bundle.putString("to", cleanupIncomingUri(to));
					bundle.putString("contact", contact);
					bundle.putString("mimeType", mimeType);
					bundle.putString("body", bodyToSend);
					bundle.putString("pAssertedIdentity", pidf);
					bundle.putString("msgType", msgType);
					bundle.putString("callID_str", callID);

					Message m = mSimpleHandler.obtainMessage(MSG_PAGER2, 0, 0,
							null);
					m.setData(bundle);
					mSimpleHandler.sendMessage(m);
				}
			}
		}
	}

	/**
	 * Native report on a sent message. msgId links it back to the record SendMessage stored. Only
	 * a 415 status whose account and destination both match the record, ignoring case, picks up
	 * the text for a resend. Any status other than 200 is posted to the handler thread, either as
	 * a resend or as an error for observers.
	 */
	public void OnPagerStatus2(int accId, String nickname, int callId,
			String to, int statusCode, String statusText, String msgId) {
		Log.i(LOG_TAG, "OnPagerStatus2 " + accId + " status: " + statusCode
				+ " nickname: " + nickname + " to: " + to + " msgid: "
				+ msgId);
		// we need to find the original message and the account it was sent
		// from

		String msg = null;
		ImSession.ESessionType type = null;
		if ((msgId != null) && !msgId.trim().equals("")) {
			if (mPendingMessages != null) {
				Log.i(LOG_TAG, "OnPagerStatus2.1 ");
				if (statusCode == 415) {
					Log.i(LOG_TAG, "OnPagerStatus2.2 ");
					SentMessageRecord rec = mPendingMessages.get(msgId);
					Log.i(LOG_TAG, "OnPagerStatus2.3 ");
					if (rec != null) {
						Log.i(LOG_TAG, "OnPagerStatus2.4 ");
						String nick = rec.mNickName;
						String destination = rec.mToUri;
						Log.i(LOG_TAG, "OnPagerStatus2.5 " + nick + " "
								+ destination + " " + nickname + " " + to);
						// The destination matches only if the native layer reports to in the same
						// form that was stored, including the sip: prefix added by fixOutgoingUri.
						if (nick.equalsIgnoreCase(nickname)
								&& destination.equalsIgnoreCase(to)) { // same
																		// destination,
																		// let's
																		// send
																		// again
							msg = rec.mMsg;
							type = rec.mType;
							Log.i(LOG_TAG, "OnPagerStatus2.6 " + msg + " "
									+ type);
						}
					}
				}
				// Removed for every status, including 200, once the table exists. A late or
				// duplicate status for the same id then finds no record and cannot trigger a
				// second resend.
				mPendingMessages.remove(msgId);
				Log.i(LOG_TAG, "OnPagerStatus2.7 - " + mPendingMessages.size());

			}
		}

		if (statusCode != 200) {
			Bundle bundle = new Bundle(); // Create bundle to hold the handler
											// data.
			bundle.putString("nickname", nickname);
			bundle.putInt("callId", callId);
			bundle.putString("to", to);
			bundle.putInt("status", statusCode);

			if (msg != null) {
				bundle.putString("resendmsg", msg);
				// type was set together with msg from the same record, so it is non-null whenever
				// msg is.
				bundle.putString("msgtype", type.toString());
			}

			Message m = mSimpleHandler.obtainMessage(MSG_PAGER_STATUS2, 0, 0,
					null);
			m.setData(bundle);
			mSimpleHandler.sendMessage(m);
		}
	}

	/**
	 * No settings checks here, unlike OnPager2. from is cleaned, but accUri is stored as the
	 * native layer gave it, and the handler reads only nickname, from, isTyping and the
	 * P-Asserted-Identity.
	 */
	public void OnTyping2(int accId, String nickname, int callId, String from, String accUri, String paiUri, int isTyping) {
		Log.i(LOG_TAG, "OnTyping2 " + accId);
		Bundle bundle = new Bundle(); // Create bundle to hold the handler data.
		bundle.putString("nickname", nickname);
		bundle.putInt("callId", callId);
		bundle.putString("from", cleanupIncomingUri(from));
		bundle.putString("to", accUri);
		bundle.putInt("isTyping", isTyping);
		bundle.putString("pAssertedIdentity", paiUri);
		Message m = mSimpleHandler.obtainMessage(MSG_ON_TYPING2, 0, 0, null);
		m.setData(bundle);
		mSimpleHandler.sendMessage(m);
	}

	
	
	/**
	 * Builds an HttpClient that shares the given client's connection manager and parameters,
	 * registers an https scheme on port 443 that uses MySSLSocketFactory, and installs credentials
	 * taken from the static userCred and pwdCred. Any exception is printed and turned into a null
	 * return, which makes the later execute in processContentFetch throw inside its own try.
	 */
	public static class WebClientDevWrapper {

	    public static HttpClient wrapClient(HttpClient base) {
	    	DefaultHttpClient httpClient = null;
	        try {
	            SSLContext ctx = SSLContext.getInstance("TLS");
	            X509TrustManager tm = new X509TrustManager() {
	                public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException {

	                }
	                public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException {

	                }
	                public X509Certificate[] getAcceptedIssuers() {
	                    return null;
	                }
	            };
	            ctx.init(null, new TrustManager[]{tm}, null);
	            
	            
	            SSLSocketFactory ssf = new MySSLSocketFactory(ctx);
	            ssf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	        	base.getConnectionManager().getSchemeRegistry().register(new Scheme("https", ssf, 443));
	        	httpClient = (DefaultHttpClient) MdmUtils.getAppropriateHttpUtils().getHttpClient(base.getConnectionManager(), base.getParams());
	        	
	        	UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userCred, pwdCred);
				AuthScope scope = new AuthScope(userCred.substring(userCred.lastIndexOf('@') + 1), AuthScope.ANY_PORT);
				httpClient.getCredentialsProvider().setCredentials(scope, credentials);
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            return null;
	        }
	    
	        return httpClient;
	    }

	}
	
	/**
	 * Adapts a supplied SSLContext to the HttpClient SSLSocketFactory API. Both createSocket
	 * overloads delegate to that context's socket factory; the context created in the field
	 * initializer is replaced in the constructor.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {
	    SSLContext sslContext = SSLContext.getInstance("TLS");
	    public MySSLSocketFactory(SSLContext context) throws Exception{
	        super((KeyStore) null);
	        sslContext = context;
	    }
	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }
	    @Override
	    public Socket createSocket() throws IOException {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}
	
	
	
	/**
	 * Native request to fetch content over HTTP. It returns 0 at once and runs the fetch on a new
	 * thread, so the native caller never waits on the network. processContentFetch's own return
	 * value is discarded; the fetched data reaches the native layer through ProcessFetchedContent.
	 */
	public int OnContentFetch(final int accId, final String requestContent,
			final String requestId) {
		Log.i(LOG_TAG, "OnContentFetch accountId: " + accId + " contentUrl: "
				+ requestContent + " requestId:" + requestId);
		new Thread(new Runnable(){
			public void run(){
				Log.i(LOG_TAG, "Run in separate thread");
				processContentFetch(accId, requestContent,
						requestId);
				Log.i(LOG_TAG, "Run in separate thread done");
			}
		}).start();
		return 0;
	}

	/**
	 * Looks the account up by its numeric id, configures an HttpClient with a 3000 ms connect and
	 * a 5000 ms read timeout and user@domain credentials, and issues a GET for requestContent.
	 * Only a 200 response is handed to the native layer, as a CRLF-joined header block and body.
	 * Any other status, or any exception in the request, ends with a log entry and a return of 0.
	 */
	private int processContentFetch(int accId, String requestContent,
			String requestId) {
		IAccountsCtrlActions accountsCtrl = mController
				.getAccountsCtrl().getEvents();
		Account account = null;
		if (accountsCtrl != null) {
			account = accountsCtrl.getAccount(accId);
		} else {
			Log.e(LOG_TAG, "Can not get AccountsContrller.");
		}

		if (account == null) {
			Log.e(LOG_TAG, "No valid account for accountID " + accId);
		} else {
			String suaUserAgent = mController
					.getSettingsCtrl().getEvents()
					.getStr(ESetting.HttpUserAgent);

			suaUserAgent = LocalString.getBrandedString(suaUserAgent);
			
			boolean ignoreVerify = false;
			// ignoreVerify can be true only when Genband is enabled and this is the primary
			// account; in every other case the plain client is used.
			if (mController
					.getSettingsCtrl().getEvents().genbandEnabled()) {
				if (accountsCtrl.isPrimaryAccount(account)) {
					ignoreVerify = account.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);
				}
			}

			Log.i(LOG_TAG, "processContentFetch 411: "
					+ account.getUserName() + "@" + account.getDomain() + " "
					+ requestContent + " "
					+ suaUserAgent + " " + ignoreVerify + " "
					+ account.getNickname());

			HttpClient httpClient = null;
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			
			httpClient = MdmUtils.getAppropriateHttpUtils()
					.getHttpClient(httpParams);
			
			// Repeats the same timeouts directly on the client's params in that build, so they
			// hold whatever client MdmUtils returned.
			if (Utils.isGoodDynamicsBuild()) {
				httpClient.getParams()
						.setIntParameter("http.connection.timeout", 3000);
				httpClient.getParams()
						.setIntParameter("http.socket.timeout", 5000);
			}
			
			HttpClient myClient;
			// The class lock covers both the write of the static credentials and wrapClient's read
			// of them, so two fetch threads cannot mix one account's user with another account's
			// password.
			synchronized (SimpleManager.class) {
			userCred = account.getUserName() + "@" + account.getDomain();
			pwdCred = account.getPassword();
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(account.getUserName() + "@" + account.getDomain(),
					account.getPassword());
			// Credentials apply to the account domain on any port. A request URL on another host
			// receives no credentials from this scope.
			AuthScope scope = new AuthScope(account.getDomain(),
					AuthScope.ANY_PORT);
			
			((DefaultHttpClient) httpClient).getCredentialsProvider().setCredentials(scope, credentials);
			
			// certificate checks are skipped only when the account asks for it
			myClient = ignoreVerify ? WebClientDevWrapper.wrapClient(httpClient) : httpClient;
			}
			// A null myClient, as returned by a failed wrapClient, throws at execute. The catch
			// below logs it, and the method returns 0.
			HttpResponse response = null;
			try {
				HttpGet get = new HttpGet(requestContent);
				response = myClient.execute(get);
				int responseCode = 0;

				Log.e(LOG_TAG,
						"OnContentFetch - getContentLength1 = "
								+ response.getEntity().getContentLength());

				Log.e(LOG_TAG,
						"OnContentFetch - getContentLength2 = "
								+ response.getEntity().toString());

				Log.e(LOG_TAG,
						"OnContentFetch - getContentLength3 = "
								+ response.getEntity().isStreaming());

				Log.e(LOG_TAG, "OnContentFetch - getContentLength4 = ");

				InputStream is = response.getEntity().getContent();
				Log.e(LOG_TAG,
								"OnContentFetch - getContentLength6 = "
				                            + is.toString());

				// length counts characters without line terminators, while body re-joins every
				// line with CRLF. For content "a\nbc", length is 3 and body is "a\r\nbc\r\n", with
				// body.length() 7.
				int length = 0;
				String body = "";
				if (is != null) {
					try {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(is), 8192);
						String line = null;
						while ((line = reader.readLine()) != null) {
							length += line.length();
							body += line + "\r\n";
						}
						reader.close();
						Log.e(LOG_TAG, "OnContentFetch - SUCCEEDED 3 - " + is.available());
					} catch (Exception e) {
						Log.e(LOG_TAG, "OnContentFetch - Error - ", e);
					}
				}
				Header[] headers = response.getAllHeaders();
				String headArr = "";
				Log.e(LOG_TAG, "OnContentFetch - headers - " + headers.length);
				for (int i = 0; i < headers.length; i++) {
					Log.e(LOG_TAG, "OnContentFetch - header: "
							+ headers[i].getName() + ":"
							+ headers[i].getValue() + " "
							+ headers[i].toString());
					// Each header becomes "Name: value" followed by CRLF, the same framing as the
					// body, and its length is passed alongside it.
					headArr += headers[i].getName() + ": "
							+ headers[i].getValue() + "\r\n";
				}

				responseCode = response.getStatusLine().getStatusCode();
				Log.e(LOG_TAG, "OnContentFetch - fetched response - " + length + " " + body.length());
				// For 200 the native result is returned directly, and the finally block still
				// shuts the connection manager down before the method returns.
				if (responseCode == HttpStatus.SC_OK) {
					int res = SipMain_swig.ProcessFetchedContent(requestId,
							requestId.length(), 200, headArr,
							headArr.length(), body, body.length());
					return res;
				}
				if (responseCode != HttpStatus.SC_OK) {
					Log.e(LOG_TAG,
							"OnContentFetch - server status code = "
									+ responseCode);
				} else {
					Log.i(LOG_TAG,
							"OnContentFetch - SUCCEEDED performing HTTP request statusCode = "
									+ responseCode);
				}

			} catch (Exception e) {
				Log.e(LOG_TAG,
						"OnContentFetch - Error performing HTTP get request", e);
			} finally {
				// the wrapped client shares this client's connection manager
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}

		return 0;
	}

	/**
	 * Only logs the list subscription state change and returns 0.
	 */
	public int OnPreListSubStateChanged(String state, String termReason) {
		Log.i(LOG_TAG, "OnPreListSubStateChanged stateName: " + state
				+ " termReason:" + termReason);
		return 0;
	}

	/**
	 * Native presence callback for one URI, also used to ask which presence mode is active. It
	 * returns 0 and does nothing else when global IM presence is off. Otherwise it examines the
	 * enabled SIP accounts that have IM or SMS on, in order: a Telefonica account returns 1 or 2
	 * after clearing the shared holder, and a query sentinel returns 0. Each other account gets
	 * the state posted, 300 ms later, as either a self or a buddy change.
	 */
	public int OnBuddyState(String uri, int buddyState, int rpidActivity,
			String note, int userInput, String otherText) {
		Log.i(LOG_TAG, "OnBuddyState " + uri + " buddyState:" + buddyState
				+ " rpidActivity:" + rpidActivity + " note:" + note
				+ " userInput: " + userInput + " , activityOther: " + otherText);
		// we need to propagate it to all Sip accounts
		ISettingsCtrlActions settingsCtrl = mController
				.getSettingsCtrl().getEvents();
		if (!settingsCtrl.getBool(ESetting.ImPresence)) {
			Log.e(LOG_TAG, "Global IMPS disabled");
			return 0;
		}
		IAccountsCtrlActions accountsCtrl = mController
				.getAccountsCtrl().getEvents();
		List<Account> sipAccs = new ArrayList<Account>();
		ArrayList<Account> accounts = accountsCtrl
				.getAccounts(EAccountType.Sip);
		if (accounts != null) {
			if (accounts.size() > 0) {
				for (Account acc : accounts) {
					if (acc.isEnabled()
							&& (acc.getIsIMPresence() || acc.getIsSms())) { // SMS/IM
																				// active
						sipAccs.add(acc);
					}
				}
			}
		}
		// The mode checks run inside the loop, so order matters. With accounts A in default mode
		// and B in Telefonica mode, A's state is posted first and B then returns 1. With the
		// sentinel arguments, A returns 0 before B is ever checked.
		if (!sipAccs.isEmpty()) { // we have active account with IM/SMS enabled
			for (Account acc : sipAccs) {
				if (acc.getInt(EAccSetting.GenbandPresenceMode) == GENBAND_PRESENCE_MODE_TELEFONICA) {
					Log.i(LOG_TAG, "Telefonica presence mode");
					if (telefonicaPresenceHolder == null) {
						telefonicaPresenceHolder = new TelefonicaPresenceInfo();
					}
					telefonicaPresenceHolder.clearPresence();
					return 1;
				} else if (acc.getInt(EAccSetting.GenbandPresenceMode) == GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE) {
					Log.i(LOG_TAG, "Telefonica presence - multi-enabled");
					if (telefonicaPresenceHolder == null) {
						telefonicaPresenceHolder = new TelefonicaPresenceInfo();
					}
					telefonicaPresenceHolder.clearPresence();
					return 2;
				} else if ((buddyState == -999) && (rpidActivity == -1)
						&& (userInput == -1) && (note == null)) {
					// Not a real presence status change
					// This is just a query for presence mode
					Log.i(LOG_TAG, "This is just a query for presence mode");
					return 0;
				}
				// Propagate to all active accounts
				Bundle bundle = new Bundle(); // Create bundle to hold the
												// handler data.
				bundle.putString("uri", cleanupIncomingUri(uri));
				bundle.putInt("buddyState", buddyState);
				bundle.putInt("rpidActivity", rpidActivity);
				bundle.putString("note", note);
				bundle.putInt("userInput", userInput);
				bundle.putString("nickname", acc.getNickname());
				bundle.putString("activityOther", otherText);
				
				int msg;
				// Self is decided by a substring test: a URI containing the account's user name
				// counts as self, and only when passive presence is enabled.
				if (settingsCtrl.getBool(ESetting.FeaturePassivePresence) && uri.contains(acc.getUserName())) {
					Log.d(LOG_TAG, "Self Presence");
					msg = MSG_SELF_PRESENCE_CHANGED;
				} else {
					msg = MSG_BUDDY_STATE;
				}
				Message m = mSimpleHandler.obtainMessage(msg, 0, 0, null);
				m.setData(bundle);
				mSimpleHandler.sendMessageDelayed(m, 300);
			}
		} else {
			Log.e(LOG_TAG, "No enabled account with SMS or IM active with uri - " + uri);
		}
		return 0;
	}

	// Get composite presence status based on available UACs
	// rules for displaying telefonica presence info to User. Decide what will be displayed for BuddyList
	private TelefonicaPresence getCompositePresence() {
		// Merges the per-device entries in telefonicaPresenceHolder into one status. The caller
		// must ensure the holder is non-null. Types 0 and 1 share the mobile group, 2 is
		// mobilePermanent and 3 is fixed; entries of any other type are ignored. Within a group
		// the newest timestamp wins and a tie goes to the lower precedence. Across groups a
		// challenger replaces the current pick only with a strictly lower precedence value.
		TelefonicaPresence mobile = null;
		TelefonicaPresence mobilePermanent = null;
		TelefonicaPresence fixed = null;
		for (int i = 0; i < telefonicaPresenceHolder.size(); i++) {
			TelefonicaPresence p = telefonicaPresenceHolder.getPresence(i);
			Log.i(LOG_TAG, "TelefonicaPresenceInfo 0 - " + p.getStatus().getId() + " " + p.mResourceType + " " + p.mTimestamp + " " + p.mPrecedence);
			switch (p.mResourceType) {
			case 0: // fixed
			case 1: // mobile
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 1");
				if (mobile != null) {
					Log.i(LOG_TAG, "TelefonicaPresenceInfo 1.1 - " + mobile.getStatus().getId() + " " + mobile.mResourceType + " " + mobile.mTimestamp + " " + mobile.mPrecedence);
				}
				if (mobile == null) {
					mobile = p;
				} else {
					// compare timestamp first and then precedence
					if (p.mTimestamp > mobile.mTimestamp) {
						mobile = p;
					} else if (p.mTimestamp == mobile.mTimestamp) {
						if (p.mPrecedence < mobile.mPrecedence) {
							mobile = p;
						}
					}
				}
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 1.2 - " + mobile.getStatus().getId() + " " + mobile.mResourceType + " " + mobile.mTimestamp + " " + mobile.mPrecedence);
				break;
			case 2:
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 2");
				if (mobilePermanent != null) {
					Log.i(LOG_TAG, "TelefonicaPresenceInfo 2.1 - " + mobilePermanent.getStatus().getId() + " " + mobilePermanent.mResourceType + " " + mobilePermanent.mTimestamp + " " + mobilePermanent.mPrecedence);
				}
				if (mobilePermanent == null) {
					mobilePermanent = p;
				} else {
					// compare timestamp first and then precedence
					if (p.mTimestamp > mobilePermanent.mTimestamp) {
						mobilePermanent = p;
					} else if (p.mTimestamp == mobilePermanent.mTimestamp) {
						if (p.mPrecedence < mobilePermanent.mPrecedence) {
							mobilePermanent = p;
						}
					}
				}
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 2.2 - " + mobilePermanent.getStatus().getId() + " " + mobilePermanent.mResourceType + " " + mobilePermanent.mTimestamp + " " + mobilePermanent.mPrecedence);
				break;
			case 3:
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 3");
				if (fixed != null) {
					Log.i(LOG_TAG, "TelefonicaPresenceInfo 3.1 - " + fixed.getStatus().getId() + " " + fixed.mResourceType + " " + fixed.mTimestamp + " " + fixed.mPrecedence);
				}
				if (fixed == null) {
					fixed = p;
				} else {
					// compare timestamp first and then precedence
					if (p.mTimestamp > fixed.mTimestamp) {
						fixed = p;
					} else if (p.mTimestamp == fixed.mTimestamp) {
						if (p.mPrecedence < fixed.mPrecedence) {
							fixed = p;
						}
					}
				}
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 3.2 - " + fixed.getStatus().getId() + " " + fixed.mResourceType + " " + fixed.mTimestamp + " " + fixed.mPrecedence);
				break;
			}
		}
		// the lower precedence value wins between the resource groups
		TelefonicaPresence presence = null;
		if (mobile != null) {
			Log.i(LOG_TAG, "TelefonicaPresenceInfo 4.1.1 - " + mobile.getStatus().getId() + " " + mobile.mResourceType + " " + mobile.mTimestamp + " " + mobile.mPrecedence);
		}
		if (mobilePermanent != null) {
			Log.i(LOG_TAG, "TelefonicaPresenceInfo 4.1.2 - " + mobilePermanent.getStatus().getId() + " " + mobilePermanent.mResourceType + " " + mobilePermanent.mTimestamp + " " + mobilePermanent.mPrecedence);
		}
		// mobilePermanent replaces mobile only when its precedence is strictly lower. For example,
		// mobile at precedence 6 against mobilePermanent at 0 picks mobilePermanent, while equal
		// values keep mobile.
		if (mobile == null) {
			// no mobile
			presence = mobilePermanent;
			Log.i(LOG_TAG, "TelefonicaPresenceInfo 4.2");
		} else {
			if ((mobilePermanent != null) && (mobilePermanent.mPrecedence < mobile.mPrecedence)) {
				presence = mobilePermanent;
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 4.3");
			} else {
				presence = mobile;
			}
		}

		TelefonicaPresence presence2 = null;
		if (presence != null) {
			Log.i(LOG_TAG, "TelefonicaPresenceInfo 5.1.1 - " + presence.getStatus().getId() + " " + presence.mResourceType + " " + presence.mTimestamp + " " + presence.mPrecedence);
		}
		if (fixed != null) {
			Log.i(LOG_TAG, "TelefonicaPresenceInfo 5.1.2 - " + fixed.getStatus().getId() + " " + fixed.mResourceType + " " + fixed.mTimestamp + " " + fixed.mPrecedence);
		}
		// The same rule is applied again against fixed. If the previous pick has precedence 0 and
		// fixed also has 0, the previous pick stays. The result is null only when no group
		// received an entry.
		if (presence == null) {
			presence2 = fixed;
			Log.i(LOG_TAG, "TelefonicaPresenceInfo 5.2");
		} else {
			if ((fixed != null) && (fixed.mPrecedence < presence.mPrecedence)) {
				presence2 = fixed;
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 5.3");
			} else {
				presence2 = presence;
			}
		}

		if (presence2 != null) {
			Log.i(LOG_TAG, "TelefonicaPresenceInfo 6 - " + presence2.getStatus().getId() + " " + presence2.mResourceType + " " + presence2.mTimestamp + " " + presence2.mPrecedence);
		}
		return presence2;
	}

	/**
	 * Native callback called once for each device entry of a Telefonica presence and then once
	 * with all numeric fields -1. The account is the first SIP account whose domain appears in
	 * destinationUri. Each ordinary call normalises precedence and resource type from the user
	 * agent and activity and stores an entry in the shared holder. The terminator computes the
	 * composite and posts it as a self or buddy change. The holder is cleared only by
	 * OnBuddyState, not here.
	 */
	public int OnTelefonicaBuddyState(String destinationUri,
									  int buddyState,
									  int presencePrecedence,
									  int presenceResourceType,
									  int timeStamp,
									  int activityCount,
									  int activity,
									  String otherText_optional,
									  String note_optional,
									  String userAgent
) {
		Log.i(LOG_TAG, "OnTelefonicaBuddyState " + destinationUri
												 + " buddyState:" + buddyState
												 + " precedence:" + presencePrecedence
												 + " resourceType:" + presenceResourceType
												 + " timeStamp: " + timeStamp
												 + " actCount: " + activityCount
												 + " activity: " + activity
												 + " otherText: " + otherText_optional
												 + " note: " + note_optional
												 + " uAgent: " + userAgent);
		ISettingsCtrlActions settingsCtrl = mController
				.getSettingsCtrl().getEvents();
		if (!settingsCtrl.getBool(ESetting.ImPresence)) {
			Log.e(LOG_TAG, "Global IMPS disabled");
			return 0;
		}
		// Create bundle to hold the handler data.
		Bundle bundle = new Bundle();
		bundle.putString("uri", cleanupIncomingUri(destinationUri));

		Account acc = null;
		// get account for which this presence is
		IAccountsCtrlActions accountsCtrl = mController
				.getAccountsCtrl().getEvents();

		ArrayList<Account> accounts = accountsCtrl
				.getAccounts(EAccountType.Sip);
		if (accounts != null) {
			if (accounts.size() > 0) {
				for (Account account : accounts) {
					if (destinationUri.contains(account.getDomain())) {
						acc = account;
						bundle.putString("nickname", acc.getNickname());
						break;
					}
				}
			}
		}

		if (acc == null) {
			Log.e(LOG_TAG, "Bad account info");
		} else if (!acc.isEnabled() || (acc.getIsSms() == false && acc.getIsIMPresence() == false)) {
			Log.e(LOG_TAG, "Acount is disabled or SMS and IM not active ");
		} else {
			// Only the six numeric fields are tested; the strings may hold anything on the
			// terminator call.
			if ((buddyState == -1) && (presencePrecedence == -1)
					&& (presenceResourceType == -1) && (timeStamp == -1)
					&& (activityCount == -1) && (activity == -1)) { // all -1
																// marks the
																// last one
				// here we know this is the last response. Compute composite presence and display it
				Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one. Wrap up");
				if (telefonicaPresenceHolder == null) {
					return 0;
				}
				if (telefonicaPresenceHolder.size() < 1) {
					return 0;
				}
				// The composite is an entry that stays in the holder, so setting Available below
				// changes the stored object as well.
				TelefonicaPresence presence = getCompositePresence();
				if (presence != null) {
					Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 1 - " + presence.getStatus());
					Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 2 - " + presence.getStatus().getId());
					Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 3 - " + presence.mOtherText);
					Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 4 - " + presence.mResourceType);
					if (presence.getStatus() == EPresenceStatus.eConnected) {
						Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 5 - " + presence.mResourceType);
						switch (presence.mResourceType) {
						case 0: // fixed
						case 1: // mobile
							presence.setStatus(EPresenceStatus.eAvailable);
							break;
						default:
							break;
						}
					}
					Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 2.1 - " + presence.getStatus());
					Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 2.2 - " + presence.getStatus().getId());
					Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 2.3 - " + presence.mOtherText);
					Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 2.4 - " + presence.mResourceType);
					bundle.putInt("statusid", presence.getStatus().getId());
					// Other-text takes priority over the presence note; the note key is left unset
					// when both are null.
					if (presence.mOtherText != null) {
						bundle.putString("note", presence.mOtherText);
					} else {
						if (presence.getPresenceNote() != null) {
							bundle.putString("note", presence.getPresenceNote());
						}
					}
					int msg;
					if (settingsCtrl.getBool(ESetting.FeaturePassivePresence) && destinationUri.contains(acc.getUserName())) {
						Log.d(LOG_TAG, "Self Presence");
						msg = MSG_TELEFONICA_SELF_PRESENCE_CHANGED;
					} else {
						msg = MSG_TELEFONICA_BUDDY_STATE;
					}
					Log.i(LOG_TAG, "OnTelefonicaBuddyState call 7");
					Message m = mSimpleHandler.obtainMessage(msg, 0, 0, null);
					m.setData(bundle);
					mSimpleHandler.sendMessage(m);
				}
			} else { // adjust presence holder with all presence info we have
				String statusText = null;
				String statusText2 = null;
				// Entries without a user agent are stored with the raw precedence and resource
				// type from the native layer.
				if (userAgent != null) {
					Log.i(LOG_TAG, "OnTelefonicaBuddyState 2");
					// get type of device
					TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('-');
					splitter.setString(userAgent);
					int i = 0;
					for (String s : splitter) {
						if (i == 1) {
							statusText = s;
							Log.i(LOG_TAG, "OnTelefonicaBuddyState 2.1");
						} else if (i == 3) {
							statusText2 = s;
							Log.i(LOG_TAG, "OnTelefonicaBuddyState 2.2");
						}
						i++;
					}
					Log.i(LOG_TAG, "OnTelefonicaBuddyState 3 - " + i + " " + statusText + " " + statusText2);
					// Requires exactly four '-'-separated fields. PublishMyPresence builds
					// "prefix-mobile-session-dynamic", which fits when the prefix and the session
					// id contain no '-'. Field 1 selects the resource type and field 3 the
					// precedence rule.
					if (i != 4) {
						Log.i(LOG_TAG, "OnTelefonicaBuddyState 4");
						// string does not match what we are looking for
						return 0;
					}
					// Any second field other than "mobile" gives type 0. So here only 0 or 1 are
					// produced, never the 2 or 3 that getCompositePresence also groups.
					presenceResourceType = 0;
					if (statusText.equalsIgnoreCase("mobile")) {
						presenceResourceType = 1;
					}
					int precedence = 0;
					if (statusText2.equalsIgnoreCase("permanent")) {
						precedence = 1;
					} else if (!statusText2.equalsIgnoreCase("dynamic")) {
						return 0; // only permanent and dynamic are handled
					}
					Log.i(LOG_TAG, "OnTelefonicaBuddyState 5");
					// With no activities, an incoming precedence of 7 on type 0 or 1 is rewritten
					// to Connected at precedence 6.
					if (activityCount == 0) {
						Log.i(LOG_TAG, "OnTelefonicaBuddyState 6");
						if ((presencePrecedence == 7) && ((presenceResourceType == 0) || (presenceResourceType == 1))) {
							buddyState = EPresenceStatus.eConnected.getId(); // tell system that something is connected here
							presencePrecedence = 6;
						}
					} else if (activityCount > 0) {
						Log.i(LOG_TAG, "OnTelefonicaBuddyState 7");
						// Permanent entries always get precedence 0, the highest under the
						// lowest-wins rule. Dynamic ones take a value per activity: DND 1, phone
						// 2, vacation 3, holiday 4, lunch 5, away 9, busy 10, other 11. An
						// activity not listed keeps the incoming precedence.
						switch (activity) {
						case PJRPID_ACTIVITY_AWAY:
							presencePrecedence = (precedence == 1 ? 0 : 9);
							break;
						case PJRPID_ACTIVITY_BUSY:
							presencePrecedence = (precedence == 1 ? 0 : 10);
							break;
						case PJRPID_ACTIVITY_ONTHEPHONE:
							presencePrecedence = (precedence == 1 ? 0 : 2);
							break;
						case PJRPID_ACTIVITY_LUNCH:
							presencePrecedence = (precedence == 1 ? 0 : 5);
							break;
						case PJRPID_ACTIVITY_VACATION:
							presencePrecedence = (precedence == 1 ? 0 : 3);
							break;
						case PJRPID_ACTIVITY_HOLIDAY:
							presencePrecedence = (precedence == 1 ? 0 : 4);
							break;
						case PJRPID_ACTIVITY_OTHER:
							boolean dndTextPresent = false;
							if (otherText_optional != null) {
								Log.i(LOG_TAG, "OnTelefonicaBuddyState 8");
								if (otherText_optional.equalsIgnoreCase(TELEFONICA_DND_TEXT)) {
									Log.i(LOG_TAG,"OnTelefonicaBuddyState 9");
									presencePrecedence = (precedence == 1 ? 0 : 1);
									dndTextPresent = true;
								}
							}
							Log.i(LOG_TAG, "OnTelefonicaBuddyState 10");
							if (!dndTextPresent) {
								presencePrecedence = (precedence == 1 ? 0 : 11);
							}
							break;
						}
					}
				}
				Log.i(LOG_TAG, "OnTelefonicaBuddyState 11");
				TelefonicaPresence p = new TelefonicaPresence(
						destinationUri, acc, timeStamp, buddyState,
						presencePrecedence, presenceResourceType,
						otherText_optional, note_optional);
				if (telefonicaPresenceHolder == null) {
					telefonicaPresenceHolder = new TelefonicaPresenceInfo();
				}
				telefonicaPresenceHolder.addPresence(p);
			}
		}
		return 0;
	}

	public void OnBuddyEvsubState(int evsubState) {
		Log.i(LOG_TAG, "OnBuddyEvsubState");
	}

	/**
	 * Posts the request to the handler unless global IM presence is off. The handler's
	 * MSG_INCOMING_SUBSCRIBE case takes no action on it.
	 */
	public void OnIncomingSubscribe(int accId, String nickname, int buddyId,
			String from, int code, String reason) {
		Log.i(LOG_TAG, "OnIncomingSubscribe " + accId);
		ISettingsCtrlActions settingsCtrl = mController
				.getSettingsCtrl().getEvents();
		if (!settingsCtrl.getBool(ESetting.ImPresence)) {
			Log.e(LOG_TAG, "Global IMPS disabled");
		} else {
			// Create bundle to hold the handler data.
			Bundle bundle = new Bundle();
			bundle.putString("nickname", nickname);
			bundle.putInt("buddyId", buddyId);
			bundle.putString("from", cleanupIncomingUri(from));
			bundle.putInt("code", code);
			bundle.putString("reason", reason);

			Message m = mSimpleHandler.obtainMessage(MSG_INCOMING_SUBSCRIBE, 0,
					0, null);
			m.setData(bundle);
			mSimpleHandler.sendMessage(m);
		}
	}

	/**
	 * Strips everything up to and including "sip:", then one trailing '>'. For example, "\"Bob\"
	 * <sip:bob@host>" becomes "bob@host". Without "sip:" the value is only trimmed, and a null
	 * input returns null.
	 */
	private String cleanupIncomingUri(String from) {
		String myFrom = from;
		if (from != null) {
			myFrom = myFrom.trim();
			if (from.contains("sip:")) {
				myFrom = from.substring(from.indexOf("sip:") + 4, from.length());
			}
			if (myFrom.endsWith(">")) {
				myFrom = myFrom.substring(0, myFrom.lastIndexOf(">"));
			}
		}
		return myFrom;
	}
	
	/**
	 * Adds "sip:" unless the text already contains it anywhere, so "bob@host" becomes
	 * "sip:bob@host". The result is trimmed either way.
	 */
	private String fixOutgoingUri(String to) {
		String myFrom = to.trim();
		if (!to.contains("sip:")) {
			myFrom = "sip:" + myFrom;
		}
		return myFrom;
	}
	
	/**
	 * Returns the text between the first pair of double quotes. For "\"Bob Smith\" <sip:b@h>" the
	 * split gives "", "Bob Smith" and " <sip:b@h>", so the result is "Bob Smith". Without a quote
	 * it returns null.
	 */
	private String getDisplayNameFromUri(String from) {
		String displayNameFrom = null;
		if (from.contains("\"")) {
			String splitted[] = from.trim().split("\"");
			if (splitted.length >= 2) {
				displayNameFrom = splitted[1];
			}
		}
		return displayNameFrom;
	}
	
	/**
	 * Publishes this user's presence for one account. It returns false when global or per-account
	 * IM presence is off. Otherwise it escapes the note, maps the status to online, RPID activity,
	 * note flag, other-text and user-input values, adds a device user agent in Telefonica mode,
	 * and returns true when the native publish returns zero or more.
	 */
	public boolean PublishMyPresence(String nickname, EPresenceStatus status,
			String statusNote, boolean makingCalls) {
		Log.i(LOG_TAG, "PublishMyPresence " + nickname + " " + statusNote
				+ " " + makingCalls);
		ISettingsCtrlActions settingsCtrl = mController
				.getSettingsCtrl().getEvents();
		if (!settingsCtrl.getBool(ESetting.ImPresence)) {
			Log.e(LOG_TAG, "Global IMPS disabled");
			return false;
		}
		IAccountsCtrlActions accountsCtrl = mController
				.getAccountsCtrl().getEvents();
		Account acc = accountsCtrl.getAccount(nickname);
		if (!acc.getIsIMPresence()) {
			Log.e(LOG_TAG, "IMPS disabled for account");
			return false;
		}

		String statusNote2;
		if (statusNote == null) {
			statusNote2 = new String("");
		} else {
			statusNote2 = statusNote;
		}
		// '&' is escaped first so that the entities added afterwards are not escaped a second
		// time. "a<b & c" becomes "a&lt;b &amp; c". MSG_BUDDY_STATE reverses this with &amp; last.
		statusNote2 = statusNote2.replaceAll("&", "&amp;")
				.replaceAll(">", "&gt;").replaceAll("<", "&lt;")
				.replaceAll("\"", "&quot;").replaceAll("'", "&apos;");

		if (settingsCtrl
				.getBool(ESetting.FeatureDisableMyStatusNote)) {
			statusNote2 = "";
		}
		boolean telefonicaMode = ((acc
				.getInt(EAccSetting.GenbandPresenceMode) == GENBAND_PRESENCE_MODE_TELEFONICA) || (acc
				.getInt(EAccSetting.GenbandPresenceMode) == GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE)) ? true
				: false;
		int online;
		int rpidActivity = PJRPID_ACTIVITY_UNKNOWN;
		int note = 0;
		String otherText = null;
		switch (status) {
		case eAway:
			online = 1;
			rpidActivity = PJRPID_ACTIVITY_AWAY;
			break;
		case eBusy:
			online = 1;
			rpidActivity = PJRPID_ACTIVITY_BUSY;
			// With Genband enabled, busy and Do Not Disturb are published as not online while
			// keeping the busy activity.
			if (mController
					.getSettingsCtrl().getEvents().genbandEnabled()) {
				online = 0;
			}
			break;
		case eOnThePhone:
			online = 1;
			rpidActivity = PJRPID_ACTIVITY_ONTHEPHONE;
			break;
		case eOnVacation:
			online = 0;
			rpidActivity = PJRPID_ACTIVITY_VACATION;
			break;
		case eOutToLunch:
			online = 1;
			rpidActivity = PJRPID_ACTIVITY_LUNCH;
			break;
		case eOffline:
			online = 0;
			break;
		case eUnknown:
			online = 1;
			break;
		case eDoNotDisturb:
			online = 1;
			rpidActivity = PJRPID_ACTIVITY_BUSY;
			if (mController
					.getSettingsCtrl().getEvents().genbandEnabled()) {
				online = 0;
			}
			if (telefonicaMode) {
				rpidActivity = PJRPID_ACTIVITY_OTHER;
				otherText = TELEFONICA_DND_TEXT;
			} else {
				otherText = DO_NOT_DISTURB_OTHER_TEXT;
			}
			break;
		case eOther:
			online = 1;
			rpidActivity = PJRPID_ACTIVITY_OTHER;
			otherText = null;
			if (telefonicaMode && !statusNote2.equals("")) { // for telefonica otherText = note
				otherText = statusNote2;
			}
			break;
		case eConnected:
		case eAvailable:
			online = 1;
			// The note flag is set to 1 only in Telefonica mode, only for Connected or Available,
			// and only while makingCalls is true.
			if (telefonicaMode && makingCalls) { // TELEFONICA specific
				note = 1;
			}
			break;
		default:
			online = 0;
			otherText = null;
			break;
		}
		int userInput = 0;
		// The idle user-input value 0 is sent only for Do Not Disturb; every other status reports
		// active input.
		if (status != EPresenceStatus.eDoNotDisturb) {
			userInput = 1;
		}		

		String userAgent = null;
		if (telefonicaMode) {
			// For Telefonica, publish the note as other text and a device user agent
			if ((statusNote2 != null) && !statusNote2.equals("")) {
				// In Telefonica mode a non-empty note replaces the other-text for every status
				// except Offline and Other, including Do Not Disturb. DND with the note "meeting"
				// publishes "meeting", not TELEFONICA_DND_TEXT.
				if ((status != EPresenceStatus.eOffline) && (status != EPresenceStatus.eOther)) {
					otherText = statusNote2;		
				}
			}
			String userAgentPrefix = mController
					.getSettingsCtrl().getEvents().getStr(ESetting.SipUserAgent);
			userAgentPrefix = LocalString.getBrandedString(userAgentPrefix);
			if (!TextUtils.isEmpty(mController
					.getSettingsCtrl().getEvents()
					.getStr(ESetting.SipUserAgentPrefix))) {
				userAgentPrefix = mController
						.getSettingsCtrl().getEvents()
						.getStr(ESetting.SipUserAgentPrefix) + " " + userAgentPrefix;
			}
			// The SipUserAgentPrefix setting, when set, goes before the branded user agent,
			// separated by a space. The session id and the fixed "mobile" and "dynamic" fields
			// complete the format OnTelefonicaBuddyState parses.
			userAgent = userAgentPrefix + "-mobile-" + acc.getSessionID() + "-dynamic";
			Log.d(LOG_TAG, "PublishMyPresence telefonica " + userAgent + " " + userInput + " " + otherText);
		}
		
		return SipMain_swig.SimplePublishMyPresence(nickname, online,
				rpidActivity, note, statusNote2, userAgent, otherText, userInput) >= 0;
	}

	public boolean initPresenceListSubscription(String nickname,
			String listUri, String nick, String domain) {
		Log.d(LOG_TAG, "initPresenceListSubscription " + nickname + " "
				+ listUri + " " + nick + " " + domain);
		// A list URI that starts with ';' holds only parameters, so the user and domain are put in
		// front. ";list=x" with nick "bob" and domain "host" becomes "sip:bob@host;list=x".
		if (listUri.startsWith(";")) {
			listUri = nick + "@" + domain + listUri;
		}
		Log.d(LOG_TAG, "initPresenceListSubscription: outUri1 = "
				+ listUri);
		String outUri = fixOutgoingUri(listUri);
		Log.d(LOG_TAG, "initPresenceListSubscription: outUri2 = "
				+ outUri);
		// Unlike Subscribe, success here needs a native result of at least 1, and the contact id
		// is not incremented.
		if (SipMain_swig.SubscribePresenceList(nickname, outUri, mNextContactId) < 1) {
			Log.e(LOG_TAG, "Subscription for:" + outUri + " failed!");
			return false;
		}
		return true;
	}

	/**
	 * Subscribes to one URI's presence. On native failure it returns false and leaves the id table
	 * unchanged. On success any earlier id stored for the same raw uri is replaced, so only the
	 * newest subscription can be ended through Unsubscribe.
	 */
	public boolean Subscribe(String nickname, String uri) {
		Log.d(LOG_TAG, "Subscribe " + uri);
		String outUri = fixOutgoingUri(uri);
		if (mBuddySubscribeID == null) {
			mBuddySubscribeID = new Hashtable<String, String>();
		}
		mNextContactId++;
		int subid = SipMain_swig.SimpleSubscribe(outUri, mNextContactId);
		if (subid < 0) {
			Log.e(LOG_TAG, "Subscription for:" + outUri + " failed!");
			return false;
		} else {
			Log.d(LOG_TAG, "Subscribed " + uri + " subid=" + subid);
		}
		if (mBuddySubscribeID.containsKey(uri)) {
			mBuddySubscribeID.remove(uri);
		}
		mBuddySubscribeID.put(uri, "" + subid);
		return true;
	}

	public boolean stopPresenceListSubscription(String nickname, String listUri,
			String nick, String domain) {
		Log.d(LOG_TAG, "stopPresenceListSubscription " + nickname + " "
				+ listUri + " " + nick + " " + domain);
		// The native call takes no arguments; the parameters appear only in the log. Success needs
		// a return of at least 1.
		if (SipMain_swig.UnsubscribePresenceList() < 1) {
			Log.e(LOG_TAG, "UnSubscription for:" + listUri + " failed!");
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when an id was stored for this exact uri and the native call did not
	 * return -1; only then is the entry removed. A failed native call keeps the entry so a later
	 * retry can use it, and a stored id that does not parse is logged and reported as false.
	 */
	public boolean Unsubscribe(String uri) {
		Log.d(LOG_TAG, "Unsubscribe " + uri);
		// get subid for this uri and call SimpleUnSubscribe
		boolean res = false;
		if (uri != null && mBuddySubscribeID != null) {
			String subidString = mBuddySubscribeID.get(uri);
			if ((subidString != null) && !subidString.trim().equals("")) {
				try {
					int subid = Integer.parseInt(subidString);
					int ret = SipMain_swig.SimpleUnSubscribe(subid);
					if (ret != -1) {
						Log.d(LOG_TAG, "Unsubscribe succeeded.");
						res = true;
						mBuddySubscribeID.remove(uri);
					} else {
						Log.d(LOG_TAG, "Unsubscribe failed.");
					}
				} catch (Exception e) {
					res = false;
					Log.e(LOG_TAG, "Unsubscribe failed: " + e);
				}
			} else {
				res = false;
			}
		}
		return res;
	}

	// Rcv'd msgs from the jni layer.
	@SuppressLint("HandlerLeak")
	private Handler mSimpleHandler = new Handler() {
		// The handler is created in a field initializer, which runs during construction, so it is
		// bound to the Looper of the thread that builds the SimpleManager. Every native callback
		// therefore reaches observers on that thread, and construction on a thread without a
		// Looper throws. Each case reads the keys its posting method wrote.
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData(); // get data passed with the message.

			switch (msg.what) {
			case MSG_PAGER2:
				if (bundle != null) {
					String nickname = bundle.getString("nickname");
					String from = bundle.getString("from");
					String displayNameFrom = bundle.getString("displayNameFrom");
					String to = bundle.getString("to");
					String mimeType = bundle.getString("mimeType");
					String body = bundle.getString("body");
					String pAssertedIdentity = bundle
							.getString("pAssertedIdentity");
					String callID = bundle.getString("callID_str");
					String msgType = bundle.getString("msgType");
					// some time stamp
					Date timeStamp = new Date();
					Log.d(LOG_TAG, "calling fireOnImArrived " + body);
					// at this point we need to adjust accountName if changed,
					// since we have special account name for each account
					if (to.contains("@")) {
						String domainName = null;
						String userName = null;
						String[] toParts = to.split("@");
						if (toParts.length > 1) {
							domainName = toParts[1];
							userName = toParts[0];
						}
						IAccountsCtrlActions accountsCtrl = mController
								.getAccountsCtrl().getEvents();
						for (Account acc : accountsCtrl.getAccounts(EAccountType.Sip)) {
							if (acc.getDomain().equals(domainName)) {
								if (acc.getUserName().equals(userName)) {
									nickname = acc.getNickname();
									break;
								}
								nickname = acc.getNickname();
							}
						}
					}
					ImSession.ESessionType type = null;
					// IM maps to eIM, SMS and MMS map to eSMS, and any other or empty value leaves
					// the type null for observers.
					if (!TextUtils.isEmpty(msgType)) {
						if (msgType.equalsIgnoreCase("IM")) {
							type = ESessionType.eIM;
						} else if (msgType.equalsIgnoreCase("SMS")) {
							type = ESessionType.eSMS;
						} else if (msgType.equalsIgnoreCase("MMS")) {
							type = ESessionType.eSMS; // treat MMS as SMS
						}
					}
					// HTML bodies are reduced to plain text through Html.fromHtml; any other MIME
					// type passes the body through unchanged.
					if (mimeType.equalsIgnoreCase("text/html")) {
						Spanned sp = Html.fromHtml(body);
						fireOnImArrived(nickname, from, displayNameFrom, sp.toString(),
								timeStamp, pAssertedIdentity, type, callID);
					} else {
						fireOnImArrived(nickname, from, displayNameFrom, body,
								timeStamp, pAssertedIdentity, type, callID);
					}
				}
				break;
			case MSG_PAGER_STATUS2:
				if (bundle != null) {
					String nickname = bundle.getString("nickname");
					int callId = bundle.getInt("callId");
					String destinationUri = bundle.getString("to");
					int statusCode = bundle.getInt("status");
					String msgToResend = bundle.getString("resendmsg");
					String msgType = bundle.getString("msgtype");
					Log.d(LOG_TAG, "MSG_PAGER_STATUS2 " + nickname + " "
							+ destinationUri + " " + msgToResend + " " + msgType);
					// The resend goes through SendMessage with isXXX true. It gets a new id and a
					// new pending record, so its own status is tracked the same way as the
					// original.
					if ((msgToResend != null)
							&& !msgToResend.trim().equals("")) {
						// we can try to resend it here.
						SendMessage(nickname, destinationUri, msgToResend,
								ESessionType.valueOf(msgType), true);
					} else {
						if (statusCode != 200) {
							fireOnImErrorResponse(nickname, statusCode,
									destinationUri, Integer.toString(callId));
						}
					}
				}
				break;
			case MSG_ON_TYPING2:
				if (bundle != null) {
					String nickname = bundle.getString("nickname");
					String from = bundle.getString("from");
					int isTyping = bundle.getInt("isTyping");
					String pAssertedIdentity = bundle
							.getString("pAssertedIdentity");
					fireOnTypingMessage(nickname, from, isTyping, pAssertedIdentity);
				}
				break;
			case MSG_BUDDY_STATE:
				{
				if (bundle != null) {
					String nickname = bundle.getString("nickname");
					String uri = bundle.getString("uri");
					int buddyState = bundle.getInt("buddyState");
					int rpidActivity = bundle.getInt("rpidActivity");
					int userInput = bundle.getInt("userInput");
					// getString with a default also returns "" when a null note was stored, so the
					// unescaping below never sees null.
					String note = bundle.getString("note", "");
					// &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and is not decoded
					// further into "<".
					note = note.replaceAll("&gt;", ">").replaceAll("&lt;", "<")
										.replaceAll("&quot;", "\"").replaceAll("&apos;", "'")
									   .replaceAll("&amp;", "&");
					String activityOther = bundle.getString("activityOther");
					Log.d(LOG_TAG, "SipBuddy state " + uri + " " + buddyState
							+ " " + rpidActivity + " " + note + " "
							+ activityOther);
					String buddyNote = note;
					EPresenceStatus status = getPresenceStatus(buddyState,
							rpidActivity, userInput, note, activityOther);
					// Offline and unknown states are reported with an empty note.
					if (Presence.isOfflineOrUnknown(status)) {
						buddyNote = "";
					}
					fireOnRemotePartyPresenceStatusChanged(nickname, uri,
								status, buddyNote);
				}
				} break;
			case MSG_TELEFONICA_BUDDY_STATE:
				{ // just display whatever was received
				if (bundle != null) {
					String nickname = bundle.getString("nickname");
					String uri = bundle.getString("uri");
					int statusid = bundle.getInt("statusid");
					String note = bundle.getString("note");
					Log.d(LOG_TAG, "SipBuddy state " + nickname + " " + uri
							+ " " + statusid + " " + note);
					String buddyNote = note;
					EPresenceStatus status = EPresenceStatus.getEPresenceStatusById(statusid);
					fireOnRemotePartyPresenceStatusChanged(nickname, uri, status, buddyNote);
				}
				} break;
			case MSG_SELF_PRESENCE_CHANGED:
			case MSG_TELEFONICA_SELF_PRESENCE_CHANGED:
				{
				if (bundle != null) {
					String nickname = bundle.getString("nickname");
					int rpidActivity = 0;
					int userInput = 0;
					int buddyState = 0;
					String note = null;
					String activityOther = null;
					int statusid = 0;
					if (msg.what == MSG_SELF_PRESENCE_CHANGED) {
						rpidActivity = bundle.getInt("rpidActivity");
						userInput = bundle.getInt("userInput");
						buddyState = bundle.getInt("buddyState");
						note = bundle.getString("note", "");
						activityOther = bundle.getString("activityOther");
					} else {
						statusid = bundle.getInt("statusid");
						note = bundle.getString("note", "");
					}
					// A note of "?" is treated as empty.
					if (note.equals("?")) {
						note = "";
					}
					if (msg.what == MSG_SELF_PRESENCE_CHANGED) {
						Log.d(LOG_TAG, "Self presence state " + buddyState + " "
								+ rpidActivity + " " + note);
					} else {
						Log.d(LOG_TAG, "Self presence state " + nickname + " "
								+ statusid + " " + note);
					}
					String buddyNote = note;
					EPresenceStatus status = null;
					if (msg.what == MSG_SELF_PRESENCE_CHANGED) {
						status = getPresenceStatus(buddyState, rpidActivity, userInput,
								note, activityOther);
					} else {
						status = EPresenceStatus.getEPresenceStatusById(statusid);
					}
					// drop the note when it only repeats the status name
					if (note.toLowerCase(Locale.getDefault()).equals(status.getString().toLowerCase((Locale.getDefault())))) {
						buddyNote = "";
					}
					fireOnSelfPresenceStatusChanged(nickname, status, buddyNote);
				}
				} break;
			case MSG_INCOMING_SUBSCRIBE:
				break;
			default:
				Log.e(LOG_TAG, "Unexpected message");
				break;
			}
		}
	};

	// inform all observers
	private void fireOnConnect(final String aAccountId) {
		// Each fire method wraps one observer call in an INotificationAction and passes it to
		// notifyObserver from ImManager. fireOnConnect is used both after connecting and after
		// disconnecting.
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			@Override
			public void execute(IImManagerObserver aObserver) {
				aObserver.onConnect(aAccountId);
			}
		});
	}

	// inform all observers
	private void fireOnTypingMessage(final String aAccountId, final String aRemoteAddress, 
									 final int aTyping, final String pAssertedIdentity) {
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			@Override
			public void execute(IImManagerObserver aObserver) {
				aObserver.onTypingMessage(aAccountId, aRemoteAddress, aTyping, pAssertedIdentity);
			}
		});
	}

	// inform all observers
	private void fireOnImArrived(final String aAccountId, final String aContactNumber,
			final String aContactDisplayName, final String aMessage, final Date aTimeStamp, 
			final String pAssertedIdentity, final ESessionType aForcedSessionType, final String callID) {
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			@Override
			public void execute(IImManagerObserver aObserver) {
				// The final two arguments are always passed as null from this class.
				aObserver.onImArrived(aAccountId, aContactNumber, aContactDisplayName, aMessage, aTimeStamp, pAssertedIdentity, aForcedSessionType, callID, null, null);
			}
		});
	}

	// inform all observers
	private void fireOnImErrorResponse(final String aAccountId, final int aStatus, final String aDestinationAddress, final String aInstantMessageId) {
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			@Override
			public void execute(IImManagerObserver aObserver) {
				aObserver.onImErrorResponse(aAccountId, aStatus, aDestinationAddress, aInstantMessageId);
			}
		});
	}

	// inform all observers
	private void fireOnRemotePartyPresenceStatusChanged(final String aAccountId, final String aRemoteAddress, final EPresenceStatus aPresenceStatus, final String aStatusMessage) {
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			@Override
			public void execute(IImManagerObserver aObserver) {
				aObserver.onRemotePartyPresenceStatusChanged(aAccountId, aRemoteAddress, aPresenceStatus, aStatusMessage, EAccountType.Sip);						
			}
		});					
	}

	// inform all observers
	private void fireOnSelfPresenceStatusChanged(final String accountId, final EPresenceStatus presenceStatus, final String statusMessage) {
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			@Override
			public void execute(IImManagerObserver aObserver) {
				aObserver.onSelfPresenceStatusChanged(accountId, presenceStatus, statusMessage, EAccountType.Sip);						
			}
		});						
	}

	
	
	
	
	/**
	 * Maps native state and RPID values to an EPresenceStatus. State 0 gives eUnknown. State 2
	 * decodes the activity, and anything not recognised, including other-text that is neither
	 * "Pending Authorization" nor "DND", becomes eOffline. State 1 with userInput other than -1
	 * gives eConnected under Genband, otherwise eIdle or eAvailable. Every remaining case decodes
	 * the activity once more. The note parameter is only passed through.
	 */
	private EPresenceStatus getPresenceStatus(int buddyState, int rpidActivity, int userInput, String note, String comment) {
		Log.d(LOG_TAG, "getPresenceStatus buddyState " + buddyState
				+ " rpidActivity " + rpidActivity + " userInput " + userInput
				+ " activityOther: " + comment );

		EPresenceStatus myPresence = EPresenceStatus.eUnknown;
		if (buddyState == PJSUA_BUDDY_STATUS_UNKNOWN) {
			myPresence = EPresenceStatus.eUnknown;
		} else if (buddyState == PJSUA_BUDDY_STATUS_OFFLINE) { // PJSUA_BUDDY_STATUS_OFFLINE
				// Even while the state reports offline, an activity wins: state 2 with activity
				// 999 and comment "DND" returns eDoNotDisturb.
				switch (rpidActivity) {
				case PJRPID_ACTIVITY_AWAY:
					return EPresenceStatus.eAway;
				case PJRPID_ACTIVITY_BUSY:
					return EPresenceStatus.eBusy;
				case PJRPID_ACTIVITY_HOLIDAY:
					myPresence = EPresenceStatus.eOnHoliday;
					break;
				case PJRPID_ACTIVITY_LUNCH:
					myPresence = EPresenceStatus.eOutToLunch;
					break;
				case PJRPID_ACTIVITY_ONTHEPHONE:
					return EPresenceStatus.eOnThePhone;
				case PJRPID_ACTIVITY_VACATION:
					return EPresenceStatus.eOnVacation;
				case PJRPID_ACTIVITY_OTHER:
					if (!TextUtils.isEmpty(comment)
							&& comment.equalsIgnoreCase("Pending Authorization")) {
						return EPresenceStatus.ePendingAuthorization;
					} else if (!TextUtils.isEmpty(comment)
							&& comment.equalsIgnoreCase(DO_NOT_DISTURB_OTHER_TEXT)) {
						return EPresenceStatus.eDoNotDisturb;
					} else if (comment != null) {
						Log.w(LOG_TAG,
								"Received RPID OTHER with unexpected text : "
										+ comment);
					}
					// NB: anything else is mapped to OFFLINE
				default:
					myPresence = EPresenceStatus.eOffline;
					break;
				}
			} else if (buddyState == PJSUA_BUDDY_STATUS_ONLINE
					&& userInput != -1) { // PJSUA_BUDDY_STATUS_ONLINE (and
											// supports RPID)
				myPresence = (mController
						.getSettingsCtrl().getEvents().genbandEnabled() ? EPresenceStatus.eConnected
						: (userInput == PJRPID_USERINPUT_IDLE) ? EPresenceStatus.eIdle
								: EPresenceStatus.eAvailable);
			} else { // PJSUA_BUDDY_STATUS_ONLINE_LEGACY (and/or no support for
						// RPID)
				switch (rpidActivity) {
				case PJRPID_ACTIVITY_AWAY:
					myPresence = EPresenceStatus.eAway;
					break;
				case PJRPID_ACTIVITY_BUSY:
					myPresence = EPresenceStatus.eBusy;
					break;
				case PJRPID_ACTIVITY_HOLIDAY:
					myPresence = EPresenceStatus.eOnHoliday;
					break;
				case PJRPID_ACTIVITY_LUNCH:
					myPresence = EPresenceStatus.eOutToLunch;
					break;
				case PJRPID_ACTIVITY_ONTHEPHONE:
					myPresence = EPresenceStatus.eOnThePhone;
					break;
				case PJRPID_ACTIVITY_VACATION:
					myPresence = EPresenceStatus.eOnVacation;
					break;
				// In this branch, other-text that is not DND leaves the result at eUnknown, not
				// eOffline as in the offline branch.
				case PJRPID_ACTIVITY_OTHER:
					if (!TextUtils.isEmpty(comment) && comment.equalsIgnoreCase(DO_NOT_DISTURB_OTHER_TEXT)) {
						return EPresenceStatus.eDoNotDisturb;
					} else if (comment != null) {
						Log.w(LOG_TAG, "Received RPID OTHER with unexpected text : " + comment);
					}
					break;
				// Reached, for example, with state 1 and userInput -1. Because -1 is not the idle
				// value 0, the result is eAvailable, or eConnected under Genband.
				case PJRPID_ACTIVITY_UNKNOWN: // === AVAILABLE or IDLE (= 0)
					myPresence = (mController
									.getSettingsCtrl().getEvents().genbandEnabled() ? EPresenceStatus.eConnected
									: (userInput == PJRPID_USERINPUT_IDLE) ? EPresenceStatus.eIdle
											: EPresenceStatus.eAvailable);
					break;
				default:
					myPresence = (mController
									.getSettingsCtrl().getEvents().genbandEnabled() ? EPresenceStatus.eConnected
									: EPresenceStatus.eAvailable);
					break;
				}
			}
		return myPresence;
	}

	/**
	 * Chooses the SIP account the URI is really addressed to. The given account is kept when its
	 * user name matches and its domain resolves to the same IP as the URI host. Otherwise the
	 * first other account with that user name and a matching resolved IP is used. DNS resolution
	 * blocks the calling thread, and any exception returns the account passed in, which may be
	 * null.
	 */
	private Account getPropperAccountFromUri(String uri, Account account) {
		Account derivedAccount = account;
		try {
			// lets find one account which has both userName and a domain
			// resolving to the same IP address as the uri
			String[] toParts = cleanupIncomingUri(uri).split(";")[0].split("@");
			String userName = toParts[0];
			String ip = "";
			// Without an '@' the IP stays "", which no resolved address equals, so no account
			// matches and the given account is returned.
			if (toParts.length > 1) {
				InetAddress destAddress = InetAddress.getByName(toParts[1]);
				ip = destAddress.getHostAddress();
			}
			InetAddress destAddress = InetAddress.getByName(account.getDomain());
			if (!(account.getUserName().equals(userName)
					&& destAddress.getHostAddress().equals(ip))) {
				IAccountsCtrlActions accountsCtrl = mController
						.getAccountsCtrl().getEvents();
				ArrayList<Account> accounts = accountsCtrl
						.getAccounts(EAccountType.Sip);
				for (Account acc : accounts) {
					if (!account.isMatching(acc)) {
						if (acc.getUserName().equals(userName)) {
							destAddress = InetAddress.getByName(acc.getDomain());
							if (destAddress.getHostAddress().equals(ip)) {
								derivedAccount = acc;
								break;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG,
					"Error occured while searching for propper account from uri: "
							+ uri + "; error: " + ex);
		}
		return derivedAccount;
	}

	/**
	 * Subscribes the account's buddies once per connection. It returns without setting the flag
	 * when global IM presence is off. When the account has IM presence and is enabled, it
	 * subscribes to its own URI under passive presence, then to every contact extension whose text
	 * contains the domain, and fires onConnect. The subscribed flag is set afterwards even if no
	 * subscription was made, so a later connect does nothing until accountDisConnected clears it.
	 */
	public void accountConnected(String accountUID, String username,
			String domain) {
		Log.i(LOG_TAG, "accountConnected " + accountUID + " " + domain);
		ISettingsCtrlActions settingsCtrl = mController
				.getSettingsCtrl().getEvents();
		if (!settingsCtrl.getBool(ESetting.ImPresence)) {
			Log.e(LOG_TAG, "Global IMPS disabled");
			return;
		}

		IAccountsCtrlActions accountsCtrl = mController
				.getAccountsCtrl().getEvents();
		if (accountsCtrl.getAccountBuddySubscribed(accountUID)) { // flag is already set
			Log.d(LOG_TAG, "Already subscribed buddies.");
			return;
		} 
		Account account = accountsCtrl.getAccount(accountUID);
		if (account.getIsIMPresence() && account.isEnabled()) {
			if (settingsCtrl.getBool(ESetting.FeaturePassivePresence)) {
				String s_uri = account.getUserName() + "@" + account.getDomain();
				Log.d(LOG_TAG, "Subscribing to self" + s_uri + " on account " + accountUID);
				Subscribe(accountUID, s_uri);
			}
			Log.d(LOG_TAG, "Connecting on all buddies!");
			ContactsDB cdb = new ContactsDB(Utils.getContext());
			for (Integer contactID : cdb.getAllContactsWithExtensions()) {
				String exwithdomain = cdb.getExtensionWithDomainForUser(contactID);
				if (exwithdomain != null) {
					// A substring test, so any extension that merely contains the domain text is
					// also subscribed on this account.
					if (exwithdomain.contains(domain)) {
						Log.d(LOG_TAG, "Subscribing to " + exwithdomain + " on account " + accountUID);
						Subscribe(accountUID, exwithdomain);
					}
				}
			}
			cdb.close();
			fireOnConnect(accountUID);
		}
		Log.d(LOG_TAG, "First time subscribed buddies. Remember it " + accountUID);
		accountsCtrl.setAccountBuddySubscribed(accountUID, true);
	}

	public void accountDisConnected(String accountUID) {
		Log.i(LOG_TAG, "accountDisConnected. Reset buddy subscribe flag: " + accountUID);
		IAccountsCtrlActions accountsCtrl = mController
				.getAccountsCtrl().getEvents();
		// Acts only if accountConnected set the flag. It unsubscribes this account's buddies,
		// fires the same onConnect notification, unsubscribes all Genband friends and clears the
		// flag so the next connect subscribes again.
		if (accountsCtrl.getAccountBuddySubscribed(accountUID)) {
			unsubscribeBuddies(accountUID);
			fireOnConnect(accountUID);
			accountsCtrl.unsubscribeAllGenbandFriends(true);
			accountsCtrl.setAccountBuddySubscribed(accountUID, false);
		}
	}

	/**
	 * Ends the presence subscriptions of SIP buddies whose address domain, the text after the
	 * first '@', equals the account domain exactly, case included. Unsubscribe finds an id only
	 * when the buddy's address is the same string that was passed to Subscribe. It does nothing
	 * for a missing account or a null domain.
	 */
	private void unsubscribeBuddies(String accountUID) {
		Log.d(LOG_TAG, "Unsubscribing all account buddies! account: " + accountUID);
		IAccountsCtrlActions accountsCtrl = mController
				.getAccountsCtrl().getEvents();
		Account account = accountsCtrl.getAccount(accountUID);
		if ((account == null) || (account.getDomain() == null)) {
			return;
		}
		for (IBuddy buddy : mController
					.getBuddyCtrl()
					.getEvents()
					.getListOfBuddies(IBuddy.EBuddyType.SIP)) {
			Buddy sipBuddy = (Buddy) buddy;
			String imAddress = sipBuddy.getImAddress();
			if (imAddress.contains("@")) {
				String toParts[] = imAddress.split("@");
				String domainPart = toParts[1];
				if (account.getDomain().equals(domainPart)) {
					Log.d(LOG_TAG, "Unsubscribing to " + imAddress);
					Unsubscribe(imAddress);
				}
			}
		}
	}
}
