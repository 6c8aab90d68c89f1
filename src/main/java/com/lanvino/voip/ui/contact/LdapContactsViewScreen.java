/*
 * Shows the name and business phone number of one LDAP directory entry on the contact card layout.
 * On each start it takes the entry's list position from the screen key, which
 * LdapContactListScreen sets on a click, and asks the LDAP UI controller for that entry. It keeps
 * no state of its own, so saving and restoring do nothing.
 */
package com.lanvino.voip.ui.contact;

import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.solmetro.gd.R;

import java.util.List;

/** The card of an LDAP directory entry; the screen key holds the entry's list position. */
public class LdapContactsViewScreen extends ContactBaseScreen {

	public LdapContactsViewScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contact_card_screen;
	}

	@Override
	protected void onStart() {
		super.onStart();
		List<Object> instanceId = getScreenKey().getScreenInstanceId();
		// Without an Integer position the two fields keep whatever text they last showed.
		if (instanceId.isEmpty() || !(instanceId.get(0) instanceof Integer))
			return;
		try {
			LdapContactDataObject contact = getMainActivity().getUIController().getLdapContactUICBase().getUICtrlEvents()
					.getDirectoryContactItem((Integer) instanceId.get(0));
			((TextView) getScreenLayout().findViewById(R.id.tvCardName)).setText(contact.getName());
			((TextView) getScreenLayout().findViewById(R.id.tvCardAddress)).setText(contact.getBusinessPhoneNumber());
		} catch (LdapException e) {
			// When the controller can't return the entry, both fields are blanked so that no
			// earlier entry's data stays shown.
			Log.e("LdapContactsViewScreen", "no directory entry", e);
			((TextView) getScreenLayout().findViewById(R.id.tvCardName)).setText("");
			((TextView) getScreenLayout().findViewById(R.id.tvCardAddress)).setText("");
		}
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		// The card has no list, so there is no adapter and searching does nothing.
		return null;
	}

	@Override
	protected void searchContacts(CharSequence query) {
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eViewLdapContact;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}
}
