package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

import java.util.List;

/**
 * Shows the contact the contacts UI controller holds for the screens: name, company, presence,
 * its phone numbers (a click calls one) and an edit button. Its screen key names what kind of
 * contact it shows.
 */
public abstract class ContactDetailsScreen extends ContactBaseScreen implements View.OnClickListener {

	public enum ContactViewScreenType {
		Regular,
		Genband,
		GenbandDirectory
	}

	protected ContactScreenWrapper	mWrapper;
	protected ContactFullInfo		mContact;

	public ContactDetailsScreen(MainActivity mainActivity) {
		super(mainActivity);
		mWrapper = new ContactScreenWrapper(getScreenLayout());
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contacts_view_screen;
	}

	/** @return the kind of contact named by the screen key, Regular when it names none */
	public ContactViewScreenType getContactViewScreenType() {
		List<Object> instanceId = getScreenKey().getScreenInstanceId();
		if (!instanceId.isEmpty() && instanceId.get(0) instanceof ContactViewScreenType)
			return (ContactViewScreenType) instanceId.get(0);
		return ContactViewScreenType.Regular;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mContact = getContactUICtrl().getContactForScreens();
		mWrapper.getPhoneContainer().removeAllViews();
		if (mContact != null) {
			mWrapper.getContactNameInfo().setText(mContact.getDisplayNameForUI());
			mWrapper.getCompany().setText(mContact.getCompany());
			for (final PhoneNumber number : mContact.getPhones()) {
				Button call = new Button(getMainActivity());
				call.setText(number.getSubTypeString() + ": " + number.getNumber());
				call.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						call(number.getNumber());
					}
				});
				mWrapper.getPhoneContainer().addView(call);
			}
		}
		mWrapper.getEditContactButton().setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mWrapper.getEditContactButton() && mContact != null)
			onEditContactClicked(v, mContact);
	}

	/** Calls number from the primary account. */
	private void call(String number) {
		Account account = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
		if (account == null) {
			CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
			return;
		}
		getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().call(number, account.getNickname());
	}

	/** The edit button was pressed for the contact shown. */
	public abstract void onEditContactClicked(View v, ContactFullInfo contact);

	/** Shows the new presence of the contact shown when the change is for one of its addresses. */
	public void onPresenceStatusChanged(Account account, String address, Presence.EPresenceStatus status, String note) {
		if (mContact == null || mContact.getPresence() == null || address == null
				|| !address.equals(mContact.getPresence().getAddress()))
			return;
		mWrapper.getPresenceImage().setImageDrawable(status.getIcon());
		mWrapper.getPresenceNote().setText(note);
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}
}
