package com.lanvino.common.suainterface;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.suainterface.jni.LdapJni_swig;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.ldap.LdapException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Searches the LDAP directory through the native LDAP client. The settings name the server
 * (LdapServer: "ldap://host:port", "ldaps://host:port" or "host[:port]"), the bind user and
 * password (LdapUserName, LdapPassword; an empty user binds anonymously) and the base of the
 * search (LdapSearchBase). Each search connects, looks the whole subtree through for people
 * whose common, first or last name starts with the text, and disconnects. The native client
 * keeps one connection for the process, so searches run one at a time.
 */
public class LdapManager {

	private static final String LOG_TAG = "LdapManager";

	static {Utils.loadCPLibraries();}

	/** The attributes read from each entry. */
	private static final String ATTRIBUTES = "cn givenName sn mobile telephoneNumber homePhone mail departmentNumber";
	private static final int SCOPE_SUBTREE = 2;

	private static LdapManager mInstance = null;
	private ISettingsCtrlActions mSettingsCtrl;

	private LdapManager(ISettingsCtrlActions settingsCtrl) {
		mSettingsCtrl = settingsCtrl;
		LdapJni_swig.LdapInit();
	}

	public static synchronized LdapManager getInstance(IController controller, ISettingsCtrlActions settingsCtrl) {
		if (mInstance == null) {
			mInstance = new LdapManager(settingsCtrl);
		}
		return mInstance;
	}

	/**
	 * The entries whose common, first or last name starts with nameStartsWith (any case), in the
	 * server's order. A server that cannot be reached or refuses the bind or the search throws.
	 */
	public List<LdapContactDataObject> search(String nameStartsWith) throws LdapException {
		synchronized (LdapManager.class) {
			String server = mSettingsCtrl.getStr(ESetting.LdapServer);
			int result = LdapJni_swig.LdapConnect(server, mSettingsCtrl.getStr(ESetting.LdapUserName), mSettingsCtrl.getStr(ESetting.LdapPassword));
			if (result != 0) {
				throw new LdapException("Connecting to the LDAP server " + server + " failed (" + result + ").");
			}
			try {
				String text = escape(nameStartsWith);
				String filter = "(|(cn=" + text + "*)(givenName=" + text + "*)(sn=" + text + "*))";
				result = LdapJni_swig.LdapSearch(mSettingsCtrl.getStr(ESetting.LdapSearchBase), filter, ATTRIBUTES, SCOPE_SUBTREE);
				if (result != 0) {
					throw new LdapException("The LDAP search failed (" + result + ").");
				}
				Log.d(LOG_TAG, "search " + filter + ": " + LdapJni_swig.LdapSearchCount() + " entries");

				List<LdapContactDataObject> contacts = new ArrayList<LdapContactDataObject>();
				for (int more = LdapJni_swig.LdapSearchFirstEntry(); more == 1; more = LdapJni_swig.LdapSearchNextEntry()) {
					Map<String, String> values = new HashMap<String, String>();
					for (String attribute = LdapJni_swig.LdapSearchFirstAttribute(); attribute != null; attribute = LdapJni_swig.LdapSearchNextAttribute()) {
						// values of a multi-valued attribute come joined by ';', the first is kept
						values.put(attribute.toLowerCase(Locale.US), LdapJni_swig.LdapSearchAttributeValues().split(";")[0]);
					}
					contacts.add(toDataObject(values, contacts.size()));
				}
				return contacts;
			} finally {
				LdapJni_swig.LdapDisconnect();
			}
		}
	}

	private static LdapContactDataObject toDataObject(Map<String, String> values, int id) {
		LdapContactDataObject contact = new LdapContactDataObject(value(values, "cn"), id, value(values, "givenname"), value(values, "sn"), values.get("mobile"));
		contact.setBusinessPhoneNumber(values.get("telephonenumber"));
		contact.setHomePhoneNumber(values.get("homephone"));
		contact.setEmailAddress(values.get("mail"));
		contact.setDepartment(value(values, "departmentnumber"));
		return contact;
	}

	/** Names and department are never null: the contacts are sorted by their names. */
	private static String value(Map<String, String> values, String attribute) {
		String value = values.get(attribute);
		return value == null ? "" : value;
	}

	/** The text as a literal in a search filter (RFC 4515). */
	private static String escape(String text) {
		return text.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
	}
}
