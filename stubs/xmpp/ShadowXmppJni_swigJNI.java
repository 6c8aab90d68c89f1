package xmpp;

import com.lanvino.common.suainterface.jni.XmppJni_swigJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native XMPP client library (not the real library): a Robolectric shadow of
 * XmppJni_swigJNI. Each native goes to XmppServer, which keeps the connections, rosters,
 * subscriptions, presence, vCards and messages and answers through the callbacks of the object
 * handed to setGlobalReference. Accounts are named by their bare JID; calls on an account that is
 * not connected answer -1 (null for a message). XmppPing and XmppCancel, which the app never calls,
 * are left to the native declaration.
 */
@Implements(value = XmppJni_swigJNI.class, isInAndroidSdk = false)
public class ShadowXmppJni_swigJNI {

    @Resetter
    public static void reset() {
        XmppServer.reset();
    }

    @Implementation
    protected static boolean setGlobalReference(Object reference) {
        synchronized (XmppServer.class) {
            XmppServer.client = reference;
            return true;
        }
    }

    @Implementation
    protected static int XmppInit() {
        return 0;
    }

    @Implementation
    protected static int XmppConnect(String host, String domain, String jid, String password, int port, String resource,
            String rootCertificate) {
        return XmppServer.connect(host, domain, jid, password, resource);
    }

    @Implementation
    protected static int XmppDisconnect(String account) {
        return XmppServer.disconnect(account, 0) ? 0 : -1;
    }

    @Implementation
    protected static int XmppIsConnected(String account) {
        synchronized (XmppServer.class) {
            return XmppServer.connected(account) == null ? 0 : 1;
        }
    }

    @Implementation
    protected static int XmppPublish(String account, int presence, int activity, int offline, String extendedActivity) {
        return XmppServer.publish(account, offline != 0 ? XmppServer.OFFLINE : presence, extendedActivity) ? 0 : -1;
    }

    @Implementation
    protected static int XmppSubscribe(String account, String userid, String nickname) {
        return XmppServer.request(account, userid, nickname) ? 0 : -1;
    }

    @Implementation
    protected static int XmppSubscriptionAck(String account, String userid, int ackResult) {
        return XmppServer.answer(account, userid, ackResult != 0) ? 0 : -1;
    }

    @Implementation
    protected static int XmppAdd(String account, String userid) {
        return XmppServer.add(account, userid, null) ? 0 : -1;
    }

    @Implementation
    protected static int XmppAddWithName(String account, String userid, String nickname) {
        return XmppServer.add(account, userid, nickname) ? 0 : -1;
    }

    @Implementation
    protected static int XmppUnsubscribe(String account, String userid) {
        return XmppServer.unsubscribe(account, userid) ? 0 : -1;
    }

    @Implementation
    protected static int XmppRemove(String account, String userid) {
        return XmppServer.removeItem(account, userid) ? 0 : -1;
    }

    @Implementation
    protected static String XmppSendMessage(String account, String userid, String msg) {
        return XmppServer.send(account, userid, msg);
    }

    @Implementation
    protected static int XmppSendGCInvite(String account, String sender, String userid, String groupChatId) {
        return XmppServer.invite(account, userid, groupChatId) ? 0 : -1;
    }

    @Implementation
    protected static int XmppSendGCCreationReq(String account, String groupChatId) {
        return XmppServer.joinRoom(account, groupChatId, true) ? 0 : -1;
    }

    @Implementation
    protected static int XmppSendGCLeaveReq(String account, String groupChatId) {
        return XmppServer.joinRoom(account, groupChatId, false) ? 0 : -1;
    }

    @Implementation
    protected static int XmppSendTyping(String account, String userid, int state) {
        return XmppServer.typing(account, userid, state) ? 0 : -1;
    }
}
