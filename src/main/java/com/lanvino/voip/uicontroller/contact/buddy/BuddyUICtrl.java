/*
 * Bridges the buddy controller and the UI's observers. Queries and edits go straight to the buddy
 * controller's events interface: adding, removing and renaming buddies, reading buddy lists, and
 * answering subscription requests. The controller's callbacks arrive through the
 * IBuddyCtrlObserver methods and are re-broadcast to IBuddyUICtrlObserver listeners via
 * notifyObserver. The constructor registers this object with the buddy controller's observable and
 * onUiCtrlShutDown removes it, so the two must stay paired. Besides the UI state, only the buddy
 * chosen for display and the contact filter type are kept here; everything else is read from the
 * controller on each call.
 */
package com.lanvino.voip.uicontroller.contact.buddy;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;

import java.util.ArrayList;
import java.util.List;

public class BuddyUICtrl extends SpecUICtrl<IBuddyUICtrlObserver, IBuddyUICtrlEvents, IBuddyUICtrlEvents.EBuddyUIState>
                         implements IBuddyCtrlObserver, IUIBaseType.BuddyInterface, IBuddyUICtrlEvents {

	private IUIController                                 mUIController;
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	/**
	 * Buddy picked for display; it is set and read only through setBuddyForDisplay and
	 * getBuddyForDisplay, and is null until the first set.
	 */
	private IBuddy                                          mBuddy;
	private Handler 											mMainThreadHandler;
	/**
	 * Contact filter held here rather than in the buddy controller; it starts as eContacts and
	 * changes only through setContactFilterType.
	 */
	private IBuddyUICtrlEvents.EContactFilterType 								mContactFilterType;
	/**
	 * Fetched once in the constructor, so every delegating method below reuses this reference
	 * instead of walking mCtrl.getEvents().getBuddyCtrl() on each call.
	 */
	private IBuddyCtrlEvents                           		mBuddyController;
	
	public BuddyUICtrl(UIController controller, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mUIController = controller;
		mCtrl = ctrl;
		mMainThreadHandler = new Handler(mUIController.getContext().getMainLooper());
		// mState is the inherited UI state; this class sets it to eReady here and assigns it
		// nowhere else.
		mState = IBuddyUICtrlEvents.EBuddyUIState.eReady;
		mContactFilterType = IBuddyUICtrlEvents.EContactFilterType.eContacts;
		mBuddyController = mCtrl.getEvents().getBuddyCtrl().getEvents();
		
		// The events reference is cached before registering as observer; this registration must be
		// undone in onUiCtrlShutDown, or the buddy controller keeps calling back into a shut-down
		// UI controller.
		mCtrl.getEvents().getBuddyCtrl().getObservable().attachObserver(this);
	}
	
	@Override
	public IBuddyUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getEvents().getBuddyCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> arg0) {
	}

	@Override
	public void setBuddyForDisplay(IBuddy aBuddy) {
		mBuddy = aBuddy;
	}

	@Override
	public IBuddy getBuddyForDisplay() {
		return mBuddy;
	}
	
	@Override
	public void onSubscriptionRequest() {
		// An incoming subscription request runs three steps in order: bring the main activity
		// forward, turn the screen on if it is off, then play the IM notification sound.
		mUIController.getTabUICBase().getUICtrlEvents().bringMainActToForeground();
		wakeUpApplication();
		mUIController.getImUICBase().getUICtrlEvents().playNotificationSound();
	}

	@Override
	public void onBuddyListUpdated() {
		fireOnBuddyListUpdated();
	}
	
	@Override
	public void onBuddyPresenceChanged(Presence aPresence) {
		// The presence value is not passed on; observers only get the generic list-updated
		// callback and must re-read the buddy list to see the new presence.
		fireOnBuddyListUpdated();
	}
	
	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
		fireOnBuddyFilterChanged(aBuddyFilterType);
	}
	
	@Override
	public boolean addNewBuddyWithName(String aAccName, String aAddress,
			 						   int aAddrType, String aFriendlyName,
									   String aGroupName, EAccountType accountType) {
		return mBuddyController.addNewBuddyWithName(aAccName, aAddress, aAddrType, aFriendlyName, aGroupName, accountType);
	}
	
	@Override
	public boolean addNewBuddyWithName(String aAccName, String aAddress,
										int aAddrType, String aFriendlyName,
										String aGroupName, String aPhoneNumber, EAccountType accountType) {
		return mBuddyController.addNewBuddyWithName(aAccName, aAddress, aAddrType, aFriendlyName, aGroupName, aPhoneNumber, accountType);
	}

	@Override
	public void removeBuddy(String aBuddyUri) {
		// Uses the same controller call as the two-argument overload, with a null account name.
		mBuddyController.removeBuddy(null, aBuddyUri);
	}
	
	@Override
	public void removeBuddy(String aAccName, String aBuddyUri) {
		mBuddyController.removeBuddy(aAccName, aBuddyUri);
	}
	
	@Override
	public void editBuddyName(String aAccName, String aBuddyUri,
							  String aNewName) {
		mBuddyController.editBuddyName(aAccName, aBuddyUri, aNewName);
	}

	@Override
	public ArrayList<IBuddy> getListOfBuddies() {
		return mBuddyController.getListOfBuddies();
	}

	@Override
	public ArrayList<IBuddy> getListOfOnlineBuddies() {
		return mBuddyController.getListOfOnlineBuddies();
	}

	@Override
	public ArrayList<IBuddy> getListOfSubscribedBuddies() {
		return mBuddyController.getListOfSubscribedBuddies();
	}
	
	@Override
	public void setContactFilterType(IBuddyUICtrlEvents.EContactFilterType aFilterType) {
		mContactFilterType = aFilterType;
		// The new value reaches observers only through fireOnContactFilterChanged; unlike
		// setBuddyFilterType, it is never sent to the buddy controller.
		fireOnContactFilterChanged();
	}

	@Override
	public IBuddyCtrlEvents.EBuddyFilterType getBuddyFilterType() {
		return mBuddyController.getBuddyFilterType();
	}
	
	@Override
	public void setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType buddyFilterType) {
		// Only delegates; observers hear of the change when the buddy controller calls
		// onBuddyFilterChanged, which re-broadcasts it.
		mBuddyController.setBuddyFilterType(buddyFilterType);
	}

	@Override
	public IBuddy getBuddy(String aBuddyUris, String aAccount) {
		return mBuddyController.getBuddy(aBuddyUris, aAccount);
	}

	/**
	 * Turns the screen on for a request. When the screen is already on nothing happens; otherwise
	 * a bright-screen wake lock with ACQUIRE_CAUSES_WAKEUP is taken with a 3000 ms timeout, so
	 * Android releases it by itself after three seconds and no explicit release is needed.
	 */
	private void wakeUpApplication() {
		PowerManager aPm = (PowerManager)mUIController.getContext().getSystemService(Context.POWER_SERVICE);
		if (!aPm.isScreenOn()) {
			WakeLock aWakeLock = aPm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "BuddyUICtrl");
			aWakeLock.acquire(3000);
		}
	}

	private void fireOnBuddyListUpdated() {
		// Each fire method wraps one observer callback in an INotificationAction and hands it to
		// the inherited notifyObserver, which applies it to the observers.
		notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
			public void execute(IBuddyUICtrlObserver aObserver) {
				aObserver.onBuddyListUpdated();
			}
		});
	}
	
	private void fireOnBuddyFilterChanged(final IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
		notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
			public void execute(IBuddyUICtrlObserver aObserver) {
				aObserver.onBuddyFilterChanged(aBuddyFilterType);
			}
		});
	}
	
	private void fireOnContactFilterChanged() {
		notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
			public void execute(IBuddyUICtrlObserver aObserver) {
				// mContactFilterType is read when each observer's action executes, not captured
				// when the action is created.
				aObserver.onContactFilterChanged(mContactFilterType);
			}
		});
	}

	@Override
	public ContactFullInfo getContactFromXmppBuddy(XmppBuddy aBuddy) {
		return mBuddyController.getContactFromXmppBuddy(aBuddy);
	}

	@Override
	public List<BuddyRequest> getBuddyRequestsList(){
		return mBuddyController.getBuddyRequestsList();
	}

	@Override
	public int getBuddyRequestsCount() {
		return mBuddyController.getBuddyRequestsCount();
	}

	@Override
	public int getNewRequestsCount() {
		return mBuddyController.getNewRequestsCount();
	}

	@Override
	public void setAllBuddyRequestsSeen() {
		mBuddyController.setAllBuddyRequestsSeen();	
	}
	
	private void fireOnBuddyRequestNumberChanged(final int newRequestsCounter, final int allRequestsCounter){
		notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
			public void execute(IBuddyUICtrlObserver aObserver) {
				aObserver.onBuddyRequestNumberChanged(newRequestsCounter, allRequestsCounter);
			}
		});
	}
	
	@Override
	public void onBuddyRequestNumberChanged(int newRequestsCounter, int allRequestsCounter) {
		// Observers get both counters first; the status-bar UI controller then refreshes the buddy
		// subscription-request notification, always with the flag true here.
		fireOnBuddyRequestNumberChanged(newRequestsCounter, allRequestsCounter);
		mUIController.getStatusBarUICBase().getUICtrlEvents().updateBuddySubscReqNotification(true);
	}

	@Override
	public void handleGenbandResponse(BuddyRequest aBuddyReq, IBuddyRequest.EGenbandResponseType aResponse) {
		// Both response handlers pass the request and the chosen response to the buddy controller
		// unchanged; they differ only in the response enum type.
		mBuddyController.handleGenbandResponse(aBuddyReq, aResponse);
	}

	@Override
	public void handleXmppResponse(BuddyRequest aBuddyReq, IBuddyRequest.EXmppResponseType aResponse){
		mBuddyController.handleXmppResponse(aBuddyReq, aResponse);
	}

	@Override
	public void acceptAllBuddyRequests() {
		mBuddyController.acceptAllBuddyRequests();
	}

	@Override
	public void declineAllBuddyRequests() {
		mBuddyController.declineAllBuddyRequests();		
	}
}
