/*
 * Lists the favourites of the address book UI controller. The search text goes to the controller,
 * and the count and names are read back by position with the favourites flag set to true. While
 * started, the screen observes the controller and redraws on favourites updates only. A controller
 * error shows as a toast for the count and for a click, while a failed name gives a blank row. A
 * click converts the chosen favourite into a full contact, stores it for the screens and opens the
 * contact view with the friend type in its screen key.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlObserver;

/** The Genband address book's favourites, searched by name. */
public class GBFriendsContactListScreen extends SearchListScreen implements IGenbandContactUICtrlObserver {

	public GBFriendsContactListScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getMainActivity().getUIController().getGenbandContactUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected void onStop() {
		getMainActivity().getUIController().getGenbandContactUICBase().getObservable().detachObserver(this);
		super.onStop();
	}

	@Override
	public void onFriendsContactListUpdated() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDirectoryContactListUpdated() {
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
			// true selects the favourites list rather than the directory.
			return getGenbandUICtrl().getListSize(true);
		} catch (GenbandException e) {
			CustomToast.makeCustText(getMainActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			// A failed count both reports the error and yields an empty list.
			return 0;
		}
	}

	@Override
	protected String getEntryName(int position) {
		try {
			return getGenbandUICtrl().getContactItem(position, true).getDisplayName();
		} catch (GenbandException e) {
			// A failed name gives a blank row without a toast, so a failing controller does not
			// raise one toast per row.
			return "";
		}
	}

	/** A friend opens in the contact screen as a Genband contact. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The contact is stored before the screen is shown because the contact view reads it
			// in its onStart, and reads its kind from the screen key built below.
			getContactUICtrl().setContactForScreens(GenbandContactDataConversion.getFriendsContactFullInfo(getGenbandUICtrl().getContactItem(position, true)));
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
					new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Genband));
		} catch (GenbandException e) {
			// A failure before the contact is stored leaves the held contact unchanged and opens
			// no screen.
			CustomToast.makeCustText(getMainActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eGBFriendsContactListScreen;
	}
}
