package com.lanvino.voip.ui.contact;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;

/** The contacts tab of Genband builds: the contact list, whose contacts open as Genband contacts. */
public class GBAllContactListScreen extends ContactListScreen {

	public GBAllContactListScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	public void searchContacts(String query) {
		searchContactsGlobal(query);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.GBAllContacts;
	}
}
