/*
 * Backs the IM and SMS session list. assignData copies the sessions and sorts them newest first.
 * getView binds each row's avatar, status icon, unread badge, name and message preview, and
 * refreshes SIP presence from the buddy list or the contact directory on every bind. A long press
 * builds a context menu from the session's account type, session type and contact lookups, and
 * stores the pressed session in mImSessionForMenuOps. onMenuItemClick and
 * onExistingContactSelected then act on that stored session, so the menu must be created before
 * either runs. Each action hands data to a controller and opens a screen in the details container,
 * places a call, or deletes the session.
 */
package com.lanvino.voip.ui.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.contact.local.data.PhoneNumber.EPhoneNumberType;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.ui.EMessageEmoticon;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contact.ContactDetailsScreen.ContactViewScreenType;
import com.lanvino.voip.ui.contact.ContactsAddToExisting;
import com.lanvino.voip.ui.contact.ContactsEditScreen.ContactEditScreenType;
import com.lanvino.voip.ui.contact.IContactsAddToExistingCallback;
import com.lanvino.voip.uicontroller.IUIBaseType.GenbandContact;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;
import com.lanvino.voip.util.GenbandUIUtil;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

 /**
  * Serves as the list adapter, the click and context-menu listener, and the callback of the
  * add-to-existing-contact dialog, so one instance handles a whole row lifecycle from binding to
  * menu action.
  */
 class ImSessionListAdapter extends BaseAdapter 
				implements OnMenuItemClickListener, OnCreateContextMenuListener, 
							 OnItemClickListener,
							 IContactsAddToExistingCallback
{
	/**
	 * Const variable
	 */
	private static final String TAG = "ImSessionListAdapter";
	
	/**
	 * Context menu item ids, matched in onMenuItemClick. The numbers only need to be distinct; the
	 * order items appear in comes from the order they are added and the order argument of
	 * menu.add.
	 */
	private static final int MENU_ADD_BUDDY = 1;
	private static final int MENU_VIEW_VCARD = 2;
	private static final int MENU_DELETE_IM_SESSION = 3;
	private static final int MENU_CALL_NUMBER = 5;
	private static final int MENU_CALL_BUDDY = 4;
	private static final int MENU_ADD_BIZ_CON = 6;
	private static final int MENU_UPDATE_EXISTING_LOG_DETIALS = 7;
	
	/**
	 * Controller handles are resolved once in the constructor and reused for every row and menu
	 * action.
	 */
	private ISettingsUiCtrlActions mSettings;
	private IUIController mUIController;
		
	private MainActivity mMainActivity;
	
	private IMBaseScreen mImScreen;
	private IPhoneUIEvents mPhoneCtrl;
	private IImUICtrlEvents mIMController;
	private IContactsUICtrlEvents mContactCtrl;
	private IBuddyUICtrlEvents mBuddyEvents;
	private GenbandContact mGenbandController;
	
	/**
	 * Status drawable for the row being bound. It is recomputed in each getView call, and null
	 * clears the presence image.
	 */
	private Drawable mDrawableStatusIcon;
	
	/**
	 * Default avatar decoded once in the constructor and shared by every row without a photo or
	 * group icon.
	 */
	private Bitmap mDefaultImageDrawable;
	/**
	 * Session of the row currently being bound. getView overwrites it on every call, so it only
	 * has meaning inside that call.
	 */
	private ImSession mImSession;
	/**
	 * Session whose context menu was opened last. onMenuItemClick and onExistingContactSelected
	 * read it, and it stays set after the menu closes.
	 */
	private ImSession mImSessionForMenuOps;
	/**
	 * Starts empty, so getCount is 0 until assignData supplies sessions.
	 */
	private List<ImSession> mSessionList;
	
	
	
	/**
	 * Expects the screen's main activity and UI controller to be available already, because every
	 * controller handle is taken from them here.
	 */
	public ImSessionListAdapter(IMBaseScreen mImScreen) 
	{
		super();
		this.mImScreen = mImScreen;
		this.mMainActivity = this.mImScreen.getMainActivity();
		this.mUIController = mImScreen.getMainActivity().getUIController();
		this.mGenbandController = this.mUIController.getGenbandContactUICBase();	
		this.mSettings = mUIController.getSettingsUICBase().getUICtrlEvents();
		this.mBuddyEvents = mUIController.getBuddyUICBase().getUICtrlEvents();
		this.mIMController = mUIController.getImUICBase().getUICtrlEvents();
		this.mContactCtrl =  mUIController.getContactsUICBase().getUICtrlEvents();
		this.mPhoneCtrl = mUIController.getPhoneUICBase().getUICtrlEvents();
		
		this.mSessionList = new ArrayList<ImSession>();
		// Assumes the default_avatar resource is a BitmapDrawable; the cast fails for any other
		// drawable type.
		this.mDefaultImageDrawable = ((BitmapDrawable)mMainActivity.getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
	}
	/**
	 * Copies the given collection so that later changes to the caller's collection do not alter
	 * the list, then sorts the copy in place.
	 */
	public void assignData(Collection<ImSession> sessionList) 
	{
		this.mSessionList = new ArrayList<ImSession>(sessionList);
				
		/*
		 * Sorting items in list
		 */
		Collections.sort(this.mSessionList, new Comparator<ImSession>(){

			 // Sessions with a last-message date come before those without one, and dated sessions
			 // are ordered newest first. Example: dates of 10:00 and 11:00 give a negative
			 // compareTo, and the sign flip makes it positive, so 11:00 comes first. Two undated
			 // sessions compare equal and keep their input order, because Collections.sort is
			 // stable.
			 public int compare(ImSession arg0, ImSession arg1) {
				
				 int result = 0;
				 
				 if(arg0.getLastMessageDate() != null && arg1.getLastMessageDate() == null) {
					 result = -1;
				 } else if(arg0.getLastMessageDate() == null && arg1.getLastMessageDate() != null) {
					 result = 1;
				 } else if(arg0.getLastMessageDate() != null && arg1.getLastMessageDate() != null) {
					 result = arg0.getLastMessageDate().compareTo(arg1.getLastMessageDate());
					 result = result*(-1);
				 }
				
				return result;
			} 
		});
	}
	
	/**
	 * Reads the list built by the last assignData call.
	 */
	public int getCount() 
	{
		return mSessionList.size();
	}

	
	public Object getItem(int position) 
	{
		return mSessionList.get(position);
	}

	
	/**
	 * The id is the position. After assignData re-sorts, the same session can get a different id.
	 */
	public long getItemId(int position) 
	{
		return position;
	}

	
	/**
	 * Recycles convertView through the tag holder. Every branch below sets each child view's text,
	 * image or visibility, because a recycled row still carries the previous session's state.
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		ImSessionItemWrapper wrapper = null;
		if(v == null)
		{
			LayoutInflater inflater = (LayoutInflater)mMainActivity.getSystemService(
					 Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.im_session_item, parent, false);
								
			wrapper = new ImSessionItemWrapper(v);
			v.setTag(wrapper);
		}
		else
		{
			wrapper = (ImSessionItemWrapper)v.getTag();
		}
				
		// set new data to list
		mImSession = mSessionList.get(position);
		
		//Get status from buddy here 
		if(mImSession.getAccountType() == EAccountType.Sip)
		{
			// The SIP buddy list is checked first. A match copies its presence onto the session.
			SipBuddy buddy = (SipBuddy)mBuddyEvents.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
			if (buddy != null)
			{				
				mImSession.setPresence(buddy.getPresence());
			}
			else if (mSettings.genbandEnabled())
			{
				// check to see if this is a genband buddy

				List<GenbandContactDataObject> genbandBuddies = mGenbandController.getUICtrlEvents().getContactByNumber(mImSession.getRemoteAddress(), mImSession.getAccountId());				
				
				if (genbandBuddies.isEmpty()) 
				{
					genbandBuddies = mGenbandController.getUICtrlEvents().getContactByNumber(mImSession.getUser(), mImSession.getAccountId());
				}
				
				if (genbandBuddies != null && genbandBuddies.isEmpty() == false)
				{
					GenbandContactDataObject aBuddy = genbandBuddies.get(0);
					
					// The contact's photo is put on its presence object before the presence is
					// copied onto the session.
					if(aBuddy.getPresence() != null){
						aBuddy.getPresence().setImage(aBuddy.getPhotoBitmap(null));
					}
					
					mImSession.setPresence(aBuddy.getPresence());
				}
				else
				{	
					// With no buddy and no directory match, the session's existing presence object
					// is kept but marked unknown, so the row shows the unknown icon rather than a
					// stale status.
					Log.w("There is no Genband friend with address " + mImSession.getRemoteAddress());
					Presence updatedPresence = mImSession.getPresence();
					if(updatedPresence != null){
						updatedPresence.setStatus(EPresenceStatus.eUnknown);
					}
					mImSession.setPresence(updatedPresence);
				}	
			}
			else
			{	
				// The same unknown fallback applies when the directory is off and the SIP buddy
				// list has no match.
				Presence updatedPresence = mImSession.getPresence();
				if(updatedPresence != null){
					updatedPresence.setStatus(EPresenceStatus.eUnknown);
				}
				
				mImSession.setPresence(updatedPresence);
			}
		}
		
		// set icon for contact 
		ImageView ivContact = (ImageView)v.findViewById(R.id.im_session_item_ivContactImage);
		
		// Group chats get an active or disabled group icon. Other rows show the contact photo, or
		// the shared default avatar when there is no photo.
		if(mImSession.getMUCRoom() != null)
		{
			BitmapDrawable drawBitmap;
			if(mImSession.getMUCRoomActive())
				drawBitmap = (BitmapDrawable)mMainActivity.getResources().getDrawable(R.drawable.icon_group_available50x50);
			else
				drawBitmap = (BitmapDrawable)mMainActivity.getResources().getDrawable(R.drawable.icon_group_disabled50x50);
			
			ivContact.setImageBitmap(drawBitmap.getBitmap());
		}
		else if(mImSession.getContactPhoto() != null)
		{
			ivContact.setImageBitmap(mImSession.getContactPhoto());
		}
		else
		{
			ivContact.setImageBitmap(mDefaultImageDrawable);
		}
		
		// The badge is hidden with GONE when the count is 0, so a recycled row does not keep an
		// old count.
		int unreadMessages = mImSession.getNumberOfUnreadMessages();
		if(unreadMessages > 0)
		{
		    wrapper.getUnreadMessages().setText(String.valueOf(unreadMessages));
		    wrapper.getUnreadMessages().setVisibility(View.VISIBLE);
		}
		else
		{
		    wrapper.getUnreadMessages().setVisibility(View.GONE);
		}
	

		// setting drawable for info
		// set status icon (MUC rows hide the status icon)
		if(mImSession.getSessionType() == ImSession.ESessionType.eSMS)
		{
			mDrawableStatusIcon = mMainActivity.getResources().getDrawable(R.drawable.im_sms_icon);
			wrapper.getContactPresence().setVisibility(View.VISIBLE);
		}
		else
		{
			Presence presence=null;
			presence = mImSession.getPresence();

			// GenbandUIUtil.showPresenceStatus decides whether any status icon is shown. When it
			// returns false, the null drawable set below clears the image.
			if(GenbandUIUtil.showPresenceStatus(presence))
			{
				// default to the unknown icon when no status is available
				int iconResID = EPresenceStatus.eUnknown.getIconResourceId() ;
				if(presence != null){
	
					EPresenceStatus sts = presence.getStatus();
					if (sts != null)
					{
						iconResID = sts.getIconResourceId();
					}
				}
				mDrawableStatusIcon = mMainActivity.getResources().getDrawable(iconResID);
			}
			else
				mDrawableStatusIcon = null;
			
			// Group rows use INVISIBLE rather than GONE, so the icon's space stays and the row
			// layout lines up with others.
			if(mImSession.getMUCRoom() == null)
				wrapper.getContactPresence().setVisibility(View.VISIBLE);
			else
				wrapper.getContactPresence().setVisibility(View.INVISIBLE);
		}
		wrapper.getContactPresence().setImageDrawable(mDrawableStatusIcon);
		
		
		// set caller id information
		// set contact display name
		String displayName;
		// One-to-one rows split the resolved name into first and last name views. Group rows put
		// the participant string in the first-name view alone.
		if(mImSession.getMUCRoom() == null)
		{
			displayName = getCleanDisplayName(mImSession);
			changeGuiForFirstLastName(wrapper.getContactFirstName(),wrapper.getContactLastName(),displayName);
		}
		else
		{
			displayName = mImSession.getParticipants();
			wrapper.getContactFirstName().setVisibility(View.VISIBLE);
			wrapper.getContactFirstName().setText(displayName);			
			wrapper.getContactLastName().setVisibility(View.GONE);
		}
				
		// set last message preview
		CharSequence message = "";
		// Builds the preview from at most the first 50 characters, and converts emoticons after
		// cutting. Example: an 80-character message keeps characters 0 to 49, and a 30-character
		// message is kept whole.
		if(mImSession.getLastMessage() != null 
				&& mImSession.getLastMessage().getMessage() != null)
		{
			int messageLength = 50;
			if(mImSession.getLastMessage().getMessage().length() > messageLength)
			{
				messageLength = 50;
			}
			else
			{
				messageLength = mImSession.getLastMessage().getMessage().length();
			}
			
			// first trim message to messageLength and then convert emoticons
			String  msg = new String(mImSession.getLastMessage().getMessage().substring(0, messageLength));
			message = EMessageEmoticon.getMessageWithUTF8Emoticons(mMainActivity, msg, false);
		}
		// An empty string is set when there is no last message, which clears any preview left by a
		// recycled row.
		wrapper.getLastMessageText().setText(message);
		
		// set date of message
		wrapper.getLastMessageDate().setText(mImSession.getLastMessageDateString());
		
		// Unread sessions get bold preview and date text, and read ones get normal text. Both
		// branches set the style because rows are recycled.
		if(unreadMessages > 0)
		{
		    wrapper.getLastMessageText().setTextAppearance(mMainActivity, R.style.TextViewBoldFonts);
                    wrapper.getLastMessageDate().setTextAppearance(mMainActivity, R.style.TextViewBoldFonts);
		}    
                else
                {
                    wrapper.getLastMessageText().setTextAppearance(mMainActivity, R.style.TextViewNormalFonts);
                    wrapper.getLastMessageDate().setTextAppearance(mMainActivity, R.style.TextViewNormalFonts);
                }
		
		return v;
	}
	
	/**
	 * Splits a name at the first space into first and rest. Example: "Ann Marie Smith" shows "Ann"
	 * and "Marie Smith". A one-word name hides the last-name view. If any argument is null,
	 * neither view is changed.
	 */
	private void changeGuiForFirstLastName(TextView contactFirstName, TextView contactLastName, String displayName) {
		if(contactFirstName != null && contactLastName != null && displayName != null) {
			if(displayName.contains(" ")) {
				String test=displayName.trim();
				// Splitting on a single space leaves empty pieces for runs of spaces. Example:
				// "Ann  Smith" yields "Ann", "", "Smith", and the rest trims to "Smith".
				String[] tab = test.split(" ");
				String first = tab[0].trim();
				String last = "";
				for(int j = 1; j < tab.length; j ++) {
					last = last + " " + tab[j];
				}
				// A piece that is empty after trimming hides its view instead of showing blank
				// text.
				if(first.trim().isEmpty()) {
					contactFirstName.setVisibility(View.GONE);
				} else {
					contactFirstName.setText(first.trim());
					contactFirstName.setVisibility(View.VISIBLE);
				}
				if(last.trim().isEmpty()) {
					contactLastName.setVisibility(View.GONE);
				} else {
					contactLastName.setText(last.trim());
					contactLastName.setVisibility(View.VISIBLE);
				}
				
			} else {
				contactLastName.setVisibility(View.GONE);
				if(displayName.trim().isEmpty()) {
					contactFirstName.setVisibility(View.GONE);
				} else {
					contactFirstName.setText(displayName.trim());
					contactFirstName.setVisibility(View.VISIBLE);
				}
				
			}
			
		}
	}
	/**
	 * Resolves a row's name and may also write the found contact id and phone-book name back onto
	 * the session, so later binds skip the search. The result can be null when the session already
	 * has a contact id and no nickname; changeGuiForFirstLastName then leaves the name views
	 * unchanged.
	 */
	private String getCleanDisplayName(ImSession imSession) {
		
		int contactID = imSession.getContactId();
		String displayName = imSession.getNickname();
		String phoneBookDisplayName = null;
		
		// The search by remote address runs only for sessions without a contact id, meaning values
		// of -1 or lower.
		if(contactID <= -1)
		{
			// try to search by remote address
			int genbandID = mContactCtrl.getContactIDByNumber(imSession.getRemoteAddress());
			// The phone-book name is asked for even when the lookup returned -1. Only a non-empty
			// answer is used.
			phoneBookDisplayName = mContactCtrl.getDisplayName(genbandID);
			// Example: a session with id -1 whose address maps to contact 12 gets id 12 stored, so
			// the formatting step below is skipped.
			if(genbandID > -1)
			{
				contactID = genbandID;
				imSession.setContactId(contactID);
			}
			
			if(!TextUtils.isEmpty(phoneBookDisplayName))
			{
				imSession.setNickname(phoneBookDisplayName);
			}
		}
		// check if contact is selected, if not get formated number
		if (contactID < 0)
		{
			// get formatted incoming number
			displayName = mPhoneCtrl.getFormattedNumber(TextUtils.isEmpty(displayName) ? imSession.getUser() : displayName, false);	
		}
		// A phone-book name wins over both the nickname and the formatted number.
		if(!TextUtils.isEmpty(phoneBookDisplayName))
			displayName = phoneBookDisplayName;
		return displayName;
	}
	
	
	/**
	 * Hands the tapped session to the IM controller as the last session, then opens the
	 * conversation screen in the details container.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		Log.d(TAG, "Clicked item View:" + view.getId() + " on position: " + position + " rowID: " + id);
		ImSession sessionItem = mSessionList.get(position);
				
		mIMController.setLastIMSession(sessionItem);
		
		mImScreen.getMainActivity().getScreenManager().showScreen(
				EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
	}

	
	/**
	 * Records the pressed session for the later menu callbacks, then adds items according to
	 * account type, directory setting, session type and whether the remote party is already a
	 * buddy or contact.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
	{
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		mImSessionForMenuOps = mSessionList.get(info.position);
		// The title is set from the resolved name first, and group rows then replace it with their
		// participant list. Calling getCleanDisplayName here can also update the session's contact
		// id and nickname.
		menu.setHeaderTitle(getCleanDisplayName(mImSessionForMenuOps));
		
		if(mImSessionForMenuOps.getMUCRoom() != null)
			menu.setHeaderTitle(mImSessionForMenuOps.getParticipants());
		
		// XMPP one-to-one sessions offer a vCard for a known buddy, or adding one otherwise. XMPP
		// group sessions reach the delete item only.
		if(mImSessionForMenuOps.getAccountType() == EAccountType.Xmpp)
		{
			if(mImSessionForMenuOps.getMUCRoom() == null)
			{
				XmppBuddy buddy = (XmppBuddy)mBuddyEvents.getBuddy(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId());
				
				if(buddy != null)
				{
					menu.add(0, MENU_VIEW_VCARD, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
				}
				else
				{
					menu.add(0, MENU_ADD_BUDDY, 0, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
				}
			}
		}
		else
		{
			
			// When the directory is on, a directory match decides which items a SIP session gets.
			// The search order is the same as in getView: remote address first, then user.
			if (mSettings.genbandEnabled() && mGenbandController != null)
			{
				// check to see if the buddy is a genband buddy

				List<GenbandContactDataObject> genbandBuddies = mGenbandController.getUICtrlEvents().getContactByNumber(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId());

				if (genbandBuddies.isEmpty()) {
					genbandBuddies = mGenbandController.getUICtrlEvents().getContactByNumber(mImSessionForMenuOps.getUser(), mImSessionForMenuOps.getAccountId());
				}

				GenbandContactDataObject aBuddy = null;
				if (genbandBuddies != null && genbandBuddies.isEmpty() == false) {
					aBuddy = genbandBuddies.get(0);
				}

				// An IM session with a directory match offers vCard and call-buddy. Without a
				// match it offers linking to an existing contact, adding a buddy and calling the
				// number.
				if (mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eIM) {
					
					if(aBuddy != null){
						//Perform detail IM operations
						menu.add(0, MENU_VIEW_VCARD, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
						//Allow the user to call buddy
						menu.add(0, MENU_CALL_BUDDY, 0, LocalString.getStr(R.string.tCallBuddy)).setOnMenuItemClickListener(this);
					
					} else {
						//Perform detail IM operations
						menu.add(0, MENU_UPDATE_EXISTING_LOG_DETIALS, 0, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
						menu.add(0, MENU_ADD_BUDDY, 0, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
						menu.add(0, MENU_CALL_NUMBER, 0, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
					}

				} else if (mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS) {
					// An SMS session with neither a local contact id nor a directory match offers
					// creating or linking a contact. Otherwise it offers the vCard. Call-number is
					// added in both cases.
					if (mImSessionForMenuOps.getContactId() <= -1 && aBuddy == null) 
					{
						menu.add(0, MENU_ADD_BIZ_CON, 0, LocalString.getStr(R.string.menu_add_contact)).setOnMenuItemClickListener(this);
						menu.add(0, MENU_UPDATE_EXISTING_LOG_DETIALS, 0, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
					}
					else
					{
						menu.add(0, MENU_VIEW_VCARD, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
					}

					menu.add(0, MENU_CALL_NUMBER, 0, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
				} 
			} 
			else if (mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eIM) 
			{	
				// Without the directory, an IM session counts as known only when its SIP buddy
				// exists and is linked to a contact id above 0.
				SipBuddy buddy = (SipBuddy)mBuddyEvents.getBuddy(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId());
				if(buddy != null && buddy.getContactId() > 0)
				{
					menu.add(0, MENU_VIEW_VCARD, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);

					//Allow the user to call buddy
					menu.add(0, MENU_CALL_BUDDY, 0, LocalString.getStr(R.string.tCallBuddy)).setOnMenuItemClickListener(this);
				}
				else
				{
					int genbandID = mContactCtrl.getContactIDByNumber(mImSessionForMenuOps.getRemoteAddress());
					//Check if it is not yet a local contact
					if (genbandID == -1){
						menu.add(0, MENU_UPDATE_EXISTING_LOG_DETIALS, 0, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
					}
					menu.add(0, MENU_ADD_BUDDY, 0, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
					menu.add(0, MENU_CALL_NUMBER, 0, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
				}
				
			} else if(mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS) {
				// Without the directory, SMS sessions rely only on the contact id stored on the
				// session.
				if(mImSessionForMenuOps.getContactId() > -1) {
					menu.add(0, MENU_VIEW_VCARD, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
				} else {
					menu.add(0, MENU_ADD_BIZ_CON, 0, LocalString.getStr(R.string.menu_add_contact)).setOnMenuItemClickListener(this);
					menu.add(0, MENU_UPDATE_EXISTING_LOG_DETIALS, 0, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
				}
				menu.add(0, MENU_CALL_NUMBER, 0, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
			}
			
		}
		
		// The delete label differs for SMS and IM sessions.
		String deleteString = LocalString.getStr(R.string.tDeleteImSession);
		if(mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS)
			deleteString = LocalString.getStr(R.string.tDeleteSmsSession);
		
		String deleteSessionKey = "DeleteSessionMenuItem";
		// The delete item appears only when the GUI visibility setting under this key is Enabled.
		// A missing or other value hides it.
		IGuiKey guiKey = mSettings.getGuiKeyMap().getGuiKeyByName(deleteSessionKey);
		EGuiVisibility deleteSessionMenuValue = mSettings.getGuiVisibility(guiKey);
		if ((deleteSessionMenuValue != null) && (deleteSessionMenuValue == EGuiVisibility.Enabled) )
		{
			// Order 1 places delete after the other items, which all use order 0.
			menu.add(0, MENU_DELETE_IM_SESSION, 1, deleteString).setOnMenuItemClickListener(this);
		}		
	}
	
	/**
	 * Acts on the session stored by onCreateContextMenu. Returning false for every item leaves the
	 * click unconsumed, so the platform keeps dispatching it to other menu handlers.
	 */
	public boolean onMenuItemClick(MenuItem item) 
	{
		ContactFullInfo selectedContact = null;

		if (mImSessionForMenuOps == null)
		{
			Log.e(TAG, "onMenuItemClick - unexpected exception, mImSessionForMenuOps is null");
		}
		else
		{
			switch(item.getItemId())
			{
				case MENU_UPDATE_EXISTING_LOG_DETIALS:
					// Opens the contact picker dialog with this adapter as its callback, so a
					// chosen contact arrives in onExistingContactSelected. Any failure is logged
					// and rethrown as a RuntimeException.
					try {
						int themeId = 0;
						// Applies the legacy dialog theme on API level 10 and below. On newer
						// levels the theme id stays 0.
						if (Utils.getApiLevel() <= 10)
						{
							themeId = R.style.CustomDialog_v10;
						}
						ContactsAddToExisting addToExisting = new ContactsAddToExisting(mMainActivity, this, null,themeId );
						addToExisting.setTitle(R.string.tSelectContact);
						mUIController.getDialogUICBase().getUICtrlEvents().show(addToExisting);
					} catch (Exception e) {
						Log.e(TAG,"caught exception #01");
						throw new RuntimeException(e);
					}
					break;
				case MENU_ADD_BUDDY:
					if(mImSessionForMenuOps.getAccountType() == EAccountType.Xmpp)
					{
						XmppBuddy buddy = new XmppBuddy();
						String imAddress = mImSessionForMenuOps.getRemoteAddress();
						String domain = mImSessionForMenuOps.getDomain();

						String buddyNickName = imAddress;
						if(imAddress.contains("@")) {
							String[] imAddressDetail = imAddress.split("@");
							if(imAddressDetail.length == 2) {
								domain = imAddressDetail[1];
								buddyNickName = imAddressDetail[0];
							}
						}

						String buddyAccount = mImSessionForMenuOps.getAccountId();
						Account account = mUIController.getAccountsUICBase().getUICtrlEvents().getAccount(buddyAccount);
						// When the session's account is missing, unregistered or disabled, the
						// first registered and enabled XMPP account with the same domain is used
						// instead. Its nickname serves as the account id. If none matches, the
						// session's account id is kept.
						if (account == null || account.isRegistered()==false || account.isEnabled()==false) 
						{
							IAccountsUiCtrlActions ctrl = mUIController.getAccountsUICBase().getUICtrlEvents();
							for(Account ac: ctrl.getAccounts(EAccountType.Xmpp))
							{
								if(ac.getDomain().equals(domain))
								{
									if(ac.isRegistered() && ac.isEnabled())
									{
										buddyAccount = ac.getNickname();
										break;
									}
								}	
							}
						}

						buddy.setAccount(buddyAccount);
						buddy.setDisplayName(buddyNickName);
						buddy.setImAddress(imAddress);

						if(!TextUtils.isEmpty(buddy.getImAddress()))
						{
							// Contact id -1 adds the buddy without a linked contact. On success
							// the new buddy is shown in the vCard screen; on failure a toast is
							// shown.
							boolean result = mBuddyEvents.addNewBuddyWithName(buddy.getAccount(), buddy.getImAddress(), -1/*contactID*/, buddy.getDisplayName(), "", EAccountType.Xmpp);
							if(result) {
								mBuddyEvents.setBuddyForDisplay(buddy);
								mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
							} else {
								CustomToast.makeCustText(mMainActivity, R.string.tAddXMPPBuddyFailure, Toast.LENGTH_LONG).show();	
							}
						}
						else
						{
							CustomToast.makeCustText(mMainActivity, R.string.tAddXMPPBuddyFailureEmpty, Toast.LENGTH_LONG).show();	
						}
					}
					else
					{
						// For SIP, the address is normalized to match the ShowUriDomain setting
						// before the contact search. Example: "1001@pbx" with the setting off
						// becomes "1001", and "1001" with it on becomes "1001@" plus the session
						// domain.
						boolean showUriDomain = mSettings.getBool(ESetting.ShowUriDomain); 
						
						String buddyNum = mImSessionForMenuOps.getRemoteAddress();
						
						if (showUriDomain && (!buddyNum.contains("@")))
							buddyNum = buddyNum + "@" + mImSessionForMenuOps.getDomain();
						else if (!showUriDomain && buddyNum.contains("@"))
							buddyNum = buddyNum.substring(0, buddyNum.indexOf("@"));
						
						int contactID = mContactCtrl.getContactIDByNumber(buddyNum);
	
						ContactFullInfo contactInfo = mContactCtrl.getFullContactData(contactID);
						
						boolean contactFound = false;
						// A contact counts as found only when one of its softphone numbers equals
						// the normalized address exactly. Matching any other number type does not
						// count.
						if (contactInfo != null)
						{
							for (PhoneNumber pn : contactInfo.getSoftphones())
							{
								if (buddyNum.equals(pn.getNumber()))
								{
									contactFound = true;
									break;
								}				
							}					
						}
						
						// A found contact is reused with the session's extension and domain set on
						// it. Otherwise a new contact is built with the remote name and one phone
						// entry holding the address.
						if (contactFound)
						{
							// use the data provided + extension & domain
							selectedContact = contactInfo; 
							selectedContact.setExtension(mImSessionForMenuOps.getUser());
							selectedContact.setDomain(mImSessionForMenuOps.getDomain());
							
						}
						else
						{
							// construct a new contact with the provided data + the extension & domain
							final PhoneNumber pn = new PhoneNumber();
							pn.setMainType(EPhoneNumberType.ePhoneNumber);
							pn.setSubType(-999);
							pn.setNumber(buddyNum);
						
							selectedContact = new ContactFullInfo();
							selectedContact.setExtension(mImSessionForMenuOps.getUser());
							selectedContact.setDomain(mImSessionForMenuOps.getDomain());
							selectedContact.setDisplayName(mImSessionForMenuOps.getRemoteName());
							selectedContact.addPhone(pn);							
						} 

						EScreen lastShownScreen = EScreen.eEditContacts;				
						ContactEditScreenType editScreenType = mSettings.genbandEnabled() ? ContactEditScreenType.Genband : ContactEditScreenType.Regular;
						// The edit screen type follows the directory setting and is set on the
						// controller along with the contact before the screen key is built and the
						// screen is shown.
						mContactCtrl.setContactType(editScreenType);						
						mContactCtrl.setContactForScreens(selectedContact);
						
						ScreenKey sKey = new ScreenKey(lastShownScreen.getScreenID(), editScreenType);
						
						mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
					}
					break;
					
				case MENU_ADD_BIZ_CON:
				{
					// Builds an unsaved contact with the session's user part as its only number
					// and the remote name, then opens the edit screen for it.
					PhoneNumber pn = new PhoneNumber();
					pn.setMainType(EPhoneNumberType.ePhoneNumber);			
					pn.setSubType(2);
					String remoteAddress = mImSessionForMenuOps.getUser();
					pn.setNumber(remoteAddress);
					
					selectedContact = new ContactFullInfo();
					selectedContact.setDisplayName(mImSessionForMenuOps.getRemoteName());
					selectedContact.addPhone(pn);

					EScreen lastShownScreen = EScreen.eEditContacts;				
					ContactEditScreenType editScreenType = mSettings.genbandEnabled() ? ContactEditScreenType.Genband : ContactEditScreenType.Regular;
					
					mContactCtrl.setContactForScreens(selectedContact);
					
					ScreenKey sKey = new ScreenKey(lastShownScreen.getScreenID(), editScreenType);
					
					mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
					
					break;
				}
				case MENU_CALL_NUMBER:
					if(mImSessionForMenuOps != null)
					{
						String remoteNumber = "";
						// A null remote address becomes an empty string, so the prefix check below
						// cannot throw.
						if(mImSessionForMenuOps.getRemoteAddress() != null)
						{
							remoteNumber = mImSessionForMenuOps.getRemoteAddress();
						}
						// SMS session addresses that carry the "#SMS_SESSION#" prefix are stripped
						// of it before dialing. Example: "#SMS_SESSION#5551234" becomes "5551234".
						if(mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS
								&& remoteNumber.startsWith("#SMS_SESSION#"))
						{
							remoteNumber = remoteNumber.substring("#SMS_SESSION#".length(), remoteNumber.length());
						}
						
						String displayName = "";
						
						if (mImSessionForMenuOps.getNickname() != null)
						{
							displayName = mImSessionForMenuOps.getNickname();
						}
						
						// call from IM list
						if(mImSessionForMenuOps.getAccountType() == EAccountType.Sip)
						{
							if( !mPhoneCtrl.call(remoteNumber, displayName) )
							{
								BriaError lastErrorCall = mPhoneCtrl.getLastError();
								StatusMessage msg = new StatusMessage(lastErrorCall, EStatusMsgCategory.OTHER_CATEGORY);
								mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
							}
						}
					}
					break;
				case MENU_VIEW_VCARD: 
					// XMPP sessions show the buddy's vCard only if the buddy still exists.
					// Otherwise nothing is shown.
					if (mImSessionForMenuOps.getAccountType() == EAccountType.Xmpp) {

						XmppBuddy buddy = (XmppBuddy)mBuddyEvents.getBuddy(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId());

						if (buddy != null) {
							mBuddyEvents.setBuddyForDisplay(buddy);
							mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
						}

					} else {

						if (mSettings.genbandEnabled() && mGenbandController != null) {

							// When the remote address maps to a local contact, the data is read
							// using the contact id stored on the session. The id returned by the
							// lookup itself is not used.
							if (mContactCtrl.getContactIDByNumber(mImSessionForMenuOps.getRemoteAddress()) > -1) {
								selectedContact = mContactCtrl.getFullContactData(mImSessionForMenuOps.getContactId());
							}
							else 
							{
								// check to see if the buddy is a genband buddy

								List<GenbandContactDataObject> genbandBuddies = mGenbandController.getUICtrlEvents().getContactByNumber(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId());

								if (genbandBuddies.isEmpty()) {
									genbandBuddies = mGenbandController.getUICtrlEvents().getContactByNumber(mImSessionForMenuOps.getUser(), mImSessionForMenuOps.getAccountId());
								}

								if (genbandBuddies != null && genbandBuddies.isEmpty() == false) {
									// A directory match is converted into a full contact record so
									// it can be shown in the contact view screen.
									selectedContact = GenbandContactDataConversion.getFriendsContactFullInfo(genbandBuddies.get(0));
								}
							}
						}

						// If no contact has been found yet, IM sessions fall back to the SIP
						// buddy's linked contact, which needs an id above 0. SMS sessions fall
						// back to the session's own contact id.
						if (selectedContact == null) {

							if (mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eIM)
							{							
								SipBuddy sipBuddy = (SipBuddy)mBuddyEvents.getBuddy(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId());
								selectedContact = (sipBuddy != null && sipBuddy.getContactId() > 0) ? mContactCtrl.getFullContactData(sipBuddy.getContactId()) : selectedContact; 					
							}					
							else if (mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS)
							{
								selectedContact = mContactCtrl.getFullContactData(mImSessionForMenuOps.getContactId());
							}						
						}						

						// When no contact was found by any route, the miss is only logged and no
						// screen opens.
						if (selectedContact != null) {
							mContactCtrl.setContactForScreens(selectedContact);

							ScreenKey sKey = new ScreenKey(EScreen.ViewContacts.getScreenID(), mSettings.genbandEnabled() ? ContactViewScreenType.Genband : ContactViewScreenType.Regular);
							mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
						} else {
							Log.e(TAG,"Contact is NULL!!");
						}
					}
					break;
					
				case MENU_DELETE_IM_SESSION: 
					// The delete goes through the IM controller, and the views refresh only when
					// it reports success. mSessionList itself changes only through assignData.
					boolean result = mIMController.deleteImSession(mImSessionForMenuOps);
					if(result)
						this.notifyDataSetChanged();
					
					break;
					
				case MENU_CALL_BUDDY:
					// call the buddy of a SIP session
					if(mImSessionForMenuOps.getRemoteAddress() != null && 
								mImSessionForMenuOps.getAccountType() == EAccountType.Sip)
					{
						IBuddy aBuddy = mBuddyEvents.getBuddy(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId());
						String displayName = "";
						if(aBuddy != null)
							displayName = aBuddy.getDisplayName();
						else if (mSettings.genbandEnabled())
						{
							// check to see if this is a genband buddy

							List<GenbandContactDataObject> genbandBuddies = mGenbandController.getUICtrlEvents().getContactByNumber(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId());
							
							if (genbandBuddies.isEmpty()) {
								genbandBuddies = mGenbandController.getUICtrlEvents().getContactByNumber(mImSessionForMenuOps.getUser(), mImSessionForMenuOps.getAccountId());
							}
							
							if (genbandBuddies != null && genbandBuddies.isEmpty() == false) {
								displayName = genbandBuddies.get(0).getDisplayName();
							}
							else
							{	
								Log.w("There is no Genband firend with address " + mImSessionForMenuOps.getRemoteAddress());
							}	
						}
						
						// The call passes the raw remote address, the nickname and the resolved
						// display name. A false result posts the phone controller's last error to
						// the status bar.
						if( !mPhoneCtrl.call(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getNickname(), displayName) )
						{
							BriaError lastErrorCall = mPhoneCtrl.getLastError();
							StatusMessage msg = new StatusMessage(lastErrorCall, EStatusMsgCategory.OTHER_CATEGORY);
							mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
						}
					}
					break;
					
				default:
					break;
			}
		}
		
		return false;
	}

	
	/**
	 * Called by the picker dialog opened from the update-existing item. It adds the session's user
	 * part as a new number on the chosen contact and opens the edit screen. A null contact means
	 * nothing was picked, so nothing happens.
	 */
	public void onExistingContactSelected(ContactFullInfo contactInfo, String domain) 
	{
		if (mImSessionForMenuOps == null)
		{
			Log.e(TAG, "onExistingContactSelected - unexpected exception, mImSessionForMenuOps is null");
			return;
		}
		
		if(contactInfo != null)
		{
			final PhoneNumber pn = new PhoneNumber();
			pn.setMainType(EPhoneNumberType.ePhoneNumber);
			pn.setNumber(mImSessionForMenuOps.getUser());
		
			// make IM's number configured as softphone or other depending on settings and session type
			if(!mSettings.getBool(ESetting.HaveSoftphoneType))
			{
				pn.setSubType(2);
			}
			else
			{
				if(mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eIM)
				{
					pn.setSubType(-999);
					contactInfo.setExtension(mImSessionForMenuOps.getUser());
					contactInfo.setDomain(mImSessionForMenuOps.getDomain());
				}
				else
				{
					pn.setSubType(2);
				}
			}
			contactInfo.addPhone(pn);

			EScreen lastShownScreen = EScreen.eEditContacts;				
			ContactEditScreenType editScreenType = mSettings.genbandEnabled() ? ContactEditScreenType.Genband : ContactEditScreenType.Regular;
			
			// The edit screen type is set before the contact, matching the order used by the
			// add-buddy path.
			mContactCtrl.setContactType(editScreenType);					
			mContactCtrl.setContactForScreens(contactInfo);
			
			ScreenKey sKey = new ScreenKey(lastShownScreen.getScreenID(), editScreenType);
			
			mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
		}
	}

}
