/*
 * Fills the inherited search list from the LDAP UI controller. Each search text goes to the
 * controller as its directory search string, and the controller's directory-updated event redraws
 * the list, so results can arrive after the search call has returned. The row count and the names
 * are read from the controller on every draw. A click opens the entry's card on the details
 * container, keyed by its list position.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlObserver;

/** The LDAP directory, searched by name and redrawn as the results arrive; a click shows the entry. */
public class LdapContactListScreen extends SearchListScreen implements ILdapContactUICtrlObserver {

	public LdapContactListScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Attached here and detached in onStop, so directory updates redraw the list only while
		// the screen is started.
		getMainActivity().getUIController().getLdapContactUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected void onStop() {
		getMainActivity().getUIController().getLdapContactUICBase().getObservable().detachObserver(this);
		super.onStop();
	}

	@Override
	public void onDirectoryContactListUpdated() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onFriendsContactListUpdated() {
	}

	private ILdapContactUICtrlEvents getLdapUICtrl() {
		return getMainActivity().getUIController().getLdapContactUICBase().getUICtrlEvents();
	}

	@Override
	protected void onSearch(String query) {
		getLdapUICtrl().setDirectorySearchString(query);
	}

	@Override
	protected int getEntryCount() {
		try {
			return getLdapUICtrl().getDirectoryListSize();
		} catch (LdapException e) {
			// A failing directory shows its message as a long toast and counts as empty; the
			// adapter may ask again on each redraw.
			CustomToast.makeCustText(getMainActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			return 0;
		}
	}

	@Override
	protected String getEntryName(int position) {
		try {
			return getLdapUICtrl().getDirectoryContactItem(position).getName();
		} catch (LdapException e) {
			// An entry that can't be read shows as a blank row instead of failing the whole list.
			return "";
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position becomes the screen key's instance id, which LdapContactsViewScreen reads
		// back to fetch the same entry.
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
				new ScreenKey(EScreen.eViewLdapContact.getScreenID(), position));
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eLdapContactListScreen;
	}
}
