package com.lanvino.voip.ui.contact;

import android.widget.Toast;

import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;

/** Every Genband address book contact, searched by name. */
public class GBAllContactListScreen extends SearchListScreen {

	public GBAllContactListScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	private IGenbandContactUICtrlEvents getGenbandUICtrl() {
		return getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
	}

	@Override
	protected void onSearch(String query) {
		getGenbandUICtrl().setFriendsSearchString(query);
	}

	@Override
	protected int getEntryCount() {
		try {
			return getGenbandUICtrl().getListSize(false);
		} catch (GenbandException e) {
			CustomToast.makeCustText(getMainActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			return 0;
		}
	}

	@Override
	protected String getEntryName(int position) {
		try {
			return getGenbandUICtrl().getContactItem(position, false).getDisplayName();
		} catch (GenbandException e) {
			return "";
		}
	}

	public void searchContacts(String query) {
		initSearch(query);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.GBAllContacts;
	}
}
