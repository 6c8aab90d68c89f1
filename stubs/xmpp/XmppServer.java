package xmpp;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for an XMPP server and the users on it (not a real server), behind the stand-in XMPP
 * library (ShadowXmppJni_swigJNI). A run or test seeds the users (JID and password) and plays the
 * other users through the public methods: rosters, subscription requests and answers, presence,
 * vCards, messages and typing. A user is "connected" while the app holds its connection; what
 * reaches such a user goes to the app through the library's callbacks (XmppManager's On* methods),
 * posted to the main Looper, its account named by the bare JID. What reaches other users is kept
 * for the test to read; messages wait for their user to connect.
 *
 * Subscription states are numbered as the library reports them (0 none ... 8 both, see
 * XmppManager); presence values are the app's presence status ids (6 offline).
 */
public final class XmppServer {
    public static final int OFFLINE = 6;
    private static final String FAR_END_RESOURCE = "farend";

    /** A chat message as the server routed it. */
    public static final class Message {
        public final String from, to, body, id;
        boolean delivered;

        Message(String from, String to, String body, String id) {
            this.from = from;
            this.to = to;
            this.body = body;
            this.id = id;
        }
    }

    static final class Item {
        String name, groups = "";
        boolean to, from, ask;
    }

    static final class User {
        final String jid, password;
        String resource = FAR_END_RESOURCE, note = "";
        boolean connected;
        int presence = OFFLINE;
        final Map<String, Item> roster = new LinkedHashMap<String, Item>();
        /** requester -> the nickname it gave */
        final Map<String, String> requests = new LinkedHashMap<String, String>();
        final List<Message> received = new ArrayList<Message>();
        final Map<String, Integer> typing = new HashMap<String, Integer>();
        String[] vCard;
        String[] phones = new String[0];
        byte[] avatar;

        User(String jid, String password) {
            this.jid = jid;
            this.password = password;
        }

        String full() {
            return jid + "/" + resource;
        }
    }

    static Object client;
    static final Map<String, User> users = new LinkedHashMap<String, User>();
    static final Map<String, Set<String>> rooms = new HashMap<String, Set<String>>();
    static final Map<String, Set<String>> invites = new HashMap<String, Set<String>>();
    static int sequence;

    private XmppServer() {
    }

    /** Forgets users, connections and rooms; the library's global reference stays. */
    public static synchronized void reset() {
        users.clear();
        rooms.clear();
        invites.clear();
        sequence = 0;
    }

    // ---- the far end: seeding and other users' actions ----

    /** A user of the server; its domain becomes reachable. */
    public static synchronized void addUser(String jid, String password) {
        users.put(key(jid), new User(key(jid), password));
    }

    public static synchronized boolean isConnected(String jid) {
        User u = users.get(key(jid));
        return u != null && u.connected;
    }

    /** Puts contact on owner's roster under name; mutual makes both subscribed to each other. */
    public static synchronized void addContact(String owner, String contact, String name, boolean mutual) {
        User o = user(owner);
        add(o, key(contact), name);
        if (mutual) {
            User c = user(contact);
            add(c, o.jid, null);
            grant(c, o.jid);
            grant(o, c.jid);
            push(c, o.jid, false);
            push(o, c.jid, false);
        }
    }

    /** The user asks for to's presence; the app hears it at once when to is connected, else on connecting. */
    public static synchronized void subscribe(String from, String to, String nickname) {
        subscribe(user(from), key(to), nickname);
    }

    /** The user answers the request of requester for its presence. */
    public static synchronized void approve(String user, String requester, boolean accept) {
        answer(user(user), key(requester), accept);
    }

    public static synchronized void removeContact(String owner, String contact) {
        removeItem(user(owner), key(contact));
    }

    /** The user's presence (a presence status id, OFFLINE to leave) goes to those subscribed to it. */
    public static synchronized void setPresence(String jid, int presence, String note) {
        publish(user(jid), presence, note);
    }

    /** The user's vCard; phones are "Type number" (Type as the app's VCard.EPhoneType). Sent to the connected users that have it on their roster. */
    public static synchronized void setVCard(String jid, String formattedName, String givenName, String familyName,
            String organization, String email, byte[] avatar, String... phones) {
        User u = user(jid);
        u.vCard = new String[] {formattedName, givenName, familyName, organization, email};
        u.avatar = avatar;
        u.phones = phones;
        for (User w : users.values()) {
            if (w.connected && w.roster.containsKey(u.jid)) {
                vCard(w, u);
            }
        }
    }

    /** The user sends a chat message; returns its id. */
    public static synchronized String message(String from, String to, String body) {
        return send(user(from), to, body);
    }

    public static synchronized void typing(String from, String to, boolean typing) {
        typing(user(from), to, typing ? 1 : 0);
    }

    /** The user enters the group chat room. */
    public static synchronized void join(String jid, String room) {
        if (!rooms.containsKey(key(room))) {
            rooms.put(key(room), new LinkedHashSet<String>());
        }
        rooms.get(key(room)).add(user(jid).jid);
    }

    /** The server ends the user's connection (code 0 as asked for, else an XMPP error code). */
    public static synchronized boolean disconnect(String jid, int code) {
        User u = connected(jid);
        if (u == null) {
            return false;
        }
        u.connected = false;
        if (u.presence != OFFLINE) {
            publish(u, OFFLINE, "");
        }
        deliver("OnDisconnect", "(Ljava/lang/String;I)V", u.jid, code);
        return true;
    }

    // ---- what the test reads ----

    /** Messages the user received, oldest first. */
    public static synchronized List<Message> messagesReceived(String jid) {
        return new ArrayList<Message>(user(jid).received);
    }

    /** The last typing state from sent to the user, -1 when none. */
    public static synchronized int typingReceived(String jid, String from) {
        Integer state = user(jid).typing.get(key(from));
        return state == null ? -1 : state;
    }

    public static synchronized int presence(String jid) {
        return user(jid).presence;
    }

    public static synchronized String presenceNote(String jid) {
        return user(jid).note;
    }

    /** The state of contact on owner's roster, -1 when not on it. */
    public static synchronized int subscription(String owner, String contact) {
        User o = user(owner);
        return o.roster.containsKey(key(contact)) ? subscription(o, key(contact)) : -1;
    }

    public static synchronized String rosterName(String owner, String contact) {
        Item i = user(owner).roster.get(key(contact));
        return i == null ? null : i.name;
    }

    /** The requests for the user's presence it has not answered. */
    public static synchronized List<String> requests(String jid) {
        return new ArrayList<String>(user(jid).requests.keySet());
    }

    public static synchronized Set<String> roomMembers(String room) {
        Set<String> members = rooms.get(key(room));
        return members == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(members);
    }

    public static synchronized Set<String> invited(String room) {
        Set<String> invited = invites.get(key(room));
        return invited == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(invited);
    }

    // ---- the library's side (accounts named by bare JID; callers hold no lock) ----

    /** The outcome arrives as OnConnect, or OnDisconnect with 404 (unknown server) or 401 (not authorized). */
    static synchronized int connect(String host, String domain, String jid, String password, String resource) {
        User u = users.get(key(jid));
        boolean known = false;
        for (String user : users.keySet()) {
            known |= user.endsWith("@" + String.valueOf(domain).toLowerCase(Locale.ROOT));
        }
        int code = !known ? 404 : u == null || !u.password.equals(password) ? 401 : 0;
        if (code != 0) {
            deliver("OnDisconnect", "(Ljava/lang/String;I)V", key(jid), code);
            return 0;
        }
        u.connected = true;
        u.resource = resource == null || resource.isEmpty() ? "app" : resource;
        deliver("OnConnect", "(Ljava/lang/String;)V", u.jid);
        for (String c : u.roster.keySet()) {
            deliver("OnRosterItem", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", u.jid, c,
                    u.roster.get(c).name, subscription(u, c));
        }
        for (String c : u.roster.keySet()) {
            User contact = users.get(c);
            if (contact != null && u.roster.get(c).to && contact.presence != OFFLINE) {
                presence(u, contact);
            }
            if (contact != null && contact.vCard != null) {
                vCard(u, contact);
            }
        }
        for (Map.Entry<String, String> r : u.requests.entrySet()) {
            deliver("OnSubscriptionRequest", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", u.jid, r.getKey(),
                    r.getValue());
        }
        for (Message m : u.received) {
            if (!m.delivered) {
                deliverMessage(u, m);
            }
        }
        return 0;
    }

    static User connected(String account) {
        User u = account == null ? null : users.get(key(account));
        return u != null && u.connected ? u : null;
    }

    static synchronized boolean publish(String account, int presence, String note) {
        User u = connected(account);
        if (u != null) {
            publish(u, presence, note);
        }
        return u != null;
    }

    static synchronized boolean request(String account, String contact, String nickname) {
        User u = connected(account);
        if (u != null) {
            subscribe(u, key(contact), nickname);
        }
        return u != null;
    }

    static synchronized boolean answer(String account, String requester, boolean accept) {
        User u = connected(account);
        if (u != null) {
            answer(u, key(requester), accept);
        }
        return u != null;
    }

    static synchronized boolean add(String account, String contact, String name) {
        User u = connected(account);
        if (u != null) {
            add(u, key(contact), name);
        }
        return u != null;
    }

    static synchronized boolean unsubscribe(String account, String contact) {
        User u = connected(account);
        Item i = u == null ? null : u.roster.get(key(contact));
        if (i == null) {
            return false;
        }
        i.to = i.ask = false;
        push(u, key(contact), false);
        User c = users.get(key(contact));
        if (c != null && c.roster.containsKey(u.jid)) {
            c.roster.get(u.jid).from = false;
            push(c, u.jid, false);
        }
        return true;
    }

    static synchronized boolean removeItem(String account, String contact) {
        User u = connected(account);
        return u != null && removeItem(u, key(contact));
    }

    static synchronized String send(String account, String to, String body) {
        User u = connected(account);
        return u == null ? null : send(u, to, body);
    }

    static synchronized boolean typing(String account, String to, int state) {
        User u = connected(account);
        if (u != null) {
            typing(u, to, state);
        }
        return u != null;
    }

    static synchronized boolean invite(String account, String invitee, String room) {
        if (connected(account) == null) {
            return false;
        }
        if (!invites.containsKey(key(room))) {
            invites.put(key(room), new LinkedHashSet<String>());
        }
        invites.get(key(room)).add(key(invitee));
        return true;
    }

    static synchronized boolean joinRoom(String account, String room, boolean join) {
        User u = connected(account);
        if (u == null) {
            return false;
        }
        if (!rooms.containsKey(key(room))) {
            rooms.put(key(room), new LinkedHashSet<String>());
        }
        if (join) {
            rooms.get(key(room)).add(u.jid);
            return true;
        }
        return rooms.get(key(room)).remove(u.jid);
    }

    // ---- the server's rules (callers hold the class lock) ----

    static String key(String jid) {
        String s = jid.trim();
        int slash = s.indexOf('/');
        return (slash >= 0 ? s.substring(0, slash) : s).toLowerCase(Locale.ROOT);
    }

    private static User user(String jid) {
        User u = users.get(key(jid));
        if (u == null) {
            throw new IllegalArgumentException("no such user: " + jid);
        }
        return u;
    }

    static int subscription(User owner, String contact) {
        Item i = owner.roster.get(contact);
        boolean in = owner.requests.containsKey(contact);
        if (i.to && i.from) {
            return 8;
        }
        if (i.to) {
            return in ? 5 : 4;
        }
        if (i.from) {
            return i.ask ? 7 : 6;
        }
        return (i.ask ? 1 : 0) + (in ? 2 : 0);
    }

    /** Tells the owner's app of a roster change (a roster push). */
    private static void push(User owner, String contact, boolean added) {
        if (!owner.connected) {
            return;
        }
        Item i = owner.roster.get(contact);
        if (added) {
            deliver("OnItemAdded", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", owner.jid, contact, i.name,
                    subscription(owner, contact));
        } else {
            deliver("OnItemUpdated", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", owner.jid,
                    contact, i.name, i.groups, subscription(owner, contact));
        }
    }

    private static Item add(User owner, String contact, String name) {
        Item i = owner.roster.get(contact);
        boolean added = i == null;
        if (added) {
            i = new Item();
            owner.roster.put(contact, i);
        }
        if (name != null) {
            i.name = name;
        }
        push(owner, contact, added);
        User c = users.get(contact);
        if (added && owner.connected && c != null && c.vCard != null) {
            vCard(owner, c);
        }
        return i;
    }

    /** The owner gets contact's presence: both ends of an approved subscription. */
    private static void grant(User owner, String contact) {
        Item i = owner.roster.get(contact);
        i.to = true;
        i.ask = false;
        User c = users.get(contact);
        if (c != null) {
            Item back = c.roster.get(owner.jid);
            if (back == null) {
                back = new Item();
                c.roster.put(owner.jid, back);
            }
            back.from = true;
            c.requests.remove(owner.jid);
        }
    }

    private static void subscribe(User u, String contact, String nickname) {
        Item i = u.roster.containsKey(contact) ? u.roster.get(contact) : add(u, contact, null);
        User c = users.get(contact);
        if (i.to) {
            return;
        }
        if (c != null && c.roster.containsKey(u.jid) && c.roster.get(u.jid).from) {
            answer(c, u.jid, true);
            return;
        }
        i.ask = true;
        if (c != null) {
            c.requests.put(u.jid, nickname);
            if (c.connected) {
                deliver("OnSubscriptionRequest", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", c.jid, u.jid,
                        nickname);
            }
        }
        push(u, contact, false);
    }

    /** u answers requester's request for u's presence. */
    private static void answer(User u, String requester, boolean accept) {
        u.requests.remove(requester);
        User r = users.get(requester);
        if (accept) {
            boolean added = !u.roster.containsKey(requester);
            Item mine = added ? new Item() : u.roster.get(requester);
            u.roster.put(requester, mine);
            mine.from = true;
            push(u, requester, added);
            if (r != null) {
                if (!r.roster.containsKey(u.jid)) {
                    r.roster.put(u.jid, new Item());
                }
                grant(r, u.jid);
                if (r.connected) {
                    deliver("OnItemSubscribed", "(Ljava/lang/String;Ljava/lang/String;)V", r.jid, u.jid);
                    push(r, u.jid, false);
                    if (u.presence != OFFLINE) {
                        presence(r, u);
                    }
                }
            }
        } else if (r != null && r.roster.containsKey(u.jid)) {
            Item theirs = r.roster.get(u.jid);
            theirs.ask = theirs.to = false;
            push(r, u.jid, false);
        }
    }

    private static boolean removeItem(User u, String contact) {
        if (u.roster.remove(contact) == null) {
            return false;
        }
        u.requests.remove(contact);
        if (u.connected) {
            deliver("OnItemRemoved", "(Ljava/lang/String;Ljava/lang/String;)V", u.jid, contact);
        }
        User c = users.get(contact);
        Item theirs = c == null ? null : c.roster.get(u.jid);
        if (theirs != null) {
            theirs.to = theirs.from = theirs.ask = false;
            push(c, u.jid, false);
        }
        return true;
    }

    private static void publish(User u, int presence, String note) {
        u.presence = presence;
        u.note = note == null ? "" : note;
        for (User w : users.values()) {
            Item i = w.roster.get(u.jid);
            if (w != u && w.connected && i != null && i.to) {
                presence(w, u);
            }
        }
    }

    private static void presence(User to, User of) {
        deliver("OnPresence", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V", to.jid, of.full(), of.presence,
                of.note);
    }

    private static void vCard(User to, User of) {
        deliver("OnVCard", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
                + "Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;[B)V", to.jid, of.jid, of.vCard[0], of.vCard[1],
                of.vCard[2], of.vCard[3], of.vCard[4], of.phones.clone(), of.avatar);
    }

    /** To a user of the server, or to each other member of a room; an unknown recipient answers 503. */
    private static String send(User u, String to, String body) {
        String id = "xmpp-" + ++sequence;
        List<User> recipients = new ArrayList<User>();
        if (rooms.containsKey(key(to))) {
            for (String member : rooms.get(key(to))) {
                if (!member.equals(u.jid)) {
                    recipients.add(users.get(member));
                }
            }
        } else if (users.containsKey(key(to))) {
            recipients.add(users.get(key(to)));
        } else if (u.connected) {
            deliver("OnMessageError", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V", u.jid, to, 503, id);
        }
        // in a room, from the room with the sender's nickname (its user name) as the resource
        String from = rooms.containsKey(key(to)) ? key(to) + "/" + u.jid.substring(0, u.jid.indexOf('@')) : u.full();
        for (User r : recipients) {
            Message m = new Message(from, r.jid, body, id);
            r.received.add(m);
            if (r.connected) {
                deliverMessage(r, m);
            }
        }
        return id;
    }

    private static void deliverMessage(User to, Message m) {
        m.delivered = true;
        Item sender = to.roster.get(key(m.from));
        deliver("OnMessage", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                to.jid, m.from, sender == null || sender.name == null ? "" : sender.name, m.body, m.id);
    }

    private static void typing(User u, String to, int state) {
        User t = users.get(key(to));
        if (t != null) {
            t.typing.put(u.jid, state);
            if (t.connected) {
                deliver("OnTyping", "(Ljava/lang/String;Ljava/lang/String;I)V", t.jid, u.full(), state);
            }
        }
    }

    // ---- callback delivery ----

    /** Posts the callback to the main Looper, as the library's own thread would call it. */
    static void deliver(final String method, final String descriptor, final Object... args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                invoke(method, descriptor, args);
            }
        });
    }

    /** Calls the method with that name and JNI descriptor on the global reference, if one is set. */
    static void invoke(String name, String descriptor, Object... args) {
        Object target;
        synchronized (XmppServer.class) {
            target = client;
        }
        if (target == null) {
            return;
        }
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && descriptor(m).equals(descriptor)) {
                    try {
                        m.setAccessible(true);
                        m.invoke(target, args);
                        return;
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException("XmppManager." + name, e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new NoSuchMethodError(name + descriptor);
    }

    private static String descriptor(Method m) {
        StringBuilder d = new StringBuilder("(");
        for (Class<?> p : m.getParameterTypes()) {
            d.append(descriptor(p));
        }
        return d.append(')').append(descriptor(m.getReturnType())).toString();
    }

    private static String descriptor(Class<?> k) {
        if (k.isArray()) {
            return "[" + descriptor(k.getComponentType());
        }
        if (!k.isPrimitive()) {
            return "L" + k.getName().replace('.', '/') + ";";
        }
        return k == int.class ? "I" : k == boolean.class ? "Z" : k == byte.class ? "B" : "V";
    }
}
