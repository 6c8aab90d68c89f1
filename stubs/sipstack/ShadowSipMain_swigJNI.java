/*
 * Replaces, under Robolectric, the static natives of SipMain_swigJNI with Java code that keeps all
 * stack state in SipStack's static fields, each stateful call locking SipStack.class, and reset()
 * clears that state through SipStack.reset() between tests. Most setters do nothing but record
 * their arguments under the method's name through SipStack.set. Order matters: addAccount gives -1
 * until initStack has run, an account registers only once enableAccount hands it to
 * SipStack.register, and paging, presence publishing and the address-book subscription then need
 * that account registered. Answers go out through SipStack.deliver under the receiver names that
 * the *_setGlobalReference calls store their objects under in SipStack.refs.
 */
package sipstack;

import com.lanvino.common.suainterface.jni.SipMain_swigJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.net.InetAddress;
import java.util.Map;

/**
 * Stand-in for the native SIP stack's main natives (not the real stack): a Robolectric shadow of
 * SipMain_swigJNI. It keeps the stack's settings, accounts, registrations, subscriptions and pager
 * traffic in SipStack and answers through the managers' callbacks, the registrar's answers coming
 * from SipServer's users.
 */
@Implements(value = SipMain_swigJNI.class, isInAndroidSdk = false)
public class ShadowSipMain_swigJNI {
    private static final String SIMPLE = "SimpleManager";
    private static final String WATCHER = "PresenceWatcherSubsClient";

    @Resetter
    public static void reset() {
        SipStack.reset();
    }

    @Implementation
    protected static int initStack() {
        synchronized (SipStack.class) {
            SipStack.up = true;
            return 0;
        }
    }

    /** Drops accounts and calls without reporting, as a stack that is torn down. */
    @Implementation
    protected static boolean destroyStack() {
        synchronized (SipStack.class) {
            boolean was = SipStack.up;
            SipStack.up = false;
            SipStack.accounts.clear();
            java.util.Arrays.fill(SipStack.calls, null);
            SipStack.conference.clear();
            return was;
        }
    }

    @Implementation
    protected static void setUserAgent(String userAgent) {
        SipStack.set("setUserAgent", userAgent);
    }

    @Implementation
    protected static int setTransport(int transport, int encryption) {
        SipStack.set("setTransport", transport, encryption);
        return 0;
    }

    @Implementation
    protected static boolean setDnsServers(String primary, String secondary, String v6Primary, String v6Secondary) {
        SipStack.set("setDnsServers", primary, secondary, v6Primary, v6Secondary);
        return true;
    }

    @Implementation
    protected static boolean setStunServer(String server, String uri) {
        SipStack.set("setStunServer", server, uri);
        return true;
    }

    @Implementation
    protected static void setDestinationIpAffinity(boolean enable) {
        SipStack.set("setDestinationIpAffinity", enable);
    }

    @Implementation
    protected static void setServerProbationPeriod(int period) {
        SipStack.set("setServerProbationPeriod", period);
    }

    @Implementation
    protected static void setQosSipDscpValue(int value) {
        SipStack.set("setQosSipDscpValue", value);
    }

    @Implementation
    protected static void setQosRtpDscpValue(int value) {
        SipStack.set("setQosRtpDscpValue", value);
    }

    @Implementation
    protected static int setPeakMeterMode(int mode) {
        SipStack.set("setPeakMeterMode", mode);
        return 0;
    }

    @Implementation
    protected static boolean setRport(int mode) {
        SipStack.set("setRport", mode);
        return true;
    }

    @Implementation
    protected static boolean setHashInUri(int mode) {
        SipStack.set("setHashInUri", mode);
        return true;
    }

    @Implementation
    protected static void enableVideoCodecs(int h263, int h264) {
        SipStack.set("enableVideoCodecs", h263, h264);
    }

    @Implementation
    protected static void setCPUPerformance(int level) {
        SipStack.set("setCPUPerformance", level);
    }

    @Implementation
    protected static void setIgnoreTlsCertVerify(boolean ignore) {
        SipStack.set("setIgnoreTlsCertVerify", ignore);
    }

    @Implementation
    protected static boolean setTsmServer(String uri) {
        SipStack.set("setTsmServer", uri);
        return true;
    }

    @Implementation
    protected static boolean setTsmTransport(int transport, boolean secure, boolean encrypted) {
        SipStack.set("setTsmTransport", transport, secure, encrypted);
        return true;
    }

    /**
     * Positional as declared in SipMain_swigJNI: the 4th argument is the password, the 10th the
     * registration interval and the 18th the SRTP use. Returns the account id, or -1 before
     * initStack or for a name already added.
     */
    @Implementation
    protected static int addAccount(String name, int regId, String user, String password, String domain, String extension,
            String proxyAddress, int proxyPort, int transport, int regInterval, int kaInterval, int kaTimeout,
            int sessionTimerExpires, int minSe, int qValue, int forcedCodec, int dtmfMethod, int srtpUse, int ipProtocol,
            int natTraversal, int stunType, int stunPeriod, boolean ims, boolean replaceReplaces, boolean sessionTimer,
            int authMethod, int voiceMessageTimeout, boolean publish, boolean forceTelUri, String outboundProxy,
            boolean outboundProxyOn, boolean includeRport, boolean forceRemoteRport) {
        synchronized (SipStack.class) {
            if (!SipStack.up || name == null || SipStack.accounts.containsKey(name)) {
                return -1;
            }
            // Takes the lowest id that no account holds, so an id freed by deleteAccount is handed
            // out again.
            int id = 0;
            while (SipStack.accountById(id) != null) {
                id++;
            }
            SipStack.accounts.put(name, new SipStack.Account(id, name, user, password, domain, regInterval, srtpUse));
            return id;
        }
    }

    @Implementation
    protected static int enableAccount(String name) {
        synchronized (SipStack.class) {
            SipStack.Account a = name == null ? null : SipStack.accounts.get(name);
            if (a == null) {
                return -1;
            }
            a.enabled = true;
            SipStack.register(a);
            return 0;
        }
    }

    @Implementation
    protected static int disableAccount(String name) {
        synchronized (SipStack.class) {
            SipStack.Account a = name == null ? null : SipStack.accounts.get(name);
            if (a == null) {
                return -1;
            }
            SipStack.unregister(a, true);
            return 0;
        }
    }

    /** The first flag de-registers each enabled account (reported as 200, expires 0); without it they drop silently. */
    @Implementation
    protected static int disableAll(boolean deregister, boolean noNetwork) {
        synchronized (SipStack.class) {
            for (SipStack.Account a : SipStack.accounts.values()) {
                SipStack.unregister(a, deregister);
            }
            return 0;
        }
    }

    @Implementation
    protected static int deleteAccount(String name) {
        synchronized (SipStack.class) {
            SipStack.Account a = name == null ? null : SipStack.accounts.get(name);
            if (a == null) {
                return -1;
            }
            SipStack.unregister(a, true);
            SipStack.accounts.remove(name);
            return 0;
        }
    }

    /** Address-book (SOPI) subscription of a registered account, by name. */
    @Implementation
    protected static int Subscribe(String name) {
        synchronized (SipStack.class) {
            SipStack.Account a = SipStack.registered(name);
            if (a == null) {
                return -1;
            }
            a.addressBookSubscribed = true;
            return 0;
        }
    }

    @Implementation
    protected static int setMediaOptions(int a1, int a2, int a3, boolean a4, int a5, int a6, int a7, int a8, int a9, int a10,
            float micGain, float speakerGain, int a13, boolean a14, boolean a15, int a16, int a17, int a18) {
        SipStack.set("setMediaOptions", a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, micGain, speakerGain, a13, a14, a15, a16, a17, a18);
        return 0;
    }

    @Implementation
    protected static int setMicrophoneGain(float gain) {
        SipStack.set("setMicrophoneGain", gain);
        return 0;
    }

    @Implementation
    protected static int setSpeakerGain(float gain) {
        SipStack.set("setSpeakerGain", gain);
        return 0;
    }

    @Implementation
    protected static int setMinBufferSizePlay(int size) {
        SipStack.set("setMinBufferSizePlay", size);
        return 0;
    }

    @Implementation
    protected static int setMinBufferSizeRec(int size) {
        SipStack.set("setMinBufferSizeRec", size);
        return 0;
    }

    /** One priority per codec in SipStack.CODECS order (the 11th is DTMF); 0 disables a codec. */
    @Implementation
    protected static boolean enableCodecs(int c1, int c2, int c3, int c4, int c5, int c6, int c7, int c8, int c9, int c10, int dtmf) {
        synchronized (SipStack.class) {
            SipStack.codecs = new int[] {c1, c2, c3, c4, c5, c6, c7, c8, c9, c10};
            return true;
        }
    }

    @Implementation
    protected static void NotifySpeakerphoneOn(boolean on) {
        SipStack.set("NotifySpeakerphoneOn", on);
    }

    /** The stand-in asks for no timers, so every id is unknown. */
    @Implementation
    protected static int onTimerExpiry(int timerId) {
        return -1;
    }

    @Implementation
    protected static int SubscribePresenceList(String account, String listUri, int expires) {
        synchronized (SipStack.class) {
            if (SipStack.registered(account) == null || listUri == null) {
                return -1;
            }
            SipStack.presenceList = new String[] {account, listUri};
            SipStack.deliver(SIMPLE, "OnPreListSubStateChanged", "(Ljava/lang/String;Ljava/lang/String;)I", "ACTIVE", "");
            return 1;
        }
    }

    @Implementation
    protected static int UnsubscribePresenceList() {
        synchronized (SipStack.class) {
            if (SipStack.presenceList == null) {
                return 0;
            }
            SipStack.presenceList = null;
            SipStack.deliver(SIMPLE, "OnPreListSubStateChanged", "(Ljava/lang/String;Ljava/lang/String;)I", "TERMINATED", "");
            return 1;
        }
    }

    /**
     * Arguments as SimpleManager passes them: account name, target, text, message id, type, flag.
     * The far end answers each MESSAGE with the code set for the target (200 unless told); the
     * answer names no call (-1), the page being outside any call.
     */
    @Implementation
    protected static int SimpleSendMessage(String account, String to, String text, String msgId, int type, boolean flag) {
        synchronized (SipStack.class) {
            SipStack.Account a = SipStack.registered(account);
            if (a == null || to == null) {
                return -1;
            }
            SipStack.messages.add(new SipStack.Message(account, to, text, msgId, type));
            Integer answer = SipStack.messageAnswer.get(SipStack.key(to, a.domain));
            int code = answer == null ? 200 : answer;
            SipStack.deliver(SIMPLE, "OnPagerStatus2",
                    "(ILjava/lang/String;ILjava/lang/String;ILjava/lang/String;Ljava/lang/String;)V",
                    a.id, a.name, -1, to, code, SipStack.reason(code), msgId);
            return 1;
        }
    }

    @Implementation
    protected static int SimpleSubscribe(String uri, int contactId) {
        synchronized (SipStack.class) {
            boolean anyRegistered = false;
            for (SipStack.Account a : SipStack.accounts.values()) {
                anyRegistered |= a.registered;
            }
            if (!anyRegistered || uri == null) {
                return -1;
            }
            int id = SipStack.sequence++;
            SipStack.presenceSubs.put(id, SipStack.key(uri, null));
            return id;
        }
    }

    @Implementation
    protected static int SimpleUnSubscribe(int subscriptionId) {
        synchronized (SipStack.class) {
            return SipStack.presenceSubs.remove(subscriptionId) == null ? -1 : 0;
        }
    }

    @Implementation
    protected static int SimpleSendTyping(String account, String to, int state) {
        synchronized (SipStack.class) {
            SipStack.Account a = SipStack.registered(account);
            if (a == null || to == null) {
                return -1;
            }
            SipStack.typingSent.put(SipStack.key(to, a.domain), state);
            return 0;
        }
    }

    @Implementation
    protected static int ProcessFetchedContent(String requestId, int idLength, int status, String headers, int headersLength,
            String body, int bodyLength) {
        SipStack.set("ProcessFetchedContent", requestId, status, headers, body);
        return 0;
    }

    @Implementation
    protected static int SimplePublishMyPresence(String account, int online, int activity, int note, String statusNote,
            String userAgent, String otherText, int userInput) {
        synchronized (SipStack.class) {
            SipStack.Account a = SipStack.registered(account);
            if (a == null) {
                return -1;
            }
            a.published = new Object[] {online, activity, note, statusNote, userAgent, otherText, userInput};
            return 0;
        }
    }

    /** 1 while the account is registered, 0 when it is not, -1 for an unknown account. */
    @Implementation
    protected static int checkRegistration(String account) {
        synchronized (SipStack.class) {
            SipStack.Account a = account == null ? null : SipStack.accounts.get(account);
            return a == null ? -1 : a.registered ? 1 : 0;
        }
    }

    /** No tunnel library in the stand-in. */
    @Implementation
    protected static String getTscfLibVersion() {
        return "";
    }

    /** Subscribes to the watcher list of winfoUri; the first NOTIFY carries its full state. */
    @Implementation
    protected static int startPresenceWatcherSubs(String accountId, String winfoUri) {
        synchronized (SipStack.class) {
            if (!SipStack.up || winfoUri == null) {
                return -1;
            }
            String key = SipStack.key(winfoUri, null);
            SipStack.watcherSub = new String[] {accountId, key};
            SipStack.deliver(WATCHER, "OnPwaSubStateChanged", "(Ljava/lang/String;Ljava/lang/String;)I", "ACTIVE", "");
            SipStack.deliver(WATCHER, "OnNotifyFullState", "(ILjava/lang/String;)I", 0, winfoUri);
            Map<String, String> list = SipStack.watchers.get(key);
            if (list != null) {
                for (Map.Entry<String, String> w : list.entrySet()) {
                    SipStack.deliver(WATCHER, "OnNewWatcherElement",
                            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", accountId, w.getKey(), w.getValue());
                }
            }
            SipStack.deliver(WATCHER, "OnNotifyFullState", "(ILjava/lang/String;)I", 1, winfoUri);
            return 1;
        }
    }

    @Implementation
    protected static int stopPresenceWatcherSubs() {
        synchronized (SipStack.class) {
            if (SipStack.watcherSub == null) {
                return 0;
            }
            SipStack.watcherSub = null;
            SipStack.deliver(WATCHER, "OnPwaSubStateChanged", "(Ljava/lang/String;Ljava/lang/String;)I", "TERMINATED", "");
            return 1;
        }
    }

    @Implementation
    protected static void suppressPresenceWatcherRefresh(int suppress) {
        SipStack.set("suppressPresenceWatcherRefresh", suppress);
    }

    @Implementation
    protected static int createSipHeaderInfo(int headerType, int direction, int regTag, String name, String value, int compact) {
        synchronized (SipStack.class) {
            SipStack.sipHeaders.add(name + ": " + value);
            return SipStack.sipHeaders.size() - 1;
        }
    }

    @Implementation
    protected static int SetECParams(int type, int delay) {
        SipStack.set("SetECParams", type, delay);
        return 0;
    }

    /** No CPU extension the native media code would use. */
    @Implementation
    protected static int checkCpuFeatures() {
        return 0;
    }

    @Implementation
    protected static int setAutoRecording(int mode) {
        SipStack.set("setAutoRecording", mode);
        return 0;
    }

    @Implementation
    protected static void setVqMonOptions(int a, int b, int c, int d) {
        SipStack.set("setVqMonOptions", a, b, c, d);
    }

    /** The stand-in sits on this machine: its loopback address. */
    @Implementation
    protected static String getPublicIPAddress(int type) {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    @Implementation
    protected static boolean regEventSubscribeStart(String uri) {
        synchronized (SipStack.class) {
            return uri != null && SipStack.regEventSubs.add(uri);
        }
    }

    @Implementation
    protected static boolean regEventSubscribeStop(String uri) {
        synchronized (SipStack.class) {
            return SipStack.regEventSubs.remove(uri);
        }
    }

    @Implementation
    protected static boolean setPrack(int mode) {
        SipStack.set("setPrack", mode);
        return true;
    }

    @Implementation
    protected static void setTscfMediaParams(int a, int b, boolean c) {
        SipStack.set("setTscfMediaParams", a, b, c);
    }

    @Implementation
    protected static void setSipTimers(int t1, int t2, int t4, int a, int b, int d, int e, int f) {
        SipStack.set("setSipTimers", t1, t2, t4, a, b, d, e, f);
    }

    @Implementation
    protected static boolean SimpleManager_setGlobalReference(Object ref) {
        return ref(SIMPLE, ref);
    }

    @Implementation
    protected static boolean RegistrationManager_setGlobalReference(Object ref) {
        return ref("RegistrationManager", ref);
    }

    @Implementation
    protected static boolean CallManager_setGlobalReference(Object ref) {
        return ref("CallManager", ref);
    }

    @Implementation
    protected static boolean MwiManager_setGlobalReference(Object ref) {
        return ref("MwiManager", ref);
    }

    @Implementation
    protected static boolean PresenceWatcherSubsClient_setGlobalReference(Object ref) {
        return ref(WATCHER, ref);
    }

    @Implementation
    protected static boolean SopiAddrBookSubsClient_setGlobalReference(Object ref) {
        return ref("SopiAddrBookSubsClient", ref);
    }

    static boolean ref(String receiver, Object ref) {
        synchronized (SipStack.class) {
            SipStack.refs.put(receiver, ref);
            return ref != null;
        }
    }

    @Implementation
    protected static int setIMEncryptMode(int mode, String key, String iv, String userKey, String passPhrase) {
        SipStack.set("setIMEncryptMode", mode);
        return 0;
    }
}
