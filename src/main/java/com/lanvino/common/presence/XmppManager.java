package com.lanvino.common.presence;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.ImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.jni.XmppJni_swig;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The XMPP client over the native XMPP library (XmppJni_swig). The app names an account by its
 * nickname; the library names it by its bare JID (user@domain), given at connect. The library
 * calls back this object (handed to XmppJni_swig.setGlobalReference) through the On* methods
 * below, on the main thread; they become IImManagerObserver events, and a connection's result
 * reaches the accounts controller as a SIP registration's does.
 *
 * Roster subscription states, as the library numbers them: 0 none, 1 none with our request
 * pending, 2 none with theirs pending, 3 none with both pending, 4 to, 5 to with theirs pending,
 * 6 from, 7 from with ours pending, 8 both. Presence values are EPresenceStatus ids. A disconnect
 * status is 0 when asked for, else the XMPP error code (401 not authorized, 404 server not found).
 */
public class XmppManager extends ImManager {
	private static final String LOG_TAG = "XmppManager";
	private static final int DEFAULT_PORT = 5222;
	public static final int SUBSCRIPTION_BOTH = 8;

	static {
		Utils.loadCPLibraries();
	}

	private IAccountsCtrlActions mAccountsCtrl;
	/** account nickname -> the bare JID the library knows it by */
	private final Map<String, String> mJids = new HashMap<String, String>();

	public XmppManager() {
		XmppJni_swig.setGlobalReference(this);
		XmppJni_swig.XmppInit();
	}

	/**
	 * Takes the accounts controller, which hears of the connections; the settings and the hub are
	 * not needed here.
	 */
	public void init(ISettingsCtrlActions settingsCtrl, IController controller, IAccountsCtrlActions accountsCtrl) {
		mAccountsCtrl = accountsCtrl;
	}

	/** The multi-user chat service of a domain. */
	public static String getGroupChatServer(String domain) {
		return "conference." + domain;
	}

	private static String getJid(Account account) {
		String user = account.getUserName();
		return user.contains("@") ? user : user + "@" + account.getDomain();
	}

	private String jid(String accountId) {
		return accountId == null ? null : mJids.get(accountId);
	}

	private String nickname(String jid) {
		for (Map.Entry<String, String> entry : mJids.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(jid))
				return entry.getKey();
		}
		return null;
	}

	/**
	 * Connects the account to its server: the outbound proxy ("host" or "host:port") when set,
	 * else the account's domain. The outcome arrives through OnConnect or OnDisconnect.
	 */
	public boolean connect(Account account) {
		String jid = getJid(account);
		mJids.values().remove(jid);
		mJids.put(account.getNickname(), jid);
		String host = account.getOutboundProxy();
		int port = DEFAULT_PORT;
		if (TextUtils.isEmpty(host)) {
			host = account.getDomain();
		} else if (host.contains(":")) {
			port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
			host = host.substring(0, host.indexOf(':'));
		}
		return XmppJni_swig.XmppConnect(host, account.getDomain(), jid, account.getPassword(), port,
				account.getXmppResource(), "") >= 0;
	}

	public void disconnect(String accountId) {
		String jid = jid(accountId);
		if (jid != null)
			XmppJni_swig.XmppDisconnect(jid);
	}

	public boolean isConnected(String accountId) {
		String jid = jid(accountId);
		return jid != null && XmppJni_swig.XmppIsConnected(jid) == 1;
	}

	/** Adds the JID to the roster, or renames it there. */
	public boolean Add(String accountId, String remoteAddress) {
		return isConnected(accountId) && XmppJni_swig.XmppAdd(jid(accountId), remoteAddress) >= 0;
	}

	public boolean Add(String accountId, String remoteAddress, String name) {
		if (TextUtils.isEmpty(name))
			return Add(accountId, remoteAddress);
		return isConnected(accountId) && XmppJni_swig.XmppAddWithName(jid(accountId), remoteAddress, name) >= 0;
	}

	/** Asks for the JID's presence; message goes with the request. */
	public boolean Subscribe(String accountId, String remoteAddress, String message) {
		return isConnected(accountId) && XmppJni_swig.XmppSubscribe(jid(accountId), remoteAddress, message) >= 0;
	}

	public boolean Unsubscribe(String accountId, String remoteAddress) {
		return isConnected(accountId) && XmppJni_swig.XmppUnsubscribe(jid(accountId), remoteAddress) >= 0;
	}

	public boolean Remove(String accountId, String remoteAddress) {
		return isConnected(accountId) && XmppJni_swig.XmppRemove(jid(accountId), remoteAddress) >= 0;
	}

	/**
	 * Answers a request for our presence. Accepted, the requester is also added to the roster
	 * under name and asked for its presence in turn.
	 */
	public boolean AcknowledgeSubscriptionRequest(String accountId, String remoteAddress, String name, boolean accept) {
		if (!isConnected(accountId)
				|| XmppJni_swig.XmppSubscriptionAck(jid(accountId), remoteAddress, accept ? 1 : 0) < 0)
			return false;
		if (accept) {
			Add(accountId, remoteAddress, name);
			Subscribe(accountId, remoteAddress, null);
		}
		return true;
	}

	public boolean SendTyping(String accountId, String remoteAddress, boolean typing) {
		return isConnected(accountId) && XmppJni_swig.XmppSendTyping(jid(accountId), remoteAddress, typing ? 1 : 0) >= 0;
	}

	/** Sends a chat message to the JID, or to the group chat room when one is given; returns its id. */
	public String SendMessage(String accountId, String remoteAddress, String message, String roomId) {
		String to = TextUtils.isEmpty(roomId) ? remoteAddress : roomId;
		return XmppJni_swig.XmppSendMessage(jid(accountId), to, message);
	}

	/** Invites each JID of the list ("[a@x, b@y]" or "a@x,b@y") to the room. */
	public void SendGCInvite(String accountId, String roomId, String inviteList) {
		String jid = jid(accountId);
		for (String invitee : inviteList.replace("[", "").replace("]", "").split(",")) {
			if (!TextUtils.isEmpty(invitee.trim()))
				XmppJni_swig.XmppSendGCInvite(jid, jid, invitee.trim(), roomId);
		}
	}

	/** Creates the room and invites the list to it. */
	public void SendGCCreationReq(String accountId, String inviteList, String roomId, String roomName) {
		Log.d(LOG_TAG, "SendGCCreationReq " + roomId + " " + roomName);
		if (XmppJni_swig.XmppSendGCCreationReq(jid(accountId), roomId) >= 0 && !TextUtils.isEmpty(inviteList))
			SendGCInvite(accountId, roomId, inviteList);
	}

	public void SendLeaveReq(String accountId, String roomId) {
		XmppJni_swig.XmppSendGCLeaveReq(jid(accountId), roomId);
	}

	/** Publishes my presence; an offline status publishes as unavailable. */
	public boolean PublishMyPresence(String accountId, EPresenceStatus status, String note, boolean doPublishPidf) {
		if (!isConnected(accountId))
			return false;
		int offline = Presence.isOfflineOrUnknown(status) ? 1 : 0;
		return XmppJni_swig.XmppPublish(jid(accountId), status.getId(), 0, offline, note) >= 0;
	}

	private XmppBuddy buddy(String accountId, String jid, String name, int subscription) {
		XmppBuddy buddy = new XmppBuddy();
		buddy.setAccount(accountId);
		buddy.setImAddress(jid);
		buddy.setDisplayName(name);
		Presence presence = new Presence(jid, mAccountsCtrl.getAccount(accountId));
		presence.setNickname(name);
		presence.setSubscription(subscription == SUBSCRIPTION_BOTH);
		buddy.setPresence(presence);
		return buddy;
	}

	private void reportConnection(String accountId, int code, String reason, boolean connected) {
		// An XMPP connection has no expiry: it stays registered until it drops.
		if (mAccountsCtrl != null)
			((AccountsCtrl) mAccountsCtrl).onRegistrationState(accountId, code, reason, connected ? Integer.MAX_VALUE : 0);
	}

	// ---- callbacks of the native library (account = the bare JID given to XmppConnect) ----

	private void OnConnect(final String account) {
		final String accountId = nickname(account);
		Log.i(LOG_TAG, "OnConnect " + account);
		if (accountId == null)
			return;
		reportConnection(accountId, 200, "OK", true);
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			public void execute(IImManagerObserver observer) {
				observer.onConnect(accountId);
			}
		});
	}

	private void OnDisconnect(String account, final int status) {
		final String accountId = nickname(account);
		Log.i(LOG_TAG, "OnDisconnect " + account + " " + status);
		if (accountId == null)
			return;
		reportConnection(accountId, status == 0 ? 200 : status, status == 0 ? "OK" : "XMPP error " + status, false);
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			public void execute(IImManagerObserver observer) {
				observer.onDisconnect(accountId, status);
			}
		});
	}

	/** One item of the roster the server sends after connecting. */
	private void OnRosterItem(String account, String jid, String name, int subscription) {
		final String accountId = nickname(account);
		final XmppBuddy buddy = buddy(accountId, jid, name, subscription);
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			public void execute(IImManagerObserver observer) {
				observer.onRemotePartyList(accountId, buddy);
			}
		});
	}

	private void OnItemAdded(String account, final String jid, String name, final int subscription) {
		final String accountId = nickname(account);
		final XmppBuddy buddy = buddy(accountId, jid, name, subscription);
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			public void execute(IImManagerObserver observer) {
				observer.onItemAdded(accountId, buddy, jid, subscription);
			}
		});
	}

	private void OnItemUpdated(String account, final String jid, final String name, final String groups, final int subscription) {
		final String accountId = nickname(account);
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			public void execute(IImManagerObserver observer) {
				observer.onItemUpdated(accountId, jid, name, groups, subscription);
			}
		});
	}

	private void OnItemRemoved(String account, final String jid) {
		final String accountId = nickname(account);
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			public void execute(IImManagerObserver observer) {
				observer.onItemRemoved(accountId, jid);
			}
		});
	}

	/** The JID asks for our presence. */
	private void OnSubscriptionRequest(String account, final String jid, final String nickname) {
		final String accountId = nickname(account);
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			public void execute(IImManagerObserver observer) {
				observer.onSubscriptionRequest(accountId, jid, nickname);
			}
		});
	}

	/** The JID accepted our request for its presence. */
	private void OnItemSubscribed(String account, final String jid) {
		final String accountId = nickname(account);
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			public void execute(IImManagerObserver observer) {
				observer.onItemSubscribed(accountId, jid);
			}
		});
	}

	private void OnPresence(String account, final String jid, int presence, final String note) {
		final String accountId = nickname(account);
		final EPresenceStatus status = EPresenceStatus.getEPresenceStatusById(presence);
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			public void execute(IImManagerObserver observer) {
				observer.onRemotePartyPresenceStatusChanged(accountId, getRemoteAddress(jid), status, note, EAccountType.Xmpp);
			}
		});
	}

	/** A roster item's vCard; phones are "Type number" with Type a VCard.EPhoneType. */
	private void OnVCard(String account, String jid, String formattedName, String givenName, String familyName,
			String organization, String email, String[] phones, byte[] avatar) {
		final String accountId = nickname(account);
		final VCard vCard = new VCard();
		vCard.setAccount(accountId);
		vCard.setJid(jid);
		vCard.setFormattedName(formattedName);
		vCard.setGivenName(givenName);
		vCard.setFamilyName(familyName);
		vCard.setOrganization(organization);
		vCard.setEmail(email);
		for (String phone : phones) {
			int space = phone.indexOf(' ');
			vCard.insertPhoneNumber(VCard.EPhoneType.valueOf(phone.substring(0, space)), phone.substring(space + 1));
		}
		if (avatar != null && avatar.length > 0)
			vCard.setAvatar(BitmapFactory.decodeByteArray(avatar, 0, avatar.length));
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			public void execute(IImManagerObserver observer) {
				observer.onVCard(accountId, vCard);
			}
		});
	}

	/**
	 * A chat message; from is the sender's full JID, nickname its name in our roster. A message in
	 * a group chat room comes from the room's JID (on the domain's group chat server) with the
	 * sender's nickname in the room as the resource.
	 */
	private void OnMessage(String account, final String from, final String nickname, final String body, final String messageId) {
		final String accountId = nickname(account);
		final Date date = new Date();
		String bareFrom = getRemoteAddress(from);
		final String roomId = bareFrom.endsWith("@" + getGroupChatServer(account.substring(account.indexOf('@') + 1))) ? bareFrom : null;
		final String sender = roomId != null ? from.substring(from.indexOf('/') + 1) : bareFrom;
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			public void execute(IImManagerObserver observer) {
				observer.onImArrived(accountId, sender, nickname, body, date, from,
						ImSession.ESessionType.eIM, messageId, roomId, messageId);
			}
		});
	}

	/** A message we sent was refused (status an XMPP error code). */
	private void OnMessageError(String account, final String to, final int status, final String messageId) {
		final String accountId = nickname(account);
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			public void execute(IImManagerObserver observer) {
				observer.onImErrorResponse(accountId, status, to, messageId);
			}
		});
	}

	/** Typing state of the JID: 1 typing, 0 stopped. */
	private void OnTyping(String account, final String from, final int state) {
		final String accountId = nickname(account);
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			public void execute(IImManagerObserver observer) {
				observer.onTypingMessage(accountId, getRemoteAddress(from), state, from);
			}
		});
	}
}
