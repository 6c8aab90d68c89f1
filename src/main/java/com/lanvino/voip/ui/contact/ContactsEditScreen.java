package com.lanvino.voip.ui.contact;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.solmetro.gd.R;

/**
 * Edits the contact the contacts UI controller holds for the screens (an empty one adds a new
 * contact): names, company, e-mail, SIP address and phone numbers. Save stores the changes and
 * goes back; cancel only goes back.
 */
public class ContactsEditScreen extends ContactBaseScreen implements View.OnClickListener, IIMPresenceExtensionChooseCallback {

	/** Which kind of contact the editor is opened for; it travels in the screen key. */
	public enum ContactEditScreenType {
		Regular,
		Genband
	}

	private EditContactWrapper	mWrapper;
	private EditContactAdapter	mPhones;
	private ContactFullInfo		mContact;

	public ContactsEditScreen(MainActivity mainActivity) {
		super(mainActivity);
		mWrapper = new EditContactWrapper(getScreenLayout());
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contacts_edit_screen;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		mPhones = new EditContactAdapter(getMainActivity(),
				(ViewGroup) getScreenLayout().findViewById(R.id.contacts_edit_llPhones), this);
		mWrapper.getAddPhoneButton().setOnClickListener(mPhones);
		mWrapper.getSaveContactButton().setOnClickListener(this);
		mWrapper.getCancelButton().setOnClickListener(this);
		mWrapper.getExtensionButton().setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mContact = getContactUICtrl().getContactForScreens();
		if (mContact == null)
			mContact = new ContactFullInfo();
		mWrapper.getFirstName().setText(mContact.getFirstName());
		mWrapper.getLastName().setText(mContact.getLastName());
		mWrapper.getCompany().setText(mContact.getCompany());
		mWrapper.getEmail().setText(mContact.getEmail());
		// the SIP address field holds the contact's IM and presence extension when it has one
		mWrapper.getSipAddress().setText(mContact.containsExtension() ? mContact.getExtension() : mContact.getSipAddress());
		mPhones.assignData(mContact.getPhones(), false);
	}

	@Override
	public void onClick(View v) {
		if (v == mWrapper.getSaveContactButton()) {
			ContactFullInfo changed = new ContactFullInfo();
			changed.setFirstName(mWrapper.getFirstName().getText().toString().trim());
			changed.setLastName(mWrapper.getLastName().getText().toString().trim());
			changed.setCompany(mWrapper.getCompany().getText().toString().trim());
			changed.setEmail(mWrapper.getEmail().getText().toString().trim());
			String sipField = mWrapper.getSipAddress().getText().toString().trim();
			// a field showing the extension leaves the contact's SIP address as it is
			changed.setSipAddress(mContact.containsExtension() ? mContact.getSipAddress() : sipField);
			// what has no field stays as the contact has it: its whole name, its softphones, and
			// the domain and account of its extension, which the SIP address field sets
			changed.setDisplayName(mContact.getDisplayName());
			changed.getSoftphones().addAll(mContact.getSoftphones());
			if (mContact.containsExtension() || !mContact.getSoftphones().isEmpty()) {
				changed.setExtension(sipField);
				changed.setDomain(mContact.getDomain());
				changed.setAccount(mContact.getAccountId());
			}
			for (PhoneNumber number : mPhones.getPhoneList())
				if (PhoneNumber.isNonEmptyNumber(number.getNumber()))
					changed.addPhone(number);
			if (!getContactUICtrl().saveContactChanges(mContact, changed)) {
				CustomToast.makeCustText(getMainActivity(), R.string.tContactNotSaved, Toast.LENGTH_LONG).show();
				return;
			}
			// the contact screen under the editor shows the contact as saved; an editor opened from
			// another tab has none under it and opens it over the contacts
			getContactUICtrl().setContactForScreens(getContactUICtrl().getFullContactData(mContact.getId()));
			if (getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null) {
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts, false);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
			}
		} else if (v == mWrapper.getCancelButton()) {
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
		} else if (v == mWrapper.getExtensionButton()) {
			new ExtensionDialogChoose(getMainActivity(), mContact.getSoftphones(), this).show();
		}
	}

	@Override
	public void onIMPresenceChoosen(String address) {
		mWrapper.getSipAddress().setText(address);
	}

	@Override
	public void onSoftphoneSubTypeChanged(int oldSubType, PhoneNumber phoneNumber) {
		// a number made of the softphone type is one of the contact's softphones, offered as its
		// extension; one made of another type is no more
		mContact.getSoftphones().remove(phoneNumber);
		if (phoneNumber.getSubType() == -999)
			mContact.getSoftphones().add(phoneNumber);
	}

	@Override
	public void onSoftphoneDeleted(PhoneNumber phoneNumber) {
		mContact.getSoftphones().remove(phoneNumber);
	}

	@Override
	public void onSoftphoneNumberChanged(String oldNumber, PhoneNumber phoneNumber) {
		// the softphone is the row's own number, so it has the new number already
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
		return EScreen.eEditContacts;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}
}
