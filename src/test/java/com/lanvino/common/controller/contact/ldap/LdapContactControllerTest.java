/*
 * Tests LDAP directory search. setUp starts an in-memory LDAP server on a free loopback port, with
 * three inetOrgPerson entries under ou=people and a bind entry cn=reader, then sets the hub's LDAP
 * server URL, bind name, password and search base to match. Each search goes through
 * setDirectorySearchString and is awaited by counting onDirectoryContactListUpdated calls, after
 * which the results and any error message are read back.
 */
package com.lanvino.common.controller.contact.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.testsupport.Hub;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

/**
 * LDAP directory search through the hub, against an in-memory directory server on 127.0.0.1
 * that the settings point at.
 */
@RunWith(RobolectricTestRunner.class)
public class LdapContactControllerTest {
	private Hub mHub;
	private InMemoryDirectoryServer mDirectory;
	private ILdapContactCtrlEvents mLdap;
	/**
	 * Counts directory updates; each test waits for it to reach 1, whether the search succeeded or
	 * failed.
	 */
	private int mDirectoryUpdates;

	@Before
	public void setUp() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the listener take any free port; the settings read the port actually used
		// after startListening.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		mDirectory = new InMemoryDirectoryServer(config);
		// Entries are added parent first, base entry, then ou=people, then the people, because an
		// entry's parent has to exist when it is added.
		mDirectory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		mDirectory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		mDirectory.add("dn: cn=Leo Park,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Leo Park", "givenName: Leo", "sn: Park",
				"telephoneNumber: 4002", "mail: leo@example.com");
		// Ann has mobile, telephoneNumber and homePhone, which the test expects as mobile,
		// business and home numbers.
		mDirectory.add("dn: cn=Ann Lee,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Ann Lee", "givenName: Ann", "sn: Lee",
				"mobile: +1 555 0101", "telephoneNumber: 4001", "homePhone: 555 0199");
		mDirectory.add("dn: cn=Bob Stone,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Bob Stone", "givenName: Bob", "sn: Stone",
				"mobile: +1 555 0102");
		// The bind entry lies outside ou=people, so it is outside the search base and never
		// appears in results.
		mDirectory.add("dn: cn=reader,dc=example,dc=com", "objectClass: person", "cn: reader", "sn: reader", "userPassword: read-secret");
		mDirectory.startListening();

		mHub = new Hub(RuntimeEnvironment.getApplication());
		mHub.settings.set(ESetting.LdapServer, "ldap://127.0.0.1:" + mDirectory.getListenPort());
		mHub.settings.set(ESetting.LdapUserName, "cn=reader,dc=example,dc=com");
		mHub.settings.set(ESetting.LdapPassword, "read-secret");
		mHub.settings.set(ESetting.LdapSearchBase, "ou=people,dc=example,dc=com");
		mHub.controller.getLdapContactCtrl().getObservable().attachObserver(new ILdapContactCtrlObserver() {
			@Override
			public void onFriendsContactListUpdated() {
			}

			@Override
			public void onDirectoryContactListUpdated() {
				mDirectoryUpdates++;
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
			}
		});
		mLdap = mHub.controller.getLdapContactCtrl().getEvents();
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
		mDirectory.shutDown(true);
	}

	@Test
	public void searchByNameReturnsTheEntriesWithTheirNumbers() throws Exception {
		// "le" matches Ann Lee and Leo Park but not Bob Stone; the results come back with Ann
		// first.
		mLdap.setDirectorySearchString("le");
		Hub.idleUntil("no search result", () -> mDirectoryUpdates == 1);

		assertNull(mLdap.getAndEraseErrorMessage());
		assertEquals(2, mLdap.getDirectoryListSize());
		LdapContactDataObject ann = mLdap.getDirectoryContactItem(0);
		assertEquals("Ann Lee", ann.getName());
		assertEquals("+1 555 0101", ann.getMobile());
		assertEquals("4001", ann.getBusinessPhoneNumber());
		assertEquals("555 0199", ann.getHomePhoneNumber());
		assertEquals("Leo Park", mLdap.getDirectoryContactItem(1).getName());
		// getContact finds a search result by its full name.
		assertEquals("4002", mLdap.getContact("Leo Park").getBusinessPhoneNumber());
	}

	@Test
	public void anUnreachableServerReachesTheObserverAsAnError() throws Exception {
		// Shutting the server down before any search makes the connection fail; tearDown shuts it
		// down again.
		mDirectory.shutDown(true);

		mLdap.setDirectorySearchString("le");
		Hub.idleUntil("the failed search was not told", () -> mDirectoryUpdates == 1);

		// The failure is kept as an error message and still reported through the directory
		// callback, with an empty list.
		assertNotNull(mLdap.getAndEraseErrorMessage());
		assertEquals(0, mLdap.getDirectoryListSize());
	}
}
