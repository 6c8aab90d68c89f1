/*
 * Searches the directories reached through the contacts tab's filter buttons, each against a local
 * server started by the test: an in-memory LDAP server, XsiServer reached through provisioning,
 * and GenbandSopiServer for directory, friends and buddy flows. setUp starts the program, confirms
 * the first dialog and keeps the settings actions. A test writes the feature settings it needs,
 * then restart() shuts the controller down and starts the program again before the directory is
 * opened. Lists are read by laying out the ListView and collecting the text of each child view.
 * tearDown shuts the controller down and clears BriaVoipService's static fields, and each test
 * stops its servers in a finally block.
 */
package com.lanvino.voip.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.testsupport.Hub;
import com.lanvino.testsupport.Program;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.im.ImConversationScreen;
import com.solmetro.gd.R;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import genband.GenbandSopiServer;
import provisioningserver.ProvisioningServer;
import sipstack.SipServer;
import xsi.XsiServer;

/**
 * The directories from the program's start, searched through their screens on the contacts tab,
 * each against its stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoriesTest {
	/**
	 * Replaced by restart(), so screens must always be read through the current value.
	 */
	private MainActivity mMain;
	/**
	 * Taken from the controller present at setUp; after restart() the tests set settings through
	 * hub() instead.
	 */
	private ISettingsCtrlActions mSettings;

	@Before
	public void setUp() {
		mMain = Program.start(RuntimeEnvironment.getApplication(), ELicenseType.eBaseLicense);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hub.idle();
		// Cached once here and used for the settings written before a restart.
		mSettings = hub().getSettingsCtrl().getEvents();
	}

	@After
	public void tearDown() throws Throwable {
		hub().shutDown();
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
		ReflectionHelpers.setStaticField(BriaVoipService.class, "mbStartForeGround", false);
	}

	/** The program ended and started again, keeping its settings. */
	private void restart() throws Throwable {
		// The settings written before this call are expected to survive the new start.
		hub().shutDown();
		// No dialog is confirmed after this start, unlike setUp.
		mMain = Program.start(RuntimeEnvironment.getApplication(), ELicenseType.eBaseLicense);
		Hub.idle();
	}

	private Controller hub() {
		// Read from the static instance on each call, so after restart() it returns the new
		// controller.
		return (Controller) ((BriaVoipService) ReflectionHelpers.getStaticField(BriaVoipService.class, "smInstance")).GetController();
	}

	private BaseScreen details() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	private View view(int id) {
		return details().getScreenLayout().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Opens the contacts tab and there the directory behind the filter button. */
	private void openDirectory(int button) {
		((ViewGroup) mMain.findViewById(R.id.navigation_control)).getChildAt(1).findViewById(R.id.ibTabButton).performClick();
		Hub.idle();
		// The filter button id picks which directory list opens in the details container.
		view(button).performClick();
		Hub.idle();
	}

	/** The rows the directory list shows. */
	private List<String> shown() {
		ListView list = (ListView) view(R.id.lvContactSearchList);
		// Fixed 480 by 2000 pixel bounds lay out the list; only laid-out children are read, which
		// is enough for these short lists.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		return rows;
	}

	private void awaitShown(final List<String> rows) throws InterruptedException {
		// The message's "not" part is computed once, when the wait begins.
		Hub.idleUntil("list shows " + rows + ", not " + shown(), () -> shown().equals(rows));
	}

	@Test
	public void theLdapDirectoryIsSearchedAndAnEntryShown() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the system pick a free port on the loopback address; the chosen port is read
		// back with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: cn=Leo Park,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Leo Park", "sn: Park", "telephoneNumber: 4002");
		directory.add("dn: cn=Ann Lee,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Ann Lee", "sn: Lee", "telephoneNumber: 4001");
		// This entry has no telephone number and does not match the search text.
		directory.add("dn: cn=Bob Stone,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Bob Stone", "sn: Stone");
		// The bind user lives outside the search base, so it never appears among the results.
		directory.add("dn: cn=reader,dc=example,dc=com", "objectClass: person", "cn: reader", "sn: reader", "userPassword: read-secret");
		directory.startListening();
		try {
			mSettings.set(ESetting.LdapEnabled, true);
			// The server URL uses the port the listener actually got.
			mSettings.set(ESetting.LdapServer, "ldap://127.0.0.1:" + directory.getListenPort());
			mSettings.set(ESetting.LdapUserName, "cn=reader,dc=example,dc=com");
			mSettings.set(ESetting.LdapPassword, "read-secret");
			mSettings.set(ESetting.LdapSearchBase, "ou=people,dc=example,dc=com");
			openDirectory(R.id.b_contacts_screen_switch_to_ldap);
			assertTrue(details() instanceof LdapContactListScreen);

			((EditText) view(R.id.contact_search_edit)).setText("le");
			// Two names contain "le"; they are expected in this order, not the order the entries
			// were added.
			awaitShown(Arrays.asList("Ann Lee", "Leo Park"));
			((ListView) view(R.id.lvContactSearchList)).performItemClick(null, 1, 1);
			// The click on position 1, the second row, opens an LdapContactsViewScreen.
			Hub.idle();
			assertTrue(details() instanceof LdapContactsViewScreen);
			assertEquals("Leo Park", text(R.id.tvCardName));
			// The card shows the entry's telephoneNumber in its address field.
			assertEquals("4002", text(R.id.tvCardAddress));
		} finally {
			// Passing true also closes open client connections while the listener stops.
			directory.shutDown(true);
		}
	}

	@Test
	public void theBroadWorksDirectoryLoadsAtTheProvisioningLogInAndIsSearched() throws Throwable {
		XsiServer xsi = new XsiServer();
		ProvisioningServer provisioning = new ProvisioningServer();
		try {
			// The XSI user is the account name at the host that holds the directory entries.
			xsi.addUser("alice@127.0.0.1", "prov-secret");
			xsi.addDirectoryEntry("bob@127.0.0.1", "Bob", "Smith", "4001");
			xsi.addDirectoryEntry("dan@127.0.0.1", "Dan", "Smithers", "4003");
			provisioning.addUser("alice", "prov-secret");
			// Provisioning hands out the XsiServer URL as a setting for this user.
			provisioning.setSetting("alice", "BroadWorksXsiServer", xsi.url());
			provisioning.addAccount("alice", "Sip", "AccountName", "Work", "UserName", "alice", "Password", "secret", "Domain", Hub.DOMAIN);
			// a build with the BroadWorks feature bought with it, started anew
			mSettings.set(ESetting.FeatureBroadWorks, true);
			// The BroadWorks feature is written together with its auto-buy setting before the
			// restart.
			mSettings.set(ESetting.FeatureAutoBuyBW, true);
			// the filter buttons show while buddies or LDAP are on
			mSettings.set(ESetting.ImPresence, true);
			restart();
			// Written through hub() because the controller changed at restart.
			hub().getSettingsCtrl().getEvents().set(ESetting.FeatureProvisioning, true);
			hub().getProvisioningCtrl().getEvents().logIn("alice", "prov-secret", provisioning.getUrl(), true);
			// Both directory entries must be loaded before the directory is opened.
			Hub.idleUntil("the directory loaded", () -> hub().getBWContactCtrl().getEvents().getListSize() == 2);

			openDirectory(R.id.b_contacts_screen_switch_to_broadworks);
			assertTrue(details() instanceof BWContactListScreen);
			// The list shows first and last name, in the order the entries were added.
			awaitShown(Arrays.asList("Bob Smith", "Dan Smithers"));
			((EditText) view(R.id.contact_search_edit)).setText("smi d");
			// The text "smi d" holds two words; "smi" matches both entries and only the second
			// entry has a d, so each word must match.
			awaitShown(Arrays.asList("Dan Smithers"));
		} finally {
			provisioning.stop();
			xsi.stop();
		}
	}

	/**
	 * A Genband build, started anew, with the SIP account of the user at the SOPI server, whose
	 * directory holds two entries; the directory is opened and searched for one.
	 */
	private void genbandDirectorySearched(GenbandSopiServer sopi) throws Throwable {
		// The SOPI user and the SIP user share a name, domain and password.
		sopi.addUser("alice@" + Hub.DOMAIN, "secret");
		sopi.addDirectoryEntry("name", "dana", "firstName", "Dana", "lastName", "Lee", "mobile", "5550110", "primaryContact", "dlee@" + Hub.DOMAIN);
		// Only this entry's last name contains "ro", so the search leaves it alone.
		sopi.addDirectoryEntry("name", "quinn", "firstName", "Quinn", "lastName", "Roe", "mobile", "4020", "primaryContact", "qroe@" + Hub.DOMAIN);
		mSettings.set(ESetting.FeatureGenband, true);
		mSettings.set(ESetting.ImPresence, true);
		// The restart comes before the account is created, so the account belongs to the new
		// controller.
		restart();
		SipServer.addUser("alice", Hub.DOMAIN, "secret");
		Account account = new Account(hub().getSettingsCtrl().getEvents().getGenericTemplate(EAccountType.Sip));
		account.setAccountName("Work");
		account.setUserName("alice");
		account.setPassword("secret");
		account.setDomain(Hub.DOMAIN);
		// The account points at this SOPI server and turns the personal address book on.
		account.set(EAccSetting.GenbandAccSopiServer, sopi.url());
		account.set(EAccSetting.GenbandAccEnablePersonalAddressBook, true);
		hub().getAccountsCtrl().getEvents().createAccount(account);
		// Registration is awaited before the directory is opened.
		Hub.idleUntil("registered", () -> SipServer.isRegistered("Work"));

		openDirectory(R.id.b_contacts_screen_switch_to_genband_directory);
		assertTrue(details() instanceof GBDirectoryContactListScreen);
		((EditText) view(R.id.contact_search_edit)).setText("ro");
		// Rows here are read by their own name view through gbShown, not through text1.
		Hub.idleUntil("list shows Quinn, not " + gbShown(), () -> gbShown().equals(Arrays.asList("Quinn Roe")));
	}

	@Test
	public void theGenbandDirectoryIsSearched() throws Throwable {
		GenbandSopiServer sopi = new GenbandSopiServer();
		try {
			// The shared steps leave the search result showing a single entry.
			genbandDirectorySearched(sopi);
		} finally {
			// The server is stopped even when the steps above fail.
			sopi.stop();
		}
	}

	@Test
	public void aGenbandDirectoryEntryIsAddedAsAFriend() throws Throwable {
		GenbandSopiServer sopi = new GenbandSopiServer();
		try {
			// Leaves the list showing only the one matching entry, the child long-clicked next.
			genbandDirectorySearched(sopi);
			((ListView) view(R.id.lvContactSearchList)).getChildAt(0).performLongClick();
			Hub.idle();
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
			// The first entry of the context dialog's list opens a GBFriendsEditScreen.
			Hub.idle();
			assertTrue(details() instanceof GBFriendsEditScreen);
			// The first name is carried over from the directory entry.
			assertEquals("Quinn", text(R.id.contacts_edit_etFirstName));
			((EditText) view(R.id.contacts_edit_etLastName)).setText("Roe-Hart");
			view(R.id.contacts_edit_ibSaveContact).performClick();
			// Saving reaches the server in the background, so the wait is on the address book
			// holding one friend.
			Hub.idleUntil("the friend is in the address book", () -> sopi.addressBook("alice@" + Hub.DOMAIN).size() == 1);
			Map<String, String> friend = sopi.addressBook("alice@" + Hub.DOMAIN).get(0);
			assertEquals("Roe-Hart", friend.get("lastName"));
			// The mobile number and primary contact come from the directory entry, unchanged by
			// the edit.
			assertEquals("4020", friend.get("mobile"));
			assertEquals("qroe@" + Hub.DOMAIN, friend.get("primaryContact"));
		} finally {
			sopi.stop();
		}
	}

	@Test
	public void theGenbandAddressBookLoadsIntoTheFriendsListAndAFriendIsEdited() throws Throwable {
		GenbandSopiServer sopi = new GenbandSopiServer();
		ProvisioningServer provisioning = new ProvisioningServer();
		try {
			sopi.addUser("alice@" + Hub.DOMAIN, "secret");
			sopi.addAddressBookEntry("alice@" + Hub.DOMAIN, "name", "Bob Stone", "firstName", "Bob", "lastName", "Stone", "mobile", "5550102",
					"buddy", "false", "primaryContact", "5550102");
			provisioning.addUser("alice", "prov-secret");
			// The SIP account and its SOPI settings reach the program only through provisioning,
			// passed as name and value pairs.
			provisioning.addAccount("alice", "Sip", "AccountName", "Work", "UserName", "alice", "Password", "secret", "Domain", Hub.DOMAIN,
					"GenbandAccSopiServer", sopi.url(), "GenbandAccEnablePersonalAddressBook", "true");
			SipServer.addUser("alice", Hub.DOMAIN, "secret");
			// a Genband build, started anew; the user logs in to provisioning
			mSettings.set(ESetting.FeatureGenband, true);
			mSettings.set(ESetting.ImPresence, true);
			// The restart applies the feature settings before the provisioning login.
			restart();
			hub().getSettingsCtrl().getEvents().set(ESetting.FeatureProvisioning, true);
			// The login brings down the account, which then registers.
			hub().getProvisioningCtrl().getEvents().logIn("alice", "prov-secret", provisioning.getUrl(), true);
			Hub.idleUntil("registered", () -> SipServer.isRegistered("Work"));

			openDirectory(R.id.b_contacts_screen_switch_to_genband_friends);
			// The friends filter button opens a GBFriendsContactListScreen.
			assertTrue(details() instanceof GBFriendsContactListScreen);
			// the server tells of a change to the address book
			assertTrue(SipServer.addressBookChanged("Work"));
			// After the change notice the address book entry shows in the friends list.
			awaitShown(Arrays.asList("Bob Stone"));

			((ListView) view(R.id.lvContactSearchList)).performItemClick(null, 0, 0);
			Hub.idle();
			// A click on the friend opens its contact screen, whose edit button gives the friends
			// edit screen.
			assertTrue(details() instanceof ContactsViewScreen);
			view(R.id.contacts_view_ibEditContacts).performClick();
			Hub.idle();
			assertTrue(details() instanceof GBFriendsEditScreen);
			((EditText) view(R.id.contacts_edit_etLastName)).setText("Stoner");
			view(R.id.contacts_edit_ibSaveContact).performClick();
			// The edit reaches the server in the background, so the saved last name is awaited.
			Hub.idleUntil("the friend is changed in the address book", () -> "Stoner".equals(sopi.addressBook("alice@" + Hub.DOMAIN).get(0).get("lastName")));
			// The mobile number, not edited, is unchanged.
			assertEquals("5550102", sopi.addressBook("alice@" + Hub.DOMAIN).get(0).get("mobile"));
		} finally {
			provisioning.stop();
			sopi.stop();
		}
	}

	@Test
	public void aGenbandBuddyIsOfferedForANewConversationAndAWatchersRequestIsApproved() throws Throwable {
		GenbandSopiServer sopi = new GenbandSopiServer();
		ProvisioningServer provisioning = new ProvisioningServer();
		try {
			sopi.addUser("alice@" + Hub.DOMAIN, "secret");
			sopi.addAddressBookEntry("alice@" + Hub.DOMAIN, "name", "Bob Stone", "firstName", "Bob", "lastName", "Stone",
					"buddy", "true", "primaryContact", "bob@" + Hub.DOMAIN);
			sopi.addAddressBookEntry("alice@" + Hub.DOMAIN, "name", "Cy Hale", "firstName", "Cy", "lastName", "Hale", "mobile", "5550103",
					"buddy", "false", "primaryContact", "5550103");
			provisioning.addUser("alice", "prov-secret");
			provisioning.addAccount("alice", "Sip", "AccountName", "Work", "UserName", "alice", "Password", "secret", "Domain", Hub.DOMAIN,
					"GenbandAccSopiServer", sopi.url(), "GenbandAccEnablePersonalAddressBook", "true", "IsIMPresence", "true",
					"GenbandAccEnablePresenceWatcher", "true");
			SipServer.addUser("alice", Hub.DOMAIN, "secret");
			// a Genband build with IM, started anew; the user logs in to provisioning
			mSettings.set(ESetting.FeatureGenband, true);
			// IM is switched on with presence, so the new-conversation flow can offer buddies.
			mSettings.set(ESetting.FeatureImps, true);
			mSettings.set(ESetting.ImPresence, true);
			restart();
			hub().getSettingsCtrl().getEvents().set(ESetting.FeatureProvisioning, true);
			hub().getProvisioningCtrl().getEvents().logIn("alice", "prov-secret", provisioning.getUrl(), true);
			Hub.idleUntil("registered", () -> SipServer.isRegistered("Work"));
			// The change notice is sent before friends are awaited.
			assertTrue(SipServer.addressBookChanged("Work"));
			Hub.idleUntil("friends loaded", () -> {
				try {
					// Both entries count; an exception means not yet loaded and the wait goes on.
					return hub().getGenbandContactCtrl().getEvents().getListSize(true, true) == 2;
				} catch (GenbandException e) {
					return false;
				}
			});

			((ViewGroup) mMain.findViewById(R.id.navigation_control)).getChildAt(3).findViewById(R.id.ibTabButton).performClick();
			Hub.idle();
			view(R.id.im_session_screen_ibNewSession).performClick();
			Hub.idle();
			// the buddy is offered, the friend who is not a buddy is not
			ListView buddies = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.im_buddy_list_lvBuddies);
			// Only the entry marked a buddy is offered.
			assertEquals(1, buddies.getAdapter().getCount());
			buddies.performItemClick(null, 0, 0);
			Hub.idle();
			assertTrue(details() instanceof ImConversationScreen);
			((EditText) view(R.id.etImMessage)).setText("hi bob");
			view(R.id.bImSend).performClick();
			Hub.idle();
			assertEquals("hi bob", SipServer.messagesReceived().get(0).body);
			// The message is sent to the buddy's primary contact address.
			assertTrue(SipServer.messagesReceived().get(0).to.contains("bob@" + Hub.DOMAIN));

			// a watcher's request shows in the buddy list, and the approval reaches the server
			SipServer.addWatcher("alice@" + Hub.DOMAIN, "sip:dana@" + Hub.DOMAIN, "Dana");
			((ViewGroup) mMain.findViewById(R.id.navigation_control)).getChildAt(1).findViewById(R.id.ibTabButton).performClick();
			Hub.idle();
			view(R.id.b_contacts_screen_switch_to_buddies).performClick();
			Hub.idle();
			// Opening the buddy list shows the watcher's request as the latest dialog.
			AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(request.isShowing());
			// The request names the watcher as "display name <URI>".
			assertEquals("Dana <sip:dana@" + Hub.DOMAIN + ">", Shadows.shadowOf(request).getMessage().toString());
			request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The positive button's approval reaches the server in the background, so it is
			// awaited.
			Hub.idleUntil("approved", () -> "authorized".equals(sopi.authorization("alice@" + Hub.DOMAIN, "sip:dana@" + Hub.DOMAIN)));
		} finally {
			provisioning.stop();
			sopi.stop();
		}
	}

	/** The names the Genband directory list shows. */
	private List<String> gbShown() {
		ListView list = (ListView) view(R.id.lvContactSearchList);
		// Laid out the same way as in shown(), but rows are read from their own name view.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_contact_name)).getText().toString());
		return rows;
	}
}
