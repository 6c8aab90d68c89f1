/*
 * Adapts the LDAP contact controller for the UI layer. The constructor registers this object as an
 * observer of that controller and caches its events interface, and onUiCtrlShutDown detaches it
 * again. Directory queries are forwarded unchanged to the cached interface. Directory and friends
 * list callbacks from the controller are re-broadcast to this controller's own UI observers. A
 * local flag is set by setDirectorySearchString and cleared by onDirectoryContactListUpdated, so
 * isOngoingSearch reports true between a query and the next directory update.
 */
package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class LdapContactUICtrl
		extends SpecUICtrl<ILdapContactUICtrlObserver, ILdapContactUICtrlEvents, ILdapContactUICtrlEvents.ELdapContactUIState>
		implements ILdapContactCtrlObserver, IUIBaseType.LdapContact, ILdapContactUICtrlEvents {

	private IController mController;
	private ILdapContactCtrlEvents mLdapContactCtrlEvents;
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private boolean mSearchingStatus = false;
	
	public LdapContactUICtrl(UIController uiController, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		Log.d("LdapContactUICtrl","LdapContactUICtrl constructor");
		mCtrl = ctrl;
		// The cast requires the passed ctrl object to also implement IController; any other object
		// fails here with a ClassCastException.
		mController = (IController) mCtrl;
		// The UI state starts at eDefault; nothing in this class changes it afterwards.
		mState = ELdapContactUIState.eDefault;
		mController.getLdapContactCtrl().getObservable().attachObserver(this);
		
		mLdapContactCtrlEvents = mController.getLdapContactCtrl().getEvents();
	}

	@Override
	public ILdapContactUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) {
	}
	
	@Override
	public void onUiCtrlShutDown() {
		mController.getLdapContactCtrl().getObservable().detachObserver(this);
	}

	// /////////////////
	// ILdapContactUICtrlEvents
	// /////////////////
	
	@Override
	public LdapContactDataObject getDirectoryContactItem(int position) throws LdapException {
		return mLdapContactCtrlEvents.getDirectoryContactItem(position);
	}
	
	@Override
	public int getDirectoryListSize() throws LdapException {
		return mLdapContactCtrlEvents.getDirectoryListSize();
	}
	
	@Override
	public void setDirectorySearchString(String query) {
		// The flag is raised before forwarding, so a directory-updated callback fired
		// synchronously inside the call still clears it; raising it afterwards would leave it
		// stuck at true.
		mSearchingStatus = true;
		mLdapContactCtrlEvents.setDirectorySearchString(query);
	}

	@Override
	public LdapContactDataObject getContact(String key) throws LdapException {
		return mLdapContactCtrlEvents.getContact(key);
	}
	
	@Override
	public boolean isOngoingSearch() {
		// Reports only the local flag and does not ask the LDAP controller; it stays true until a
		// directory update arrives.
		return mSearchingStatus;
	}
	
	@Override
	public String getAndEraseErrorMessage() {
		return mLdapContactCtrlEvents.getAndEraseErrorMessage();
	}

	// /////////////////
	// ILdapContactCtrlObserver Implementation
	// /////////////////
	
	private void fireOnFriendsContactListUpdated() {
		notifyObserver(new INotificationAction<ILdapContactUICtrlObserver>() {
			public void execute(ILdapContactUICtrlObserver observer) {
				observer.onFriendsContactListUpdated();
			}
		});
	}
	
	private void fireOnDirectoryContactListUpdated() {
		notifyObserver(new INotificationAction<ILdapContactUICtrlObserver>() {
			public void execute(ILdapContactUICtrlObserver observer) {
				observer.onDirectoryContactListUpdated();
			}
		});
	}

	@Override
	public void onFriendsContactListUpdated() {
		fireOnFriendsContactListUpdated();
	}

	@Override
	public void onDirectoryContactListUpdated() {
		// The flag is cleared before observers are notified, so an observer that calls
		// isOngoingSearch from its callback already sees false.
		mSearchingStatus = false;
		fireOnDirectoryContactListUpdated();
	}
	
}
