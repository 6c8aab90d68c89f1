/*
 * Shows the directory held by the BW contact UI controller. The search text is handed to the
 * controller, and the entry count and each entry's text are read back from it by position, so the
 * list always reflects the controller's latest filtered result.
 */
package com.lanvino.voip.ui.contact;

import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlEvents;

/** The BroadWorks enterprise directory, searched by name. */
public class BWContactListScreen extends SearchListScreen {

	public BWContactListScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	private IBWContactUICtrlEvents getBWContactUICtrl() {
		return getMainActivity().getUIController().getBWContactUICBase().getUICtrlEvents();
	}

	@Override
	protected void onSearch(String query) {
		getBWContactUICtrl().setSearchString(query);
	}

	@Override
	protected int getEntryCount() {
		// Positions later passed to getEntryName run from 0 to this size minus one.
		return getBWContactUICtrl().getListSize();
	}

	@Override
	protected String getEntryName(int position) {
		BWContactDataObject contact = getBWContactUICtrl().getContactItem(position);
		return contact.getFirstName() + " " + contact.getLastName();
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eBWContactListScreen;
	}
}
