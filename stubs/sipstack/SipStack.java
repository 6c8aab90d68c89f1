package sipstack;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native SIP and media stack (not the real stack): the state that the shadows of
 * the *_swigJNI natives and the far end (SipServer) share, and the delivery of the callbacks the
 * native side makes. Callbacks go to the objects handed to *_setGlobalReference, by method name and
 * JNI descriptor as the native side looks them up, posted to the main Looper so that a native call
 * returns before its callbacks arrive. All state is guarded by the SipStack class lock.
 */
public final class SipStack {
    // Call states as the native side numbers them; -1 reports a disconnected call.
    static final int CALLING = 1, INCOMING = 2, EARLY = 3, CONNECTING = 4, CONFIRMED = 5, DISCONNECTED = -1;
    static final int MAX_CALLS = 4;
    static final String[] CODECS = {"PCMU8000", "PCMA8000", "G72216000", "G7298000", "iLBC8000", "GSM8000",
            "speex8000", "opus48000", "AMR8000", "AMR-WB16000"};

    /** One account as given to addAccount. */
    public static final class Account {
        public final int id;
        public final String name, user, password, domain;
        final int regInterval, srtp;
        public boolean enabled, registered;
        public int expires;
        public Object[] published;
        boolean addressBookSubscribed;

        Account(int id, String name, String user, String password, String domain, int regInterval, int srtp) {
            this.id = id;
            this.name = name;
            this.user = user;
            this.password = password;
            this.domain = domain;
            this.regInterval = regInterval;
            this.srtp = srtp;
        }

        String aor() {
            return "sip:" + user + "@" + domain;
        }
    }

    /** One call leg, from the stack's side. */
    public static final class Call {
        public final int id;
        public final Account account;
        public final String remoteUri;
        public final boolean incoming;
        public int state;
        public boolean localHold, remoteHold, video, videoActive, videoTx, holdPlayer;
        /** The far end sends no audio (a broken media path): nothing is received. */
        public boolean silent;
        /** The call offered SRTP (RTP/SAVP). */
        public boolean srtp;
        public String codec = "", disposition, transferTarget;
        public final StringBuilder dtmfSent = new StringBuilder();
        public final StringBuilder dtmfMethods = new StringBuilder();
        public int codecMode, orientation, camera;
        long mediaMillis, mediaSince = -1;

        Call(int id, Account account, String remoteUri, boolean incoming, boolean video) {
            this.id = id;
            this.account = account;
            this.remoteUri = remoteUri;
            this.incoming = incoming;
            this.video = video;
        }

        int mediaStatus() {
            return localHold ? (remoteHold ? 5 : 2) : (remoteHold ? 3 : 1);
        }

        /** Milliseconds of media flowing both ways since connect. */
        long mediaMillis() {
            return mediaMillis + (mediaSince < 0 ? 0 : SystemClock.uptimeMillis() - mediaSince);
        }

        void flow(boolean on) {
            if (on && mediaSince < 0) {
                mediaSince = SystemClock.uptimeMillis();
            } else if (!on && mediaSince >= 0) {
                mediaMillis = mediaMillis();
                mediaSince = -1;
            }
        }
    }

    /** One pager message the far end received. */
    public static final class Message {
        public final String account, to, body, msgId;
        public final int type;

        Message(String account, String to, String body, String msgId, int type) {
            this.account = account;
            this.to = to;
            this.body = body;
            this.msgId = msgId;
            this.type = type;
        }
    }

    static final Map<String, Object> refs = new HashMap<String, Object>();
    static final Map<String, Object[]> config = new HashMap<String, Object[]>();
    static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    static final Call[] calls = new Call[MAX_CALLS];
    static final Set<Integer> conference = new LinkedHashSet<Integer>();
    static final Map<Integer, Integer> txLevels = new HashMap<Integer, Integer>();
    static final Set<String> confSlots = new LinkedHashSet<String>();
    static final Map<Integer, String> presenceSubs = new LinkedHashMap<Integer, String>();
    static final Map<String, Integer> typingSent = new HashMap<String, Integer>();
    static final Set<String> regEventSubs = new LinkedHashSet<String>();
    static final List<String> sipHeaders = new ArrayList<String>();
    static final List<Message> messages = new ArrayList<Message>();
    // far end: registrar users (user@domain -> password), callee and message answers, watchers
    static final Map<String, String> users = new HashMap<String, String>();
    static final Set<String> domains = new LinkedHashSet<String>();
    static final Map<String, Integer> autoAnswer = new HashMap<String, Integer>();
    /** Ids of ended calls whose disconnect is not delivered yet: like the stack's call slots, they are not reused before. */
    static final java.util.Set<Integer> releasing = new java.util.HashSet<Integer>();
    /** Callees that accept no SRTP offer (answered 488 Not Acceptable Here). */
    static final java.util.Set<String> refuseSrtp = new java.util.HashSet<String>();
    static final Map<String, Integer> messageAnswer = new HashMap<String, Integer>();
    static final Map<String, Map<String, String>> watchers = new HashMap<String, Map<String, String>>();

    static boolean up, micMute, recording, recordingPaused, failTone, holdAnnouncement, videoEnabled;
    static String device = "none", recordingFile, holdFile;
    static String[] presenceList, watcherSub;
    static int[] codecs;
    static float volume = 1f;
    static int statCall = -1, tonesCall = -1, sequence, userVideoLevel = 2, networkType;
    static boolean tonesReady;
    static int[] capture = {176, 144, 15};

    private SipStack() {
    }

    /** Clears all state but the global references, which live as long as the Java managers that set them. */
    public static synchronized void reset() {
        config.clear();
        accounts.clear();
        java.util.Arrays.fill(calls, null);
        conference.clear();
        txLevels.clear();
        confSlots.clear();
        presenceSubs.clear();
        typingSent.clear();
        regEventSubs.clear();
        sipHeaders.clear();
        messages.clear();
        users.clear();
        domains.clear();
        autoAnswer.clear();
        refuseSrtp.clear();
        releasing.clear();
        messageAnswer.clear();
        watchers.clear();
        up = micMute = recording = recordingPaused = failTone = holdAnnouncement = videoEnabled = tonesReady = false;
        device = "none";
        recordingFile = holdFile = null;
        presenceList = watcherSub = null;
        codecs = null;
        volume = 1f;
        statCall = tonesCall = -1;
        sequence = networkType = 0;
        userVideoLevel = 2;
        capture = new int[] {176, 144, 15};
    }

    // ---- model helpers (callers hold the class lock) ----

    static void set(String name, Object... values) {
        synchronized (SipStack.class) {
            config.put(name, values);
        }
    }

    static Account registered(String name) {
        Account a = name == null ? null : accounts.get(name);
        return a != null && a.registered ? a : null;
    }

    static Account accountById(int id) {
        for (Account a : accounts.values()) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    static Call call(int id) {
        return id >= 0 && id < MAX_CALLS ? calls[id] : null;
    }

    static Call confirmed(int id) {
        Call c = call(id);
        return c != null && c.state == CONFIRMED ? c : null;
    }

    static int freeCallId() {
        for (int i = 0; i < MAX_CALLS; i++) {
            if (calls[i] == null && !releasing.contains(i)) {
                return i;
            }
        }
        return -1;
    }

    /** "sip:Bob@Host;x" and "bob" (on the account's domain) both become "bob@host". */
    static String key(String uri, String domain) {
        String s = uri.trim();
        if (s.startsWith("<")) {
            s = s.substring(1, s.length() - (s.endsWith(">") ? 1 : 0));
        }
        if (s.startsWith("sip:") || s.startsWith("sips:")) {
            s = s.substring(s.indexOf(':') + 1);
        }
        int semi = s.indexOf(';');
        if (semi >= 0) {
            s = s.substring(0, semi);
        }
        if (!s.contains("@") && domain != null) {
            s = s + "@" + domain;
        }
        return s.toLowerCase(java.util.Locale.ROOT);
    }

    /** The codec the stack offers first: the highest priority given to enableCodecs, all codecs when never called. */
    static String codec() {
        if (codecs == null) {
            return CODECS[0];
        }
        int best = -1;
        for (int i = 0; i < CODECS.length && i < codecs.length; i++) {
            if (codecs[i] > 0 && (best < 0 || codecs[i] < codecs[best])) {
                best = i;
            }
        }
        return best < 0 ? null : CODECS[best];
    }

    static String reason(int code) {
        switch (code) {
        case 100: return "Trying";
        case 180: return "Ringing";
        case 200: return "OK";
        case 202: return "Accepted";
        case 302: return "Moved Temporarily";
        case 401: return "Unauthorized";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 408: return "Request Timeout";
        case 415: return "Unsupported Media Type";
        case 480: return "Temporarily Unavailable";
        case 486: return "Busy Here";
        case 487: return "Request Terminated";
        case 488: return "Not Acceptable Here";
        case 603: return "Decline";
        default: return code < 300 ? "OK" : "Error";
        }
    }

    // ---- registrar ----

    /** The registrar's answer to a REGISTER of the account. */
    static void register(Account a) {
        String domain = a.domain == null ? "" : a.domain.toLowerCase(java.util.Locale.ROOT);
        String password = users.get(key(String.valueOf(a.user), domain));
        int code = !domains.contains(domain) ? 408 : password == null ? 404 : !password.equals(a.password) ? 403 : 200;
        a.registered = code == 200;
        a.expires = a.registered ? (a.regInterval > 0 ? a.regInterval : 3600) : 0;
        regState(a, code, a.expires);
    }

    static void regState(Account a, int code, int expires) {
        deliver("RegistrationManager", "OnRegState", "(Ljava/lang/String;ILjava/lang/String;I)V",
                a.name, code, reason(code), expires);
    }

    static void unregister(Account a, boolean report) {
        boolean was = a.enabled;
        a.enabled = a.registered = false;
        a.expires = 0;
        if (was && report) {
            regState(a, 200, 0);
        }
    }

    // ---- calls ----

    static int startCall(Account a, String target, boolean video, boolean srtp) {
        int id = freeCallId();
        if (id < 0) {
            return -1;
        }
        final Call c = new Call(id, a, target, false, video);
        c.srtp = srtp;
        calls[id] = c;
        state(c, CALLING, 0, "");
        // The far end's answer comes back over the network, after this side has taken in that
        // the call is being placed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (SipStack.class) {
                    if (calls[c.id] == c) {
                        farEndAnswers(c);
                    }
                }
            }
        });
        return id;
    }

    private static void farEndAnswers(Call c) {
        String codec = codec();
        String callee = key(c.remoteUri, c.account.domain);
        Integer answer = autoAnswer.get(callee);
        if (codec == null || (c.srtp && refuseSrtp.contains(callee))) {
            end(c, 488);
        } else if (answer != null && answer >= 300) {
            end(c, answer);
        } else {
            c.codec = codec;
            state(c, EARLY, 180, reason(180));
            if (answer != null && answer >= 200) {
                connect(c);
            }
        }
    }

    static void state(Call c, int state, int code, String text) {
        if (state != DISCONNECTED) {
            c.state = state;
        }
        deliver("CallManager", "OnCallState", "(IILjava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V",
                state, c.id, c.account.name, c.remoteUri, code, text, "");
    }

    static void connect(Call c) {
        state(c, CONFIRMED, 200, reason(200));
        media(c);
    }

    static void media(Call c) {
        int status = c.mediaStatus();
        c.flow(status == 1);
        deliver("CallManager", "OnCallMediaState", "(IIILjava/lang/String;Ljava/lang/String;I)V",
                status, c.video ? status : 0, c.id, c.account.name, c.codec, c.srtp ? 1 : 0);
    }

    /** A hang-up by this side (local) or the peer: a call that is up is cleared, one that is not is cancelled or declined. */
    static void hangup(Call c, boolean local) {
        if (c.state == CONFIRMED) {
            end(c, 200, "Normal call clearing");
        } else {
            end(c, c.incoming == local ? 603 : 487);
        }
    }

    static void end(Call c, int code) {
        end(c, code, reason(code));
    }

    static void end(Call c, int code, String text) {
        c.flow(false);
        c.videoActive = c.videoTx = false;
        calls[c.id] = null;
        releasing.add(c.id);
        conference.remove(c.id);
        if (conference.size() < 2) {
            conference.clear();
        }
        state(c, DISCONNECTED, code, text == null ? reason(code) : text);
        final int id = c.id;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (SipStack.class) {
                    releasing.remove(id);
                }
            }
        });
        int left = 0;
        for (Call other : calls) {
            left += other == null ? 0 : 1;
        }
        deliver("CallManager", "OnDisconnected", "(ILjava/lang/String;)V", left, c.remoteUri);
    }

    // ---- callback delivery ----

    /** Posts the callback to the main Looper, as the stack's own thread would call it. */
    static void deliver(final String receiver, final String method, final String descriptor, final Object... args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                invoke(receiver, method, descriptor, args);
            }
        });
    }

    static void deliverAfter(long delayMillis, final String receiver, final String method, final String descriptor,
            final Object... args) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                invoke(receiver, method, descriptor, args);
            }
        }, delayMillis);
    }

    /** Calls the method with that name and JNI descriptor on the receiver's global reference; null when none is set. */
    static Object invoke(String receiver, String name, String descriptor, Object... args) {
        Object target;
        synchronized (SipStack.class) {
            target = refs.get(receiver);
        }
        if (target == null) {
            return null;
        }
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && descriptor(m).equals(descriptor)) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(receiver + "." + name, e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new NoSuchMethodError(receiver + "." + name + descriptor);
    }

    static String descriptor(Method m) {
        StringBuilder d = new StringBuilder("(");
        for (Class<?> p : m.getParameterTypes()) {
            d.append(descriptor(p));
        }
        return d.append(')').append(descriptor(m.getReturnType())).toString();
    }

    static String descriptor(Class<?> k) {
        if (k.isArray()) {
            return "[" + descriptor(k.getComponentType());
        }
        if (!k.isPrimitive()) {
            return "L" + k.getName().replace('.', '/') + ";";
        }
        return k == int.class ? "I" : k == boolean.class ? "Z" : k == long.class ? "J" : k == float.class ? "F"
                : k == double.class ? "D" : k == void.class ? "V" : k == byte.class ? "B" : k == char.class ? "C" : "S";
    }
}
