package sipstack;

import static sipstack.SipStack.CONFIRMED;
import static sipstack.SipStack.INCOMING;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the SIP server and the peers behind it (not a real server): the far end of the
 * stand-in stack. A run or a test seeds the registrar's users and drives what peers do (calls,
 * pages, presence, MWI) through these methods; each reaches the app through the same callbacks the
 * native stack makes, posted to the main Looper. Methods return false (or -1) when the stack's
 * state gives the far end nobody to talk to, as a server would get no answer.
 */
public final class SipServer {
    private static final String SIMPLE = "SimpleManager";

    private SipServer() {
    }

    /** Forgets users, accounts, calls and all other stack and server state. */
    public static void reset() {
        SipStack.reset();
    }

    /** A registrar user; its domain becomes reachable. Registrations are answered from these users. */
    public static void addUser(String user, String domain, String password) {
        synchronized (SipStack.class) {
            String d = domain.toLowerCase(Locale.ROOT);
            SipStack.domains.add(d);
            SipStack.users.put(SipStack.key(user, d), password);
        }
    }

    /** The registrar's view of an account of the stack (by the name given to addAccount). */
    public static boolean isRegistered(String account) {
        synchronized (SipStack.class) {
            return SipStack.registered(account) != null;
        }
    }

    public static SipStack.Account account(String account) {
        synchronized (SipStack.class) {
            return SipStack.accounts.get(account);
        }
    }

    /** A call of the stack by id, null when the id is free. */
    public static SipStack.Call call(int callId) {
        synchronized (SipStack.class) {
            return SipStack.call(callId);
        }
    }

    /** What the callee at uri does with a call or a transfer to it: 200 answers at once, 300 and up refuse with that code, 0 rings (the default). */
    public static void setAutoAnswer(String uri, int code) {
        synchronized (SipStack.class) {
            SipStack.autoAnswer.put(SipStack.key(uri, null), code);
        }
    }

    /** A peer calls the account; returns the call id, or -1 when the account is not registered or all lines are busy. */
    public static int incomingCall(String fromUri, String account) {
        synchronized (SipStack.class) {
            SipStack.Account a = SipStack.registered(account);
            int id = SipStack.freeCallId();
            if (a == null || id < 0) {
                return -1;
            }
            SipStack.calls[id] = new SipStack.Call(id, a, fromUri, true, false);
            SipStack.calls[id].state = INCOMING;
            SipStack.deliver("CallManager", "OnIncoming", "(ILjava/lang/String;ILjava/lang/String;Ljava/lang/String;)V",
                    id, fromUri, a.id, a.name, "");
            return id;
        }
    }

    /** The callee answers a ringing outgoing call. */
    public static boolean answer(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            if (c == null || c.incoming || c.state == CONFIRMED) {
                return false;
            }
            SipStack.connect(c);
            return true;
        }
    }

    /** The callee refuses a ringing outgoing call with a final code (486, 603, ...). */
    public static boolean reject(int callId, int code) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            if (c == null || c.incoming || c.state == CONFIRMED) {
                return false;
            }
            SipStack.end(c, code);
            return true;
        }
    }

    /** The peer hangs up: BYE on a call that is up, CANCEL or decline on one that is not. */
    public static boolean hangup(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            if (c == null) {
                return false;
            }
            SipStack.hangup(c, false);
            return true;
        }
    }

    /** The peer puts the call on hold or takes it off. */
    public static boolean hold(int callId, boolean hold) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.confirmed(callId);
            if (c == null || c.remoteHold == hold) {
                return false;
            }
            c.remoteHold = hold;
            SipStack.media(c);
            return true;
        }
    }

    /** The callee answers any SRTP offer with 488 Not Acceptable Here. */
    public static void refuseSrtp(String uri) {
        synchronized (SipStack.class) {
            SipStack.refuseSrtp.add(SipStack.key(uri, null));
        }
    }

    /** The peer's audio stops reaching us (or flows again), as over a broken media path. */
    public static boolean silence(int callId, boolean silent) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            if (c == null) {
                return false;
            }
            c.silent = silent;
            return true;
        }
    }

    /** The peer presses a key; the digit arrives as its character code. */
    public static boolean sendDtmf(int callId, char digit) {
        synchronized (SipStack.class) {
            if (SipStack.confirmed(callId) == null) {
                return false;
            }
            SipStack.deliver("CallManager", "OnIncomingDtmf", "(II)V", callId, (int) digit);
            return true;
        }
    }

    /** Digits the peer received on the call, in order; see Call.dtmfMethods for how each was sent. */
    public static String dtmfReceived(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            return c == null ? "" : c.dtmfSent.toString();
        }
    }

    /** The peer transfers the call (REFER): the stack calls the target from the same account and leaves the peer. Returns the new call id or -1. */
    public static int refer(int callId, String targetUri) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.confirmed(callId);
            if (c == null) {
                return -1;
            }
            SipStack.deliver("CallManager", "OnTransferRequest", "(ILjava/lang/String;)V", callId, targetUri);
            int id = SipStack.startCall(c.account, targetUri, false, c.srtp);
            SipStack.end(c, 200, "Normal call clearing");
            return id;
        }
    }

    /** The peer offers video on a call that is up. */
    public static boolean offerVideo(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.confirmed(callId);
            if (c == null || c.videoActive) {
                return false;
            }
            SipStack.deliver(ShadowVideoManager_swigJNI.VIDEO, "OnIncomingVideo", "(ILjava/lang/String;)V", callId, c.account.name);
            return true;
        }
    }

    /** The peer stops its video. */
    public static boolean stopVideo(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.call(callId);
            if (c == null || !c.videoActive) {
                return false;
            }
            c.videoActive = c.videoTx = false;
            SipStack.deliver(ShadowVideoManager_swigJNI.VIDEO, "OnVideoExit", "(IZ)V", callId, false);
            return true;
        }
    }

    /** A peer's page (MESSAGE) to the account; type is "IM" or "SMS". */
    public static boolean message(String fromUri, String account, String body, String type) {
        synchronized (SipStack.class) {
            SipStack.Account a = SipStack.registered(account);
            if (a == null) {
                return false;
            }
            int seq = ++SipStack.sequence;
            SipStack.deliver(SIMPLE, "OnPager2", "(ILjava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;"
                    + "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                    a.id, a.name, seq, fromUri, a.aor(), fromUri, fromUri, "text/plain", body, type, "pager-" + seq);
            return true;
        }
    }

    /** The code the peer at uri answers pages with (200 unless set). */
    public static void setMessageAnswer(String uri, int code) {
        synchronized (SipStack.class) {
            SipStack.messageAnswer.put(SipStack.key(uri, null), code);
        }
    }

    /** Pages the far end received from the stack, oldest first. */
    public static List<SipStack.Message> messagesReceived() {
        synchronized (SipStack.class) {
            return new ArrayList<SipStack.Message>(SipStack.messages);
        }
    }

    /** The last typing state the stack sent to uri, -1 when none. */
    public static int typingReceived(String uri) {
        synchronized (SipStack.class) {
            Integer state = SipStack.typingSent.get(SipStack.key(uri, null));
            return state == null ? -1 : state;
        }
    }

    /** A peer starts (true) or stops typing to the account. */
    public static boolean typing(String fromUri, String account, boolean typing) {
        synchronized (SipStack.class) {
            SipStack.Account a = SipStack.registered(account);
            if (a == null) {
                return false;
            }
            SipStack.deliver(SIMPLE, "OnTyping2", "(ILjava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V",
                    a.id, a.name, ++SipStack.sequence, fromUri, a.aor(), fromUri, typing ? 1 : 0);
            return true;
        }
    }

    /**
     * A buddy's presence changes; notified when the stack subscribed to uri or to a presence list.
     * When OnBuddyState answers 1 or 2 (Telefonica modes), the state follows per device through
     * OnTelefonicaBuddyState, userAgent naming the device ("ua-mobile-id-dynamic"), closed by an
     * all -1 record.
     */
    public static boolean buddyState(final String uri, final int state, final int activity, final String note,
            final String userAgent) {
        synchronized (SipStack.class) {
            if (SipStack.presenceList == null && !SipStack.presenceSubs.containsValue(SipStack.key(uri, null))) {
                return false;
            }
        }
        final long seconds = System.currentTimeMillis() / 1000;
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object mode = SipStack.invoke(SIMPLE, "OnBuddyState",
                        "(Ljava/lang/String;IILjava/lang/String;ILjava/lang/String;)I", uri, state, activity, note, 1, null);
                if (Integer.valueOf(1).equals(mode) || Integer.valueOf(2).equals(mode)) {
                    String d = "(Ljava/lang/String;IIIIIILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)I";
                    SipStack.invoke(SIMPLE, "OnTelefonicaBuddyState", d, uri, state, 7, 0, (int) seconds,
                            activity > 0 ? 1 : 0, activity, null, note, userAgent);
                    SipStack.invoke(SIMPLE, "OnTelefonicaBuddyState", d, uri, -1, -1, -1, -1, -1, -1, null, null, null);
                }
            }
        });
        return true;
    }

    /** A peer subscribes to the account's presence. */
    public static boolean subscribeToPresence(String fromUri, String account) {
        synchronized (SipStack.class) {
            SipStack.Account a = SipStack.registered(account);
            if (a == null) {
                return false;
            }
            SipStack.deliver(SIMPLE, "OnIncomingSubscribe", "(ILjava/lang/String;ILjava/lang/String;ILjava/lang/String;)V",
                    a.id, a.name, ++SipStack.sequence, fromUri, 202, SipStack.reason(202));
            return true;
        }
    }

    /** The presence the account last published, as passed to SimplePublishMyPresence after the account; null when none. */
    public static Object[] publishedPresence(String account) {
        synchronized (SipStack.class) {
            SipStack.Account a = SipStack.accounts.get(account);
            return a == null ? null : a.published;
        }
    }

    /** A peer starts watching watchedUri; reported while the stack subscribes to that watcher list. */
    public static void addWatcher(String watchedUri, String watcherUri, String displayName) {
        synchronized (SipStack.class) {
            String key = SipStack.key(watchedUri, null);
            Map<String, String> list = SipStack.watchers.get(key);
            if (list == null) {
                list = new LinkedHashMap<String, String>();
                SipStack.watchers.put(key, list);
            }
            list.put(watcherUri, displayName);
            if (SipStack.watcherSub != null && SipStack.watcherSub[1].equals(key)) {
                SipStack.deliver("PresenceWatcherSubsClient", "OnNewWatcherElement",
                        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", SipStack.watcherSub[0], watcherUri, displayName);
            }
        }
    }

    public static void removeWatcher(String watchedUri, String watcherUri) {
        synchronized (SipStack.class) {
            String key = SipStack.key(watchedUri, null);
            Map<String, String> list = SipStack.watchers.get(key);
            if (list != null && list.remove(watcherUri) != null && SipStack.watcherSub != null
                    && SipStack.watcherSub[1].equals(key)) {
                SipStack.deliver("PresenceWatcherSubsClient", "OnWatcherElementRemoved",
                        "(Ljava/lang/String;Ljava/lang/String;)I", SipStack.watcherSub[0], watcherUri);
            }
        }
    }

    /** The account's network address book changed; notified when the stack subscribed for it. */
    public static boolean addressBookChanged(String account) {
        synchronized (SipStack.class) {
            SipStack.Account a = SipStack.registered(account);
            if (a == null || !a.addressBookSubscribed) {
                return false;
            }
            SipStack.deliver("SopiAddrBookSubsClient", "OnAddrBookChanged", "(ILjava/lang/String;)V", a.id, a.name);
            return true;
        }
    }

    /** The voicemail server's message summary for the account: new and old voice messages. */
    public static boolean mwi(String account, int newMessages, int oldMessages) {
        synchronized (SipStack.class) {
            SipStack.Account a = SipStack.registered(account);
            if (a == null) {
                return false;
            }
            String body = "Messages-Waiting: " + (newMessages > 0 ? "yes" : "no") + "\r\nVoice-Message: " + newMessages + "/"
                    + oldMessages + " (0/0)";
            SipStack.deliver("MwiManager", "OnMwi", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                    a.id, a.name, "active", body);
            return true;
        }
    }

    /** A setting handed to the stack, by native method name: its arguments, null when never set. */
    public static Object[] setting(String nativeName) {
        synchronized (SipStack.class) {
            return SipStack.config.get(nativeName);
        }
    }
}
