/*
 * Drives the contacts tab under Robolectric from a fresh program start. Each test starts the
 * program with a base licence, confirms the first dialog, opens the second navigation tab and
 * waits for the first contact load. It then works through whichever screen the details container
 * holds at that moment. Device contacts are written straight through the content resolver, and the
 * list is read back by laying it out and building each adapter row. Calls, messages and
 * subscriptions are checked at SipServer, and tearDown shuts the controller down through
 * BriaVoipService's static instance so the next test starts over.
 */
package com.lanvino.voip.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.testsupport.Hub;
import com.lanvino.testsupport.Program;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.im.ImSmsScreen;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.solmetro.gd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sipstack.SipServer;

/**
 * The contacts tab from the program's start, driven through its screens, over the device's
 * contacts as the contacts provider stand-in keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
	/**
	 * The application Robolectric provides; it supplies the content resolver for device contacts
	 * and is passed to Program.start.
	 */
	private Application mApp;
	/**
	 * Set only by startOnContactsTab or a later Program.start, so each helper that reads screens
	 * must run after one of them.
	 */
	private MainActivity mMain;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Throwable {
		// the program ends as a new process would find it: nothing of it left to answer the stand-ins
		((Controller) ((BriaVoipService) ReflectionHelpers.getStaticField(BriaVoipService.class, "smInstance")).GetController()).shutDown();
		// Cleared only after shutDown, because the controller is reached through this same field;
		// left set, the next test would find this test's service.
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
		// Static fields outlive the test instance, so the foreground flag is put back to false
		// along with the instance.
		ReflectionHelpers.setStaticField(BriaVoipService.class, "mbStartForeGround", false);
	}

	/** Starts the program, accepts the licence agreement and opens the contacts tab. */
	private void startOnContactsTab() throws InterruptedException {
		mMain = Program.start(mApp, ELicenseType.eBaseLicense);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the dialog click run before the navigation bar is looked up.
		Hub.idle();
		ViewGroup tabs = (ViewGroup) mMain.findViewById(R.id.navigation_control);
		// Child 1 of the navigation bar is the contacts tab; its button is clicked rather than the
		// child itself.
		tabs.getChildAt(1).findViewById(R.id.ibTabButton).performClick();
		final IContactsUICtrlEvents contacts = mMain.getUIController().getContactsUICBase().getUICtrlEvents();
		// Both flags must hold, so contacts inserted afterwards arrive as a change to a finished
		// load and not during the first query.
		Hub.idleUntil("the first load ended", () -> contacts.isCursorLoaded() && !contacts.isUpdateInProgress());
	}

	/** A contact another application put in the device's contacts. */
	private void deviceContact(String name, String number) {
		ContentValues account = new ContentValues();
		// A null account name makes a raw contact that belongs to no account, as one written by
		// another app on the device.
		account.putNull(RawContacts.ACCOUNT_NAME);
		// The id parsed from the returned URI ties the name row and the phone row to one raw
		// contact.
		long raw = ContentUris.parseId(mApp.getContentResolver().insert(RawContacts.CONTENT_URI, account));
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		mApp.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		// A fresh ContentValues, so the phone row does not also carry the name row's mimetype and
		// display name.
		values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		mApp.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	private BaseScreen details() {
		// The details container's current screen changes as screens open, so callers fetch it
		// again each time instead of keeping it.
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	private ListView list() {
		return (ListView) details().getScreenLayout().findViewById(R.id.contact_list);
	}

	/** The names the contact list shows, past its spacer row. */
	private List<String> shown() {
		ListView list = list();
		// Fixed 480 by 2000 pixel bounds give the list a size and child views; the long-click test
		// relies on this layout having been done.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> names = new ArrayList<String>();
		// The adapter count includes header rows, so starting at the header count skips the spacer
		// and covers each contact row.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView first = (TextView) row.findViewById(R.id.cl_contact_first_name);
			TextView last = (TextView) row.findViewById(R.id.cl_contact_last_name);
			// Trimmed so a contact with an empty last name compares as just its first name, e.g.
			// "Cara" + " " + "" becomes "Cara".
			names.add((first.getText() + " " + last.getText()).trim());
		}
		return names;
	}

	private void awaitShown(final List<String> names) throws InterruptedException {
		// The message is built once when awaitShown is called, so its "not" part shows the list as
		// it stood before any waiting.
		Hub.idleUntil("list shows " + names + ", not " + shown(), () -> shown().equals(names));
	}

	@Test
	public void theListLoadsSearchNarrowsItAndAContactOpens() throws InterruptedException {
		startOnContactsTab();
		deviceContact("Ann Young", "5550101");
		deviceContact("Bob Xu", "5550102");
		// The inserts happen after the first load, so the list is awaited until both rows appear.
		awaitShown(Arrays.asList("Ann Young", "Bob Xu"));

		((EditText) details().getScreenLayout().findViewById(R.id.contact_search_edit)).setText("bo");
		// The text "bo" leaves only the second contact.
		awaitShown(Arrays.asList("Bob Xu"));
		// cleared and searched again, the same text narrows the list again
		((EditText) details().getScreenLayout().findViewById(R.id.contact_search_edit)).setText("");
		awaitShown(Arrays.asList("Ann Young", "Bob Xu"));
		((EditText) details().getScreenLayout().findViewById(R.id.contact_search_edit)).setText("bo");
		awaitShown(Arrays.asList("Bob Xu"));

		ListView list = list();
		// After narrowing, the first row past the headers is the only contact row; a null view is
		// enough for the click.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Hub.idle();
		// The click replaces the details screen with a ContactsViewScreen.
		assertTrue(details() instanceof ContactsViewScreen);
		assertEquals("Bob Xu", ((TextView) details().getScreenLayout().findViewById(R.id.contacts_view_tvContactNameInfo)).getText().toString());
	}

	private View view(int id) {
		return details().getScreenLayout().findViewById(id);
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/** The number field of row of the edit screen's numbers. */
	private EditText numberRow(int row) {
		// Row indexes follow the children of the phones layout; row 1 exists only after the
		// add-number button has been clicked.
		return (EditText) ((ViewGroup) view(R.id.contacts_edit_llPhones)).getChildAt(row).findViewById(R.id.contacts_edit_item_etNumber);
	}

	/** The back key pressed. */
	private void back() {
		// The key goes straight to the activity's onKeyDown, then posted work runs.
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Hub.idle();
	}

	/** Opens the row of the list that shows name. */
	private void open(String name) {
		ListView list = list();
		// If the name is not shown, indexOf gives -1 and the click lands on the last header row
		// instead of a contact.
		list.performItemClick(null, list.getHeaderViewsCount() + shown().indexOf(name), 0);
		Hub.idle();
	}

	/** The numbers the contact screen offers to call. */
	private List<String> numbers() {
		ViewGroup phones = (ViewGroup) view(R.id.contacts_view_llPhoneContainer_parent);
		List<String> numbers = new ArrayList<String>();
		// Each child is a TextView; the greedy pattern drops everything through the last ": ", so
		// "label: 555-0103" gives "555-0103".
		for (int i = 0; i < phones.getChildCount(); i++)
			numbers.add(((TextView) phones.getChildAt(i)).getText().toString().replaceAll(".*: ", ""));
		return numbers;
	}

	@Test
	public void aContactIsAddedWithTwoNumbersEditedAndGivenANumber() throws InterruptedException {
		startOnContactsTab();
		view(R.id.add_contact).performClick();
		Hub.idle();
		assertTrue(details() instanceof ContactsEditScreen);
		type(R.id.contacts_edit_etFirstName, "Cara");
		type(R.id.contacts_edit_etLastName, "Lin");
		numberRow(0).setText("5550103");
		// Adds the second number row that numberRow(1) then fills.
		view(R.id.contacts_edit_ibAddNumber).performClick();
		numberRow(1).setText("5550104");
		view(R.id.contacts_edit_ibSaveContact).performClick();
		Hub.idle();
		awaitShown(Arrays.asList("Cara Lin"));
		open("Cara Lin");
		// The numbers were typed without a dash; the contact screen shows them formatted, e.g.
		// 5550103 as 555-0103, in the order they were entered.
		assertEquals(Arrays.asList("555-0103", "555-0104"), numbers());

		// edit: another last name
		view(R.id.contacts_view_ibEditContacts).performClick();
		Hub.idle();
		assertEquals("Cara", ((EditText) view(R.id.contacts_edit_etFirstName)).getText().toString());
		type(R.id.contacts_edit_etLastName, "Moss");
		view(R.id.contacts_edit_ibSaveContact).performClick();
		Hub.idle();
		// Saving an edit returns to the contact screen, which already shows the new last name.
		assertEquals("Cara Moss", ((TextView) view(R.id.contacts_view_tvContactNameInfo)).getText().toString());
		back();
		// The list reloads after going back, showing the new last name.
		awaitShown(Arrays.asList("Cara Moss"));

		// a third number
		open("Cara Moss");
		view(R.id.contacts_view_ibEditContacts).performClick();
		Hub.idle();
		view(R.id.contacts_edit_ibAddNumber).performClick();
		// One more add-number click makes the third row, index 2.
		numberRow(2).setText("5550105");
		view(R.id.contacts_edit_ibSaveContact).performClick();
		Hub.idle();
		// The two numbers saved earlier are still present, ahead of the new one.
		assertEquals(Arrays.asList("555-0103", "555-0104", "555-0105"), numbers());
	}

	@Test
	public void aContactIsDeletedFromItsMenuOnceConfirmed() throws InterruptedException {
		startOnContactsTab();
		deviceContact("Ann Young", "5550101");
		deviceContact("Bob Xu", "5550102");
		awaitShown(Arrays.asList("Ann Young", "Bob Xu"));

		ListView list = list();
		// getChildAt reads laid-out child views, so header count plus one is the second contact's
		// row; it exists because awaitShown laid the list out.
		list.getChildAt(list.getHeaderViewsCount() + 1).performLongClick();
		Hub.idle();
		// Picks the delete entry of the context menu by its label text; a confirmation dialog
		// follows.
		Program.choose(mMain.getString(R.string.cl_context_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitShown(Arrays.asList("Ann Young"));
	}

	@Test
	public void callingANumberOfAContactPlacesTheCall() throws InterruptedException {
		startOnContactsTab();
		// The controller is reached through the service's static instance, the same route tearDown
		// uses.
		Controller hub = (Controller) ((BriaVoipService) ReflectionHelpers.getStaticField(BriaVoipService.class, "smInstance")).GetController();
		Hub.registeredAccount(hub, "Work", "alice");
		// The account must be registered before a call can be placed through it.
		assertTrue(SipServer.isRegistered("Work"));
		deviceContact("Ann Young", "5550101");
		awaitShown(Arrays.asList("Ann Young"));

		open("Ann Young");
		((ViewGroup) view(R.id.contacts_view_llPhoneContainer_parent)).getChildAt(0).performClick();
		Hub.idle();
		// Exactly one call is expected, started by clicking the first phone row.
		List<?> calls = hub.getPhoneCtrl().getEvents().getCallListCopy();
		assertEquals(1, calls.size());
		// The call's id finds it at SipServer, whose remote URI must hold the dialled number.
		assertTrue(SipServer.call(((CallData) calls.get(0)).getCallId()).remoteUri.contains("5550101"));
		// the call screen names the contact whose number it is
		assertEquals("Ann Young", ((TextView) view(R.id.tvCallRemoteName)).getText().toString());
	}
	@Test
	public void anSmsIsSentToAContact() throws InterruptedException {
		startOnContactsTab();
		Controller hub = (Controller) ((BriaVoipService) ReflectionHelpers.getStaticField(BriaVoipService.class, "smInstance")).GetController();
		// Both IM and SMS features are switched on before the account is created with SMS enabled.
		hub.getSettingsCtrl().getEvents().set(ESetting.FeatureImps, true);
		hub.getSettingsCtrl().getEvents().set(ESetting.Sms, true);
		SipServer.addUser("alice", Hub.DOMAIN, "secret");
		// The account starts from the generic SIP template, then gets the name, user, password and
		// domain the SipServer user was added with.
		Account account = new Account(hub.getSettingsCtrl().getEvents().getGenericTemplate(EAccountType.Sip));
		account.setAccountName("Work");
		account.setUserName("alice");
		account.setPassword("secret");
		account.setDomain(Hub.DOMAIN);
		account.setIsSms(true);
		hub.getAccountsCtrl().getEvents().createAccount(account);
		// Registration happens after createAccount, so it is awaited.
		Hub.idleUntil("registered", () -> SipServer.isRegistered("Work"));
		deviceContact("Ann Young", "5550101");
		awaitShown(Arrays.asList("Ann Young"));

		ListView list = list();
		// The first row past the headers is the only contact's row.
		list.getChildAt(list.getHeaderViewsCount()).performLongClick();
		Hub.idle();
		// Choosing the send-SMS entry opens the ImSmsScreen in the details container.
		Program.choose(mMain.getString(R.string.cl_context_send_sms));
		assertTrue(details() instanceof ImSmsScreen);
		((EditText) view(R.id.etImSmsNumber)).setText("5550101");
		((EditText) view(R.id.etImMessage)).setText("see you");
		// The number is filled in by hand before sending; the message must then reach SipServer
		// addressed to it.
		view(R.id.bImSend).performClick();
		Hub.idle();
		// The first message SipServer received holds the body and the contact's number.
		assertEquals("see you", SipServer.messagesReceived().get(0).body);
		assertTrue(SipServer.messagesReceived().get(0).to.contains("5550101"));
	}
	@Test
	public void aGenbandBuildsContactsTabSearchesAndOpensContactsAsGenbandContacts() throws Throwable {
		startOnContactsTab();
		Controller hub = (Controller) ((BriaVoipService) ReflectionHelpers.getStaticField(BriaVoipService.class, "smInstance")).GetController();
		// The feature is set in the running program, then it is shut down and started again before
		// the contacts tab is opened.
		hub.getSettingsCtrl().getEvents().set(ESetting.FeatureGenband, true);
		hub.shutDown();
		// No dialog is confirmed after this start; only idling follows before the tab is opened.
		mMain = Program.start(mApp, ELicenseType.eBaseLicense);
		Hub.idle();
		((ViewGroup) mMain.findViewById(R.id.navigation_control)).getChildAt(1).findViewById(R.id.ibTabButton).performClick();
		Hub.idle();
		// With FeatureGenband on, the contacts tab opens a GBAllContactListScreen instead of the
		// plain list.
		assertTrue(details() instanceof GBAllContactListScreen);
		deviceContact("Ann Young", "5550101");
		deviceContact("Bob Xu", "5550102");
		awaitShown(Arrays.asList("Ann Young", "Bob Xu"));
		// The search goes through the activity's searchContacts, not through the search field.
		mMain.searchContacts("bo");
		awaitShown(Arrays.asList("Bob Xu"));
		open("Bob Xu");
		assertTrue(details() instanceof ContactsViewScreen);
		// The contact screen is a ContactsViewScreen whose view type marks it as opened from this
		// list.
		assertEquals(ContactDetailsScreen.ContactViewScreenType.Genband, ((ContactsViewScreen) details()).getContactViewScreenType());
	}

	@Test
	public void aNewContactsSoftphoneChosenAsItsExtensionIsSubscribedToAsABuddy() throws InterruptedException {
		startOnContactsTab();
		Controller hub = (Controller) ((BriaVoipService) ReflectionHelpers.getStaticField(BriaVoipService.class, "smInstance")).GetController();
		// Presence is switched on before the account registers, and a buddy subscription is made
		// on save.
		hub.getSettingsCtrl().getEvents().set(ESetting.ImPresence, true);
		Hub.registeredAccount(hub, "Desk", "mira");
		view(R.id.add_contact).performClick();
		Hub.idle();
		type(R.id.contacts_edit_etFirstName, "Tomas");
		type(R.id.contacts_edit_etLastName, "Berg");
		numberRow(0).setText("6170501");
		// a second number of the softphone type holds his SIP address, chosen as his extension
		view(R.id.contacts_edit_ibAddNumber).performClick();
		((ViewGroup) view(R.id.contacts_edit_llPhones)).getChildAt(1).findViewById(R.id.contacts_edit_item_bPhoneType).performClick();
		Hub.idle();
		// Chooses the phone type whose label is the app_brand string.
		Program.choose(mMain.getString(R.string.app_brand));
		numberRow(1).setText("tomas@" + Hub.DOMAIN);
		// The extension button offers the entered numbers, and the SIP address is picked from
		// them.
		view(R.id.contacts_edit_ibSelectExtension).performClick();
		Hub.idle();
		Program.choose("tomas@" + Hub.DOMAIN);
		view(R.id.contacts_edit_ibSaveContact).performClick();
		Hub.idle();

		// he is subscribed to at the stand-in, and his presence shows in the buddy list
		Hub.idleUntil("subscribed", () -> SipServer.buddyState("tomas@" + Hub.DOMAIN, 1, 0, "driving", null));
		back();
		// Back on the contacts screen, the filter button switches the list to buddies.
		view(R.id.b_contacts_screen_switch_to_buddies).performClick();
		Hub.idle();
		// SIP presence reaches the list after the stack's delay
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		ListView buddies = (ListView) view(R.id.lvContactSearchList);
		// The row text expected is the full name, the available status string and the note, e.g.
		// "Tomas Berg - <available>: driving".
		String shown = "Tomas Berg - " + EPresenceStatus.eAvailable.getString() + ": driving";
		Hub.idleUntil("presence shown", () -> {
			// Each adapter row is built and its text1 compared; the wait ends once any row
			// matches.
			for (int i = 0; i < buddies.getAdapter().getCount(); i++)
				if (((TextView) buddies.getAdapter().getView(i, null, buddies).findViewById(android.R.id.text1)).getText().toString().equals(shown))
					return true;
			return false;
		});
	}
}
