/*
 * Edits the first name, last name and phone numbers of the contact held for the screens, then
 * writes it to the address book through the address book UI controller. onStart loads the held
 * contact into the fields, or starts from a new empty contact when none is held. Save builds a new
 * contact from the fields plus the old contact's values that have no editor, then either changes
 * the existing entry or adds a new one. Save and cancel both close the screen from the details
 * container, except when saving fails, which shows the error and stays open.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.solmetro.gd.R;

/** Edits the name and numbers of a Genband address book friend held for the screens. */
public class GBFriendsEditScreen extends ContactBaseScreen implements View.OnClickListener {

	private GBFriendEditAdapter	mPhones;
	/**
	 * The contact being edited; its type chooses between changing and adding an entry on save, and
	 * its raw key names the entry to change.
	 */
	private ContactFullInfo		mContact;
	private EditText			mFirstName;
	private EditText			mLastName;

	public GBFriendsEditScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.gb_friends_edit_screen;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		mFirstName = (EditText) getScreenLayout().findViewById(R.id.contacts_edit_etFirstName);
		mLastName = (EditText) getScreenLayout().findViewById(R.id.contacts_edit_etLastName);
		mPhones = new GBFriendEditAdapter(getMainActivity(), (ViewGroup) getScreenLayout().findViewById(R.id.contacts_edit_llPhones));
		getScreenLayout().findViewById(R.id.contacts_edit_ibSaveContact).setOnClickListener(this);
		getScreenLayout().findViewById(R.id.contacts_edit_ibCancel).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mContact = getContactUICtrl().getContactForScreens();
		if (mContact == null)
			mContact = new ContactFullInfo();
		mFirstName.setText(mContact.getFirstName());
		mLastName.setText(mContact.getLastName());
		mPhones.assignData(mContact.getPhones());
	}

	@Override
	public void onClick(View v) {
		// Any click other than save is cancel, since only these two buttons get this listener in
		// onCreate, and both paths end by removing the screen.
		if (v.getId() == R.id.contacts_edit_ibSaveContact) {
			ContactFullInfo changed = new ContactFullInfo();
			// The saved contact is always of the favourites type, whatever its origin. Nickname,
			// account, e-mail, the buddy flag and the softphones are copied unchanged because this
			// screen has no field for them.
			changed.setType(ContactFullInfo.ContactFullInfoType.eGenbandFriends);
			changed.setNickname(mContact.getNickname());
			changed.setAccount(mContact.getAccountId());
			changed.setEmail(mContact.getEmail());
			changed.setBuddyContact(mContact.isBuddyContact());
			changed.getSoftphones().addAll(mContact.getSoftphones());
			changed.setFirstName(mFirstName.getText().toString().trim());
			changed.setLastName(mLastName.getText().toString().trim());
			// Rows whose number fails isNonEmptyNumber are dropped, so a blank row that was added
			// but never filled is not saved.
			for (PhoneNumber number : mPhones.getPhoneList())
				if (PhoneNumber.isNonEmptyNumber(number.getNumber()))
					changed.addPhone(number);
			// A friend is changed in the address book under its entry name; any other contact
			// (one from the directory) is added to it.
			IGenbandContactUICtrlEvents addressBook = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
			try {
				if (mContact.getType() == ContactFullInfo.ContactFullInfoType.eGenbandFriends)
					addressBook.modifyAddressBookEntryService(mContact.getRawKey(), GenbandContactDataConversion.getDataObject(changed));
				else
					addressBook.addAddressBookEntry(GenbandContactDataConversion.getDataObject(changed));
			} catch (GenbandException e) {
				CustomToast.makeCustText(getMainActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				// Returning before the screen is removed keeps the user's edits for another try.
				return;
			}
		}
		// Reached on cancel and after a successful save.
		getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		return null;
	}

	@Override
	protected void searchContacts(CharSequence query) {
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eEditGBFriendScreen;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}
}
