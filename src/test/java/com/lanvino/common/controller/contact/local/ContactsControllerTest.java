/*
 * Tests the local contacts controller over a contacts provider registered with Robolectric.
 * Contacts are written with ContactFullInfo.saveContactData, then read back through
 * IContactsCtrlEvents to check sorting, name and number search, lookup by number in several
 * formats, full details with photo, and the naming of call log entries. setUp attaches an observer
 * that records one word per callback in mEvents, and awaitReload waits for the word "numbers";
 * that word stays in the list, so a test that reloads twice clears mEvents in between.
 */
package com.lanvino.common.controller.contact.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contactsprovider.ContactsProvider;
import sipstack.SipServer;

/**
 * The local contacts through the hub, over the device's contacts as the contacts provider
 * stand-in keeps them; contacts are written the way the contact edit screen saves them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsControllerTest {
	private Context mContext;
	private Hub mHub;
	private IContactsCtrlEvents mContacts;
	/**
	 * One word per callback, such as "numbers" for onPhoneNumberListUpdated; awaitReload looks
	 * only for that word.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		// Must come before the Hub is built, so its contacts controller reads from this provider.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		mHub = new Hub(mContext);
		IRealCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> ctrl = mHub.controller.getContactsCtrl();
		ctrl.getObservable().attachObserver(new IContactsCtrlObserver() {
			public void onContactListChanged() { mEvents.add("changed"); }
			public void onContactsLoaded() { mEvents.add("loaded"); }
			public void onPhoneNumberListUpdated() { mEvents.add("numbers"); }
			public void onContactDeleted() { mEvents.add("deleted"); }
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) { }
		});
		mContacts = ctrl.getEvents();
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
	}

	/** A contact as the edit screen fills it in. */
	private static ContactFullInfo contact(String first, String last, String... numbers) {
		ContactFullInfo contact = new ContactFullInfo();
		contact.setFirstName(first);
		contact.setLastName(last);
		for (String number : numbers)
			contact.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_MOBILE, null, number, true, null);
		return contact;
	}

	/** Saves a new contact and returns its id. */
	private int add(ContactFullInfo changed) {
		// saveContactData runs on a fresh object with the filled-in one as argument, and the fresh
		// object receives the new id.
		ContactFullInfo saved = new ContactFullInfo();
		assertTrue(saved.saveContactData(changed));
		return saved.getId();
	}

	/** Waits until the last reload started has indexed the numbers. */
	private void awaitReload() throws InterruptedException {
		// Returns at once if "numbers" is already recorded, so a caller must clear mEvents before
		// waiting for a second reload.
		Hub.idleUntil("contacts reloaded", () -> mEvents.contains("numbers"));
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (ContactData contact : mContacts.getContacts())
			names.add(contact.getDisplayName());
		return names;
	}

	@Test
	public void theListLoadsSortedByTheNameOrderSettings() throws InterruptedException {
		add(contact("Carol", "Adams", "5550103"));
		add(contact("Ann", "Young", "5550101"));
		add(contact("Bob", "Xu", "5550102"));
		// A reload is started after the three saves; the default order is by first name, giving
		// Ann, Bob, Carol.
		mContacts.updateContactsInBackground();
		awaitReload();
		assertEquals(Arrays.asList("Ann Young", "Bob Xu", "Carol Adams"), names());

		// last name first, both in what is shown and in the order
		mHub.settings.set(ESetting.ContactDisplayOrder, 2);
		mHub.settings.set(ESetting.ContactSortOrder, 2);
		// Clearing first makes awaitReload wait for this resort's own numbers update, not the
		// earlier one.
		mEvents.clear();
		mContacts.resortList();
		awaitReload();
		// With 2 in both settings, names show as "Last, First" and sort by last name: Adams, Xu,
		// Young.
		assertEquals(Arrays.asList("Adams, Carol", "Xu, Bob", "Young, Ann"), names());
	}

	@Test
	public void searchFindsContactsByNamePrefixesAndNumbersByDigits() throws InterruptedException {
		int ann = add(contact("Ann", "Young", "+1 604 555 0101"));
		add(contact("Anna", "Smith", "+1 604 555 0199"));
		// No reload is started here; the wait relies on the saves leading to one.
		awaitReload();

		// Each search word matches a name prefix: "an" matches both first names and "yo" only
		// Young, so Ann Young alone is returned.
		assertArrayEquals(new int[] { ann }, mContacts.searchContacts("an yo"));
		// "ann" is a prefix of both Ann and Anna.
		assertEquals(2, mContacts.searchContacts("ann").length);

		// The digits 604555010 occur in Ann's number (16045550101) but not in Anna's
		// (16045550199), so one match is found.
		List<ContactDataPhoneNumberPair> found = mContacts.searchPhoneNumbers("604555010", 10);
		assertEquals(1, found.size());
		assertEquals(ann, found.get(0).contactData.getId());
		assertEquals("Ann Young", found.get(0).contactData.getDisplayName());
	}

	@Test
	public void aNumberFindsItsContactWithAndWithoutCountryCode() throws InterruptedException {
		int bob = add(contact("Bob", "Xu", "+1 604-555-0102"));
		awaitReload();

		// Formatting is ignored and the leading +1 is optional: 6045550102, +16045550102 and (604)
		// 555-0102 all find the contact stored as +1 604-555-0102.
		assertEquals(bob, mContacts.getContactID("6045550102"));
		assertEquals(bob, mContacts.getContactByNumber("+16045550102").getId());
		assertEquals("Bob Xu", mContacts.getBaseContactDataForNumber("(604) 555-0102").getDisplayName());
		// -1 when no contact has the number.
		assertEquals(-1, mContacts.getContactID("6045550199"));
		assertEquals(1, mContacts.getNumberOfContactsByPhoneNumber("604 555 0102"));
	}

	@Test
	public void fullDetailsCarryNamesNumbersEmailCompanyAndPhoto() throws InterruptedException {
		ContactFullInfo details = contact("Dana", "Cole", "5550104", "5550105");
		details.setEmail("dana@example.org");
		details.setCompany("Example Inc");
		// An 8x8 bitmap filled red; its center pixel is checked after the contact is read back.
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		details.setPhoto(photo);
		details.setPhotoChanged(true);
		int dana = add(details);
		awaitReload();

		// getContactById gives the stored contact, and wrapping it in a ContactFullInfo gives
		// access to the full details.
		ContactFullInfo info = new ContactFullInfo(mContacts.getContactById(dana));
		assertEquals("Dana Cole", info.getDisplayName());
		assertEquals("Dana", info.getFirstName());
		assertEquals("Cole", info.getLastName());
		assertEquals("dana@example.org", info.getEmail());
		assertEquals("Example Inc", info.getCompany());
		assertEquals(2, info.getPhoneCount());
		// Numbers keep the order they were added in, so index 1 is the second one.
		assertEquals("5550105", info.getPhone(1).getNumber());
		Bitmap shown = info.getPhoto();
		assertNotNull(shown);
		assertEquals(Color.RED, shown.getPixel(4, 4));
		assertNotNull(info.getLargePhoto());
	}

	@Test
	public void aCallLogEntryTakesTheNameOfTheContactWithItsNumber() throws InterruptedException {
		int gus = add(contact("Gus", "Lane", "6045550109"));
		awaitReload();
		// The account registers after the contact is indexed, so the incoming call's number can be
		// matched to it.
		mHub.registeredAccount("Work", "alice");
		// the call log UI controller hands each record of the phone controller to the call log
		final ICommLogCtrlEvents log = mHub.controller.getLocalCommLogCtrl().getEvents();

		// A call from 6045550109 that is hung up without being answered, which leaves an entry in
		// the call log.
		int missed = SipServer.incomingCall("sip:6045550109@127.0.0.1", "Work");
		Hub.idle();
		SipServer.hangup(missed);
		Hub.idle();
		CommLogDataObject entry = log.getCommLogItem(0);
		// updateGenericList must return 1 for this entry; the entry is then read again to see the
		// name and contact id it was given.
		assertEquals(1, log.updateGenericList(log.checkGenericOnly(entry), entry));

		entry = log.getCommLogItem(0);
		assertEquals("Gus Lane", entry.getName());
		assertEquals(gus, entry.getContactId());
	}

	@Test
	public void beforeTheNumbersAreIndexedTheCountHoldsOnlyContactsWithTheNumber() {
		ContactFullInfo withSoftphone = contact("Hal", "Reed", "6045550110");
		// A softphone entry with extension 2001 and type eImCustom; it must not make this contact
		// count for Ivy's number.
		withSoftphone.getSoftphones().add(new PhoneNumber(PhoneNumber.EPhoneNumberType.eImCustom, -999, "2001", true, "Ext", null));
		add(withSoftphone);
		// The number holds * and #, and # is the character a URI treats as the start of a
		// fragment.
		add(contact("Ivy", "Penn", "*31#6045550111"));

		// the '#' of the number is not cut off as a URI fragment, and the softphone contact does
		// not count for a number it lacks
		assertEquals(1, mContacts.getNumberOfContactsByPhoneNumber("*31#6045550111"));
	}
}
