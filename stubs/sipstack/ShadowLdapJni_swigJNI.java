/*
 * Every call shares one static connection, result list and entry/attribute cursor, all under the
 * class lock, and LdapInit and LdapConnect first reset them, closing any open connection.
 * LdapSearch needs a connection from a successful LdapConnect; without one it returns the
 * server-down code and leaves no entries. A search that fails part way still keeps the entries the
 * server sent before the failure. The attribute cursor restarts at zero whenever the entry cursor
 * moves, and each attribute lookup copies the current entry's attribute list anew.
 */
package sipstack;

import com.lanvino.common.suainterface.jni.LdapJni_swigJNI;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native LDAP client library (not the real one): a Robolectric shadow of
 * LdapJni_swigJNI that talks LDAP through the UnboundID client to the server it is given
 * ("ldap://host:port", "ldaps://host:port" or "host[:port]"). Calls return 0 or the LDAP result
 * code. It keeps the connection, the last search's entries and the position the wrapper walks:
 * First/NextEntry return 1 while positioned on an entry and 0 past the last; First/NextAttribute
 * return the current entry's attribute names, then null; AttributeValues returns the current
 * attribute's values joined by ';'.
 */
@Implements(value = LdapJni_swigJNI.class, isInAndroidSdk = false)
public class ShadowLdapJni_swigJNI {
    private static LDAPConnection connection;
    private static List<SearchResultEntry> entries = new ArrayList<SearchResultEntry>();
    private static int entry, attribute;

    @Resetter
    public static synchronized void reset() {
        if (connection != null) {
            connection.close();
        }
        connection = null;
        entries = new ArrayList<SearchResultEntry>();
        entry = attribute = 0;
    }

    @Implementation
    protected static synchronized int LdapInit() {
        reset();
        return 0;
    }

    @Implementation
    protected static synchronized int LdapConnect(String server, String user, String password) {
        reset();
        try {
            URI uri = URI.create(server.contains("://") ? server : "ldap://" + server);
            boolean secure = "ldaps".equalsIgnoreCase(uri.getScheme());
            int port = uri.getPort() > 0 ? uri.getPort() : secure ? 636 : 389;
            connection = secure ? new LDAPConnection(new SSLUtil().createSSLSocketFactory(), uri.getHost(), port)
                    : new LDAPConnection(uri.getHost(), port);
            if (user != null && !user.isEmpty()) {
                connection.bind(user, password);
            }
            return 0;
        } catch (LDAPException e) {
            reset();
            return e.getResultCode().intValue();
        } catch (Exception e) {
            reset();
            return ResultCode.CONNECT_ERROR_INT_VALUE;
        }
    }

    @Implementation
    protected static synchronized int LdapDisconnect() {
        boolean connected = connection != null;
        reset();
        return connected ? 0 : ResultCode.SERVER_DOWN_INT_VALUE;
    }

    /** attributes: names separated by commas or spaces, empty for all; scope: 0 base, 1 one level, 2 subtree. */
    @Implementation
    protected static synchronized int LdapSearch(String base, String filter, String attributes, int scope) {
        entries = new ArrayList<SearchResultEntry>();
        entry = attribute = 0;
        if (connection == null) {
            return ResultCode.SERVER_DOWN_INT_VALUE;
        }
        String[] names = attributes == null || attributes.trim().isEmpty() ? new String[0] : attributes.trim().split("[,\\s]+");
        try {
            SearchResult result = connection.search(base, SearchScope.valueOf(scope), filter, names);
            entries = new ArrayList<SearchResultEntry>(result.getSearchEntries());
            return 0;
        } catch (LDAPSearchException e) {
            entries = new ArrayList<SearchResultEntry>(e.getSearchEntries());
            return e.getResultCode().intValue();
        }
    }

    @Implementation
    protected static synchronized int LdapSearchCount() {
        return entries.size();
    }

    @Implementation
    protected static synchronized int LdapSearchFirstEntry() {
        entry = attribute = 0;
        return entry < entries.size() ? 1 : 0;
    }

    @Implementation
    protected static synchronized int LdapSearchNextEntry() {
        entry = Math.min(entry + 1, entries.size());
        attribute = 0;
        return entry < entries.size() ? 1 : 0;
    }

    @Implementation
    protected static synchronized String LdapSearchFirstAttribute() {
        attribute = 0;
        return current() == null ? null : current().getName();
    }

    @Implementation
    protected static synchronized String LdapSearchNextAttribute() {
        attribute++;
        return current() == null ? null : current().getName();
    }

    @Implementation
    protected static synchronized String LdapSearchAttributeValues() {
        Attribute a = current();
        return a == null ? null : String.join(";", a.getValues());
    }

    private static Attribute current() {
        if (entry >= entries.size()) {
            return null;
        }
        List<Attribute> attributes = new ArrayList<Attribute>(entries.get(entry).getAttributes());
        return attribute < attributes.size() ? attributes.get(attribute) : null;
    }
}
