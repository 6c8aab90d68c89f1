/*
 * Tests the address book and directory controller against a GenbandSopiServer with one user,
 * counting friends updates, directory updates and each displayed message through an observer. The
 * address book tests log in through a provisioning server whose account names the SOPI server and
 * enables the personal address book, wait for registration, then have SipServer signal an address
 * book change and wait for the load. Each change made through IGenbandContactCtrlEvents is then
 * checked against the server's copy of the address book. The directory test instead points a
 * registered account at the SOPI server by changing a clone of that account.
 */
package com.lanvino.common.controller.contact.genband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.Licences;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import genband.GenbandSopiServer;
import provisioningserver.ProvisioningServer;
import sipstack.SipServer;

/**
 * The Genband personal address book and directory through the hub, against the SOPI server
 * stand-in that the account's GenbandAccSopiServer names.
 */
@RunWith(RobolectricTestRunner.class)
public class GenbandContactsCtrlNewTest {
	private static final String USER = "alice@" + Hub.DOMAIN;

	private Hub mHub;
	private GenbandSopiServer mSopi;
	private IGenbandContactCtrlEvents mGenband;
	/**
	 * Incremented by the friends and directory callbacks; the waits compare them to exact counts,
	 * so each directory search has to give exactly one update.
	 */
	private int mFriendsUpdates, mDirectoryUpdates;
	/**
	 * Each message is stored as "title: message", the form asserted in full when a save is
	 * refused.
	 */
	private final List<String> mMessages = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mSopi = new GenbandSopiServer();
		mSopi.addUser(USER, "secret");
		mHub = new Hub(RuntimeEnvironment.getApplication());
		mHub.controller.getGenbandContactCtrl().getObservable().attachObserver(new IGenbandContactCtrlObserver() {
			@Override
			public void onFriendsContactListUpdated() {
				mFriendsUpdates++;
			}

			@Override
			public void onDirectoryContactListUpdated() {
				mDirectoryUpdates++;
			}

			@Override
			public void onDisplayMessage(String title, String message) {
				mMessages.add(title + ": " + message);
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
			}
		});
		mGenband = mHub.controller.getGenbandContactCtrl().getEvents();
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
		mSopi.stop();
	}

	@Test
	public void theAddressBookLoadsAndAContactIsAddedModifiedAndDeletedOnTheServer() throws Exception {
		// Entry fields are given as key/value pairs in one argument list; here primaryContact
		// equals the mobile number.
		mSopi.addAddressBookEntry(USER, "name", "Bob Stone", "firstName", "Bob", "lastName", "Stone", "mobile", "5550102", "buddy", "false",
				"primaryContact", "5550102");
		loadAddressBook();
		// The two true arguments are used for every friends list read in this file; friends()
		// wraps the same call.
		assertEquals(1, mGenband.getListSize(true, true));
		GenbandContactDataObject bob = mGenband.getContactItem(0, true, true);
		assertEquals("Bob Stone", bob.getName());
		assertEquals("5550102", bob.getMobile());

		GenbandContactDataObject carol = new GenbandContactDataObject();
		carol.setFirstName("Carol");
		carol.setLastName("Xu");
		carol.setMobile("5550103");
		// Carol is sent with no name and no primary contact; the server copy checked below shows
		// both filled in: name "Carol Xu" from first and last name, primaryContact from the
		// mobile.
		mGenband.addAddressBookEntry(carol);
		Hub.idleUntil("not added", () -> friends() == 2);
		Map<String, String> added = entry("Carol Xu");
		assertEquals("5550103", added.get("mobile"));
		assertEquals("5550103", added.get("primaryContact"));

		// the server refuses a second entry of that name: the user is told, nothing is added
		mGenband.addAddressBookEntry(carol);
		Hub.idleUntil("not told", () -> !mMessages.isEmpty());
		assertEquals("The contact could not be saved: Entry Carol Xu already exists", mMessages.get(0));
		assertEquals(2, friends());
		assertEquals(2, mSopi.addressBook(USER).size());

		GenbandContactDataObject changed = new GenbandContactDataObject();
		// The edit starts from a copy of the stored contact, which is looked up by name together
		// with its account "Work".
		changed.clone(mGenband.getContact("Carol Xu", "Work"), false);
		changed.setBusinessPhoneNumber("4003");
		// The old name identifies the entry to replace; the wait polls the server until
		// businessPhoneNumber reads 4003.
		mGenband.modifyAddressBookEntryService("Carol Xu", changed);
		Hub.idleUntil("not modified", () -> "4003".equals(entry("Carol Xu").get("businessPhoneNumber")));

		mGenband.deleteAddressBookEntryService(mGenband.getContact("Bob Stone", "Work"));
		Hub.idleUntil("not deleted", () -> friends() == 1);
		assertEquals(1, mSopi.addressBook(USER).size());
		assertNull(entry("Bob Stone"));
		// With Bob gone, Carol moves to index 0.
		assertEquals("Carol Xu", mGenband.getContactItem(0, true, true).getName());
	}

	@Test
	public void directorySearchMergesTheSearchesByNameNumberAndUserName() throws Exception {
		// Directory entries carry a short user name in "name" and an address in primaryContact;
		// Sam's mobile is stored with a space.
		mSopi.addDirectoryEntry("name", "sam", "firstName", "Sam", "lastName", "Ng", "mobile", "555 0111", "primaryContact", "sng@" + Hub.DOMAIN);
		mSopi.addDirectoryEntry("name", "dana", "firstName", "Dana", "lastName", "Lee", "mobile", "5550110", "primaryContact", "dlee@" + Hub.DOMAIN);
		mSopi.addDirectoryEntry("name", "pat", "firstName", "Pat", "lastName", "Ox", "businessPhoneNumber", "4010", "primaryContact", "5550112@" + Hub.DOMAIN);
		mSopi.addDirectoryEntry("name", "quinn", "firstName", "Quinn", "lastName", "Roe", "mobile", "4020", "primaryContact", "qroe@" + Hub.DOMAIN);
		// The account is cloned, changed and handed back through changeAccount, so the controller
		// picks up the SOPI server setting as an account change.
		Account account = mHub.registeredAccount("Work", "alice").clone();
		account.set(EAccSetting.GenbandAccSopiServer, mSopi.url());
		mHub.accounts.changeAccount(account, true);
		Hub.idle();

		// Sam and Dana by their mobile numbers, Pat by his user name
		mGenband.setDirectorySearchString("5550");
		// One update covers the merged result of all the searches, not one per kind of search.
		Hub.idleUntil("no result", () -> mDirectoryUpdates == 1);
		assertNull(mGenband.getAndEraseErrorMessage());
		assertEquals(3, mGenband.getDirectoryListSize());
		// Results are ordered by name: dana, pat, sam; Sam's mobile matches although it is stored
		// with a space, and Quinn's 4020 does not match.
		assertEquals("dana", mGenband.getDirectoryContactItem(0).getName());
		assertEquals("5550110", mGenband.getDirectoryContactItem(0).getMobile());
		assertEquals("pat", mGenband.getDirectoryContactItem(1).getName());
		assertEquals("sam", mGenband.getDirectoryContactItem(2).getName());

		// "ro" matches only Quinn Roe, and the new result replaces the previous three.
		mGenband.setDirectorySearchString("ro");
		Hub.idleUntil("no result", () -> mDirectoryUpdates == 2);
		assertEquals(1, mGenband.getDirectoryListSize());
		assertEquals("Quinn", mGenband.getDirectoryContactItem(0).getFirstName());
	}

	@Test
	public void friendsAreFoundByAddressWhenAnEntryHasNoPrimaryContact() throws Exception {
		// This entry has an address as primaryContact; the lookup below must still find it after
		// an entry without one is added.
		mSopi.addAddressBookEntry(USER, "name", "Dee Park", "buddy", "false", "primaryContact", "dpark@" + Hub.DOMAIN);
		loadAddressBook();
		// a contact added with an e-mail address alone gets no primary contact
		GenbandContactDataObject bob = new GenbandContactDataObject();
		bob.setFirstName("Bob");
		bob.setLastName("Stone");
		bob.setEmailAddress("bob@example.org");
		mGenband.addAddressBookEntry(bob);
		Hub.idleUntil("not added", () -> friends() == 2);
		// The lookup takes an address and an account name and returns the matching friends, here
		// exactly one.
		List<GenbandContactDataObject> found = mGenband.getContactByAddress("dpark@" + Hub.DOMAIN, "Work");
		assertEquals(1, found.size());
		assertEquals("Dee Park", found.get(0).getName());
	}

	/** Alice logs in through provisioning, which turns the address book on, and it loads. */
	private void loadAddressBook() throws Exception {
		// A provisioning server used only for this log in, stopped once the account has
		// registered.
		ProvisioningServer provisioning = new ProvisioningServer();
		provisioning.addUser("alice", "prov-secret");
		provisioning.addAccount("alice", "Sip", "AccountName", "Work", "UserName", "alice", "Password", "secret", "Domain", Hub.DOMAIN,
				"GenbandAccSopiServer", mSopi.url(), "GenbandAccEnablePersonalAddressBook", "true");
		// The SIP user must exist so the provisioned account can register.
		SipServer.addUser("alice", Hub.DOMAIN, "secret");
		Licences.hold(ELicenseType.eBaseLicense);
		mHub.settings.set(ESetting.FeatureProvisioning, true);
		mHub.controller.getProvisioningCtrl().getEvents().logIn("alice", "prov-secret", provisioning.getUrl(), true);
		// getAccount returns null until provisioning has created the account, so both checks are
		// needed.
		Hub.idleUntil("not registered", () -> mHub.accounts.getAccount("Work") != null
				&& mHub.accounts.getAccount("Work").getAccountStatus() == EAccountStatus.Registered);
		provisioning.stop();
		// The address book change signal must be accepted; the wait that follows needs the friends
		// loaded and at least one update.
		assertTrue(SipServer.addressBookChanged("Work"));
		Hub.idleUntil("the address book did not load", () -> mGenband.areFriendsLoaded() && mFriendsUpdates > 0);
	}

	/** The friends, all of them, unfiltered. */
	private int friends() {
		// Turns a GenbandException into an AssertionError, so the wait conditions that call this
		// need not handle it.
		try {
			return mGenband.getListSize(true, true);
		} catch (GenbandException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Scans the user's entries on the server one by one and returns null when none has the name,
	 * which the delete check relies on.
	 */
	private Map<String, String> entry(String name) {
		for (Map<String, String> entry : mSopi.addressBook(USER))
			if (name.equals(entry.get("name")))
				return entry;
		return null;
	}
}
