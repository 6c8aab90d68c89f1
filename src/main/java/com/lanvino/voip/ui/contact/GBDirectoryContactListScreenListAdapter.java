/*
 * A list adapter that shows directory search results held by the Genband contact UI controller and
 * handles taps and long presses on those rows. Row count and row data are fetched from the
 * controller on each call, so the list reflects whatever the controller holds after initSearch
 * sets a search string. A pending error message makes the list empty and is posted to the status
 * bar. A tap converts the entry to a full contact, attaches a presence and opens the contact view
 * screen. The context menu offers adding the entry as a friend when the personal address book is
 * enabled. Controller failures raised as GenbandException are shown in a long toast and logged,
 * not rethrown.
 */
package com.lanvino.voip.ui.contact;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.List;

public class GBDirectoryContactListScreenListAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {

	private final static String TAG = "GBDirectoryContactListScreenListAdapter";
	
	private MainActivity mMainActivity;
	private IGenbandContactUICtrlEvents mGbContactUIEvents;
	private IContactsUICtrlEvents mContactUIEvents;
	/**
	 * Decides whether onCreateContextMenu adds the add-as-friend item.
	 */
	private boolean mPabEnabled;
	
	public GBDirectoryContactListScreenListAdapter(MainActivity context, boolean aPabEnabled){
		mMainActivity = context;
		mPabEnabled = aPabEnabled;
		// Both event handles are looked up once here and reused by every later call.
		mGbContactUIEvents = context.getUIController().getGenbandContactUICBase().getUICtrlEvents();
		mContactUIEvents = context.getUIController().getContactsUICBase().getUICtrlEvents();
	}

	@Override
	public int getCount() {
		//check for error
		String msg = mGbContactUIEvents.getAndEraseErrorMessage();
		
		// An error message takes precedence over the list size: the status bar shows it and the
		// list reports zero rows without asking for the size.
		if(msg != null){
			//directory search error has occurred. No point in continuing.
			mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents()
					.sendNewErrorMsg(LocalString.getStr(R.string.tDirectorySearchError), msg, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
			return 0;
		}
		
		int result = 0;
		// If the size lookup throws, result stays 0, so the list shows as empty and a toast
		// explains why.
		try{
			result = mGbContactUIEvents.getDirectoryListSize();
		}catch (GenbandException ex){
			CustomToast.makeCustText(mMainActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(TAG, "", ex);
		}
		
		return result;
	}

	@Override
	public Object getItem(int position) {
		try{
			// Returns null after a failure; getView and the click handlers query the controller
			// themselves and do not go through this method.
			return mGbContactUIEvents.getDirectoryContactItem(position);
		}
		catch (GenbandException ex){
			CustomToast.makeCustText(mMainActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(TAG, "", ex);
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, so the same id can refer to a different contact after a
		// new search.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v = null;
		try{
			// A recycled row view is reused as is; only a missing one is inflated from the list
			// item layout.
			if (view == null) {
				v = View.inflate(mMainActivity, R.layout.gb_contact_list_item, null);
			}
			else
				v = view;
			
			GenbandContactDataObject item = (GenbandContactDataObject)mGbContactUIEvents.getDirectoryContactItem(position);
			
			// With a null item the row keeps whatever the inflated or recycled view already shows.
			if(item != null){
				TextView contactName, presStatus;
				ImageView imageView;
		
				contactName = (TextView) v.findViewById(R.id.tv_contact_name);
				presStatus = (TextView) v.findViewById(R.id.tv_contact_pres_status);
				imageView = (ImageView) v.findViewById(R.id.iv_contact_image);//this is where we could place the contact image, if some could be retrieved
				
				// No contact image is loaded, so the image view is always hidden.
				imageView.setVisibility(View.GONE);		
				
		
				if (contactName != null){
					String name = null;
					
					// Display order 2 gives "Last, First"; any other value gives "First Last".
					// Parts are trimmed and blank parts skipped, e.g. first "Ann " and last " Lee"
					// give "Lee, Ann" or "Ann Lee", and only last "Lee" gives "Lee".
					if(Utils.mDisplayOrder == 2){
						//order: lastName firstName
						
						if(item.getLastName() != null && !item.getLastName().trim().equals(""))
							name = item.getLastName().trim();
						
						if(item.getFirstName() != null && !item.getFirstName().trim().equals(""))
							if(name != null)
								name = name + ", " + item.getFirstName().trim();
							else
								name = item.getFirstName().trim();
					}else{
						//order: firstName lastName
						
						if(item.getFirstName() != null && !item.getFirstName().trim().equals(""))
							name = item.getFirstName().trim();
						
						if(item.getLastName() != null && !item.getLastName().trim().equals(""))
							if(name != null)
								name = name + " " + item.getLastName().trim();
							else
								name = item.getLastName().trim();
						
					}
					
					// When both name parts are blank, the entry's plain name is used instead.
					if(name == null || name.equals(""))
						name = item.getName();
					
					contactName.setText(name);
				}
				
				// Directory rows carry no presence line, so the status view is hidden.
				if (presStatus != null) 
					presStatus.setVisibility(View.GONE);
				
			}
		} catch (GenbandException ex) {
			CustomToast.makeCustText(mMainActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(TAG, "", ex);
			// The exception can only come after v was assigned, so the returned row is the
			// inflated or recycled view with its text left unchanged.
			return v;
		}
		return v;
	}
	
	/**
	 * Context menu options in the directory contact list
	 * 
	 * */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = false;
		
		try {
			// A menu info of another type throws ClassCastException, caught below, and the click
			// is reported as unhandled.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			final GenbandContactDataObject contact = (GenbandContactDataObject) mGbContactUIEvents.getDirectoryContactItem(info.position);
			
			switch (item.getItemId()) 
			{
				// Matches the id given to the add-as-friend item in onCreateContextMenu.
				case Menu.FIRST + 1: 
				{
					//add to PhoneBook
					
					ContactFullInfo cFull = GenbandContactDataConversion.getDirectoryContactFullInfo(contact);
	
					// The friend editor opens only when no friend exists for this primary address
					// under the same account; otherwise a toast reports the duplicate.
					if(!mGbContactUIEvents.isFriendContact(contact.getPrimaryContact(), contact.getAccountId())){
						mContactUIEvents.setContactForScreens(cFull);
						mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
					}
					
					else{
						CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
					}
					
					break;
				}
				// Opens the contact editor in Genband mode, but only when the primary contact
				// number is not already in the local contacts.
				case Menu.FIRST + 2: 
				{
					//edit Contact
					if(!mContactUIEvents.isNumberExistingInContacts(contact.getPrimaryContact())){
						ContactFullInfo cFull = GenbandContactDataConversion.getDirectoryContactFullInfo(contact);
						
						mContactUIEvents.setContactForScreens(cFull);
						mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.eEditContacts.getScreenID(), ContactsEditScreen.ContactEditScreenType.Genband));
					}else{
						CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
					}
					
					break;
				}
			}
			
			// Any menu id, matched or not, counts as handled; only the caught exceptions leave
			// this false.
			handled = true;
		} catch (ClassCastException e) {
			Log.e(TAG, "Wrong bad menu item.", e);
		} catch (GenbandException ex){
			CustomToast.makeCustText(mMainActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(TAG, ".", ex);
		}
		
		
		return handled;
	}
	
	/**
	 * Creating a context menu for the directory contact list
	 * 
	 * */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			final GenbandContactDataObject c = (GenbandContactDataObject) mGbContactUIEvents.getDirectoryContactItem(info.position);
			// The menu header is the entry's display name.
			menu.setHeaderTitle(c.getDisplayName());
			
			//if contacts service is enabled, create the menu for adding to the PAB
			if(mPabEnabled){
				// This item calls back into onMenuItemClick on this adapter.
				menu.add(0, android.view.Menu.FIRST + 1, 0, R.string.tAddAsFriend).setOnMenuItemClickListener(this);
			}
			
		} catch (ClassCastException e) {
			Log.e(TAG, "Wrong bad menu info.", e);
		} catch (GenbandException e){
			CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(TAG, "", e);
		}
		
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		GenbandContactDataObject contact;

		try {
			contact = (GenbandContactDataObject) mGbContactUIEvents.getDirectoryContactItem(position);
			ContactFullInfo cFull = GenbandContactDataConversion.getDirectoryContactFullInfo(contact);
			
			// A primary account is required to build the contact's presence; without one only a
			// toast is shown.
			Account acc = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			
			if(acc == null)
				CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
			
			else{
				String accountNickname = acc.getNickname();
				cFull.setAccount(accountNickname);
				
				// Looks for personal address book entries with the same primary address and
				// account.
				List<GenbandContactDataObject> listOfFriends = (List<GenbandContactDataObject>)mGbContactUIEvents.getContactByAddress(contact
						.getPrimaryContact(), contact.getAccountId());
				
				Presence presence = null;
				
				//get account presence if there is one
				//the presence is taken from the first matching PAB contact entry
				if(listOfFriends != null && listOfFriends.size() > 0){
					// When several friends match, the presence of the first one in the list is
					// used.
					GenbandContactDataObject gbC = listOfFriends.get(0);
					presence = gbC.getPresence();
				}
				
				// Example: a directory entry with no matching friend gets a new presence built
				// from its extension with domain and the primary account, marked as subscribed.
				if(presence == null){
					//If presence has not been set, make up a presence based on the address of the directory entry
					presence = new Presence(cFull.getExtensionWithDomain(), acc);
					
					//by default, set the subscription flag to TRUE
					presence.setSubscription(true);
				}
				
				if(presence != null)
					cFull.setPresence(presence);
				
				mContactUIEvents.setContactForScreens(cFull);
				// The view screen reads the contact set just above, so setContactForScreens must
				// come before showScreen.
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.GenbandDirectory), true);
			}
			
		} catch (GenbandException e) {
			CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(TAG, "", e);
		}
	}
	
	/**
	 * Sets the directory search string.
	 * 
	 * */
	public void initSearch(String lastName){
		// Only forwards the string; this adapter's later getCount and getView calls read whatever
		// list the controller holds afterwards.
		mGbContactUIEvents.setDirectorySearchString(lastName);
	}
}
