/*
 * Runs the contact screen that lists all local contacts and switches between contact sources
 * through a row of tab buttons. onStart and onStop set and then reset the window's soft-input
 * mode. initLayoutComponenents looks up the tab buttons, and makeTabsVisible later shows, hides
 * and styles them from the settings. onClick and the options menu send the user to other screens.
 * The confirmation dialog deletes a contact, drops its buddy, updates the adapter and may start an
 * address book sync. Most account, buddy and filter callbacks are left empty.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.solmetro.gd.R;

/**
 * Builds on ContactScreen, which supplies the adapter, the controllers, the search handler and the
 * inherited tab buttons used below.
 */
public class ContactListScreen extends ContactScreen {
	protected final static String LOG_TAG = "ContactListScreen";

	public ContactListScreen(MainActivity aActivity) {
		super(aActivity);
	}

	public EScreen getScreen() {
		return EScreen.AllContacts;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// With pan mode the window shifts so the focused view stays above the keyboard, instead of
		// being resized.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Resets the mode set in onStart, so the pan behaviour does not carry over to the next
		// screen shown in the same activity window.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
	}

	/**
	 * These must be filled by initLayoutComponenents before makeTabsVisible runs, because
	 * makeTabsVisible calls methods on all three.
	 */
	private Button mSwitchToBuddies, mSwitchToLdap, mSwitchToBroadWorks;

	@Override
	protected void initLayoutComponenents() {
		mSwitchToBuddies = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_buddies);
		mSwitchToLdap = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_ldap);
		mSwitchToBroadWorks = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_broadworks);
	}

	/**
	 * Each tab branch hides the keyboard first and then replaces the details screen without adding
	 * it to history. Only the contacts and buddies branches also set the contact filter type on
	 * the buddy UI controller.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.b_contacts_screen_switch_to_contacts) {
			hideSoftKeyboard();
			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eContacts);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts, false);
		} else if (v.getId() == R.id.b_contacts_screen_switch_to_buddies) {
			hideSoftKeyboard();
			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eBuddies);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BuddyListScreen, false);
		} else if (v.getId() == R.id.b_contacts_screen_switch_to_broadworks) {
			hideSoftKeyboard();
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eBWContactListScreen, false);
		} else if (v.getId() == R.id.b_contacts_screen_switch_to_genband_friends) {
			hideSoftKeyboard();
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eGBFriendsContactListScreen, false);
		} else if (v.getId() == R.id.b_contacts_screen_switch_to_genband_directory) {
			hideSoftKeyboard();
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eGBDirectoryContactListScreen, false);
		} else if (v.getId() == R.id.b_contacts_screen_switch_to_ldap) {
			hideSoftKeyboard();
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eLdapContactListScreen, false);
		}else if(v.getId() == R.id.add_contact){
			// A blank ContactFullInfo is handed over as the contact the edit screen works on.
			ContactFullInfo info = new ContactFullInfo();
			getContactUICtrl().setContactForScreens(info);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
		}else if(v.getId() == R.id.sync_contacts){
		    handleContactSyncRequest();
		}
	}

	public void onNewContactAdded(ContactData data) {

	}

	/**
	 * The account, filter and buddy-request callbacks from here on need no reaction on this
	 * screen, so their bodies are empty.
	 */
	@Override
	public void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aReason, String aDetails) {
	}

	@Override
	public void onPrimaryAccountChanged(Account aPrimaryAccount) {
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMailData) {
	}

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aNewFilter) {
	}

	@Override
	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aNewFilter) {
	}

	@Override
	protected String getLogTag() {
		return LOG_TAG;
	}

	@Override
	protected AlertDialog createDeleteContactDialog(final int conId, final int position) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getMainActivity());
		// setCancelable(false) stops the back key from closing the dialog, so the user must answer
		// yes or no.
		alertDialog.setMessage(getMainActivity().getString(getStringId(EStringIDs.E_ARE_YOU_SURE)))
				.setCancelable(false)
				.setPositiveButton(getMainActivity().getString(getStringId(EStringIDs.EMENU_YES)),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// The extension and account are read before deleteContact runs,
								// while the contact row can still be queried.
								ContactsDB conDb = new ContactsDB(Utils.getContext());
								String user = conDb.getExtensionWithDomainForUser(conId);
								String acc = conDb.getAccountForUser(conId);
								boolean deleteSuccess = getContactUICtrl().deleteContact(conId);
								// The buddy is removed only when the contact had an extension and
								// the delete succeeded.
								if(user != null && deleteSuccess){ 
									getBuddyUICtrl().removeBuddy(acc, user);
								}
								if (deleteSuccess) {
									((BriaContactsListAdapter) getCurrentAdapter()).getSearchResults().remove(Integer.valueOf(conId));
									((BriaContactsListAdapter) getCurrentAdapter()).removeFromSearchResults(position);
								}

								// kick off address book sync if enabled
								if (deleteSuccess) {
								    // The sync runs only when the address book sync feature
								    // setting is on, and it is marked as triggered by an internal
								    // contact change.
								    if (getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersNabSync)) {
								        getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);
                                    }
                                }

								// The database is closed on every path through the yes button,
								// including a failed delete.
								conDb.close();
							}
						})
				.setNegativeButton(getMainActivity().getString(getStringId(EStringIDs.EMENU_NO)),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		return alertDialog.create();
	}

	@Override
	protected ContactsListItemViews createItemViews() {
		// The row holder subclass adds no views of its own.
		return new MContactsListItemViews();
	}

	@Override
	public void onBuddyRequestNumberChanged(int aBuddyId, int aNum) {
	}

	@Override
	protected void managePresence(ContactsListItemViews viewHolder, int position) {
		// Presence is fetched by list position, not by contact id.
		Presence presence = getContactUICtrl().getPresence(position);
		// in case we have no presence, hide views
		if (presence == null || presence.getStatus() == null) {
			viewHolder.presence.setVisibility(View.GONE);
			viewHolder.buddyNote.setVisibility(View.GONE);
		} else {
			viewHolder.presence.setImageDrawable(presence.getStatus().getIcon());
			viewHolder.buddyNote.setText(presence.getPresenceNote());
			viewHolder.presence.setVisibility(View.VISIBLE);
			viewHolder.buddyNote.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns GONE when neither the buddy tab nor the LDAP tab applies, and VISIBLE otherwise. For
	 * example, with the presence feature off and LDAP off, the all-contacts tab is hidden. The
	 * method then returns before the other tabs are set up and before recolorTabs runs.
	 */
	protected int makeTabsVisible() {
		mSwitchToAllContacts.setVisibility(View.VISIBLE);
		mSwitchToAllContacts.setOnClickListener(this);

		// handle buddies
		if (mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps) && mSettingsUICtrl.getBool(ESetting.ImPresence)) {
			mSwitchToBuddies.setVisibility(View.VISIBLE);
			mSwitchToBuddies.setOnClickListener(this);

		} else {
			mSwitchToBuddies.setVisibility(View.GONE);
			if (!mSettingsUICtrl.ldapEnabled()) {
				mSwitchToAllContacts.setVisibility(View.GONE);
				return View.GONE;
			}
		}

		// handle LDAP
		if (mSettingsUICtrl.ldapEnabled()) {
			mSwitchToLdap.setOnClickListener(this);
			mSwitchToLdap.setVisibility(View.VISIBLE);

		} else {
			mSwitchToLdap.setVisibility(View.GONE);
		}

		// handle borders
		if (mSwitchToBuddies.getVisibility() == View.GONE && mSwitchToLdap.getVisibility() == View.GONE && mSwitchToBroadWorks.getVisibility() == View.GONE) {
			mSwitchToAllContacts.setBackgroundResource(R.drawable.btn_filter_right_pressed);
		} else {
			mSwitchToAllContacts.setBackgroundResource(R.drawable.btn_filter_left_pressed);
		}

		if (mSwitchToLdap.getVisibility() == View.GONE && mSwitchToBroadWorks.getVisibility() == View.GONE) {
			// The buddy tab takes the right edge when it is the last visible tab, and the left
			// edge otherwise.
			mSwitchToBuddies.setBackgroundResource(R.drawable.filter_right);
		} else {
			mSwitchToBuddies.setBackgroundResource(R.drawable.filter_left);
		}

		if (mSettingsUICtrl.broadWorksEnabled()) {

			mSwitchToBroadWorks.setVisibility(View.VISIBLE);
			mSwitchToBroadWorks.setOnClickListener(this);
			// When enabled, the BroadWorks tab is always styled as the rightmost tab.
			mSwitchToBroadWorks.setBackgroundResource(R.drawable.filter_right);
		}

		// Genband builds offer the address book's friends and the directory.
		if (mSettingsUICtrl.genbandEnabled()) {
			mSwitchToGBFriendsContacts.setVisibility(View.VISIBLE);
			mSwitchToGBFriendsContacts.setOnClickListener(this);
			// The directory button has no field, so it is looked up in the layout on each call.
			View directory = getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_genband_directory);
			directory.setVisibility(View.VISIBLE);
			directory.setOnClickListener(this);
		}

		// Runs after every visibility change so the tab colours match the final set of visible
		// tabs.
		super.recolorTabs();

		return View.VISIBLE;
	}

	protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {
	}

	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}

	protected class MContactsListItemViews extends ContactsListItemViews {

	}

	private void hideSoftKeyboard() {

		// Any exception is logged and swallowed, so a keyboard problem never stops a tab switch.
		try {
			InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "hideSoftKeyboard error");
		}
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu aMenu) {
		// The add-contact entry is added only when a search handler exists and its search UI is
		// hidden.
		if (mSearchHandler != null) {

			if(!mSearchHandler.isSearchVisible()){
				aMenu.add(0, R.id.menu_new_contact, 0, R.string.tAddContact);
			}
		}

		// Returns true so that the menu is always shown.
		return true;
	}
	
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		// Follows the same path as the add_contact button in onClick.
		if (item.getItemId() == R.id.menu_new_contact) {
			
			ContactFullInfo info = new ContactFullInfo();
			getContactUICtrl().setContactForScreens(info);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
		}
		// Returns true for every item, handled or not, so the selection is always treated as
		// consumed.
		return true;
	}
}
