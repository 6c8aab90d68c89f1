/*
 * Tracks which billing items the user owns and forwards purchase requests to a store backend
 * picked by BillingUtils.getBillingType(). The owned-item list and the map of suppressed
 * notification types are kept in the settings controller. The backend reports back through the
 * IBillingImplListener methods. A state change first updates the item's feature settings, then the
 * saved list, then observers. Unsuppressed notifications are queued in arrival order, and
 * observers are told one is pending so they can drain the queue with getPendingNotification.
 */
package com.lanvino.common.controller.billing;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanvino.common.controller.billing.amazon.AmazonBillingImpl;
import com.lanvino.common.controller.billing.google3.GoogleBilling3Impl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * The Billing Controller
 * - manages the purchases of billing items. 
 * - keeps a list of purchased items in the settings. 
 * - provides methods for purchasing items 
 * - Listens to responses from the Billing Provider 
 * - sends purchase requests to the Provider
 * - raises events and notifies when there are unhandled notifications
 */
public class BillingCtrl extends RCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> 
			              implements IBillingCtrlActions, IBillingImplListener {
	
	private ISettingsCtrlActions mSettingsCtrl;
	private Context mServiceContext;
	private ArrayList<EBillingItem> mPurchasedItems = new ArrayList<EBillingItem>();
	/**
	 * Three states: null until the backend reports support, then true or false; set to false at
	 * construction when the billing type is None.
	 */
	private Boolean mIsBillingSupported = null;
	private ArrayList<BillingNotification> mPendingNotifications = new ArrayList<BillingNotification>();
	/**
	 * Maps a notification type to whether it is muted; a type with no entry counts as not muted.
	 */
	private Map<BillingNotification.EBillingNotificationType,Boolean> mSuppressedNotifications;
	private IBillingImpl mBillingImpl;

	//////
	// Initialization
	//////
	
	public BillingCtrl(Context serviceContext, ISettingsCtrlActions settingsCtrl) {
		mSettingsCtrl = settingsCtrl;
		mServiceContext = serviceContext;
		// Both saved values are loaded before create is called, so any listener callback made from
		// create sees the saved state.
		loadPurchasedItems();
		loadSuppressedNotifications();
		mBillingImpl = createBillingImpl();

		// For None the DummyBillingImpl is used, whose create does nothing and never reports
		// support, so the flag is set here instead.
		if( BillingUtils.getBillingType() == EBillingType.None )
			mIsBillingSupported = false;

		mBillingImpl.create(mServiceContext, mSettingsCtrl, this);
	}
	
	//////
	// Persisted properties
	//////
	
	private void loadPurchasedItems() {
		mPurchasedItems.clear();
		if( mSettingsCtrl == null )
			Log.e("BillingCtrl", "loadPurchasedItems - Settings not initialized.");
		else {
			String itemsStr = mSettingsCtrl.getStr(ESetting.BillingPurchasedItems);
			// A stored "_null_" value is treated the same as no setting: no items.
			if( itemsStr != null && !itemsStr.equals("_null_") ) {
				// The list is stored as comma-separated enum names, e.g. "G729Codec,VideoFeature"
				// gives two items; empty pieces, as from "" or a trailing comma, are skipped.
				String[] items = itemsStr.split(",");
				for( int i=0; i < items.length; i++ ) {
					if( !TextUtils.isEmpty(items[i]) ) {
						EBillingItem item = null;
						try {
							// valueOf throws for a name that is not in the enum; item stays null
							// and the entry is logged and dropped rather than ending the load.
							item = EBillingItem.valueOf(items[i]);
						} catch (IllegalArgumentException e) {
							// unknown item name, reported below
						}
						if( item == null)
							Log.e("BillingCtrl", "loadPurchasedItems - Invalid item: "+items[i]);
						else 
							mPurchasedItems.add(item);
					}
				}
			}
		}
	}
	
	private void savePurchasedItems() {
		if( mSettingsCtrl == null )
			Log.d("BillingCtrl", "savePurchasedItems - Settings not initialized.");
		else {
			// Joins names with commas; an empty list is saved as "", which loads back as no items
			// because "".split(",") yields one empty piece that is skipped.
			String itemsStr = "";
			for( int i=0; i < mPurchasedItems.size(); i++ ) {
				if( i > 0 )
					itemsStr += ",";
				itemsStr += mPurchasedItems.get(i).name();
			}
			mSettingsCtrl.set(ESetting.BillingPurchasedItems, itemsStr);
		}		
	}
	
	private void addPurchadedItem(EBillingItem item) {
		// The contains check keeps the list free of duplicates and avoids a settings write when
		// nothing changes.
		if( !mPurchasedItems.contains(item) ) {
			mPurchasedItems.add(item);
			savePurchasedItems();
		}
	}
	
	private void removePurchasedItem(EBillingItem item) {
		if( mPurchasedItems.contains(item) ) {
			mPurchasedItems.remove(item);
			savePurchasedItems();
		}
	}
	
	private void loadSuppressedNotifications() {
		// A null result means nothing has been saved yet, so an empty EnumMap is used.
		mSuppressedNotifications = mSettingsCtrl.getMap(ESetting.BillingSuppressedNotifications, BillingNotification.EBillingNotificationType.class, Boolean.class);
		if( mSuppressedNotifications == null )
			mSuppressedNotifications = new EnumMap<BillingNotification.EBillingNotificationType, Boolean>(BillingNotification.EBillingNotificationType.class);
	}
	
	private void saveSuppressedNotifications() {
		mSettingsCtrl.set(ESetting.BillingSuppressedNotifications, mSuppressedNotifications);
	}
   
	//////
	// IBillingImplListener implementation
	//////

	@Override
	public void onItemPurchasedStateChange(EBillingItem item, boolean purchased) {
		// An item whose auto-buy setting is on is always treated as purchased, so a revoke from
		// the store has no effect while that setting is true.
		if( item.getAutoBuySetting() != null && mSettingsCtrl.getBool(item.getAutoBuySetting()) ) 
			purchased = true;

		// isPurchased also honours auto-buy. Example: auto-buy on and the store reports false;
		// purchased becomes true, isPurchased is true, and the method returns with no settings
		// write, save or event.
		if( purchased == isPurchased(item) )
			return;
		
		// Enable/disable the right settings first 
		if( item ==  EBillingItem.G729Codec ) {
			// Each feature item switches its dependent settings in one committed transaction
			// before the list changes, so observers get the event after the settings already
			// match. Other items only change the list.
			SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
			transaction.set(ESetting.G729Cell, purchased);
			transaction.set(ESetting.G729Wifi, purchased);
			transaction.commitUpdates();
			Log.d("BillingCtrl", "onBillingItemPurchasedStateChange - G729 codec settings updated.");
		} else if( item == EBillingItem.IMPSFeature ) {
			SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
			transaction.set(ESetting.ImPresence, purchased);
			transaction.set(ESetting.Sms, purchased);
			transaction.commitUpdates();
			Log.d("BillingCtrl", "onBillingItemPurchasedStateChange - IMPS settings updated.");
		} else if( item == EBillingItem.VideoFeature ) {
			SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
			transaction.set(ESetting.H264Wifi, purchased);
			transaction.set(ESetting.H264Cell, purchased);
			transaction.set(ESetting.VP8Wifi, purchased);
			transaction.set(ESetting.VP8Cell, purchased);
			transaction.set(ESetting.VideoEnabled, purchased);
			transaction.commitUpdates();
			Log.d("BillingCtrl", "onBillingItemPurchasedStateChange - video codec settings updated.");
		} else if( item == EBillingItem.AMRWBCodec ) {
			SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
			transaction.set(ESetting.AMRWBCell, purchased);
			transaction.set(ESetting.AMRWBWifi, purchased);
			transaction.commitUpdates();
			Log.d("BillingCtrl", "onBillingItemPurchasedStateChange - AMR-WB codec settings updated.");
		}

		// Then save the purchased status
		if( purchased )
			addPurchadedItem(item);
		else
			removePurchasedItem(item);
		// Then raise the event
		fireOnBillingItemPurchasedStateChange(item, purchased);
	}

	@Override
	public void onResetAllItemsPurchasedState() {
		// iterate on all items and remove access, then save the list
		for( EBillingItem item : EBillingItem.values() ) {
			// Each owned item goes through the full state-change path, so its feature settings are
			// switched off and an event fires. Auto-buy items stay owned, because that path forces
			// purchased to true.
			if( mPurchasedItems.contains(item) )
				onItemPurchasedStateChange(item, false);
		}		
		// Writes the list even when no item was owned.
		savePurchasedItems();
	}

	@Override
	public void onBillingSupportedResult(boolean supported) {
		// Read later by isBillingSupported.
		mIsBillingSupported = supported;
		Log.d("BillingCtrl", "onBillingSupportedResult(supported = " + supported );
	}

	@Override
	public void onBillingNotification(BillingNotification notification) {
		sendNotification(notification);
	}
	
	//////
	// Other
	//////

	public IBillingCtrlActions getEvents() {
		return this;
	}
	
	public void shutDown() throws Throwable {
		mBillingImpl.destroy();
	}
	
	//////
	// IBillingCtrlActions implementation
	//////
	
	public IBillingImpl getBillingImpl() {
		return mBillingImpl;
	}
	
	@Override
	public boolean isPurchased(final EBillingItem item) {
		// Check if this item is on auto buy
		if( item.getAutoBuySetting() != null ) {
			// A true auto-buy setting counts as owned even when the item is not in the list.
			if( mSettingsCtrl.getBool(item.getAutoBuySetting()) )
				return true;
		}
		return mPurchasedItems.contains(item);
	}
	
	@Override
	public void purchase(EBillingItem item, Context context) {
		mBillingImpl.purchase(item, context);
	}

	@Override
	public Boolean isBillingSupported() {
		// None always gives false. After the backend has reported false, each call queues a
		// store-specific not-supported notice, unless that type is muted. The result is null while
		// support is still unknown.
		if( BillingUtils.getBillingType() == EBillingType.None ) 
			return false;
		else if (mIsBillingSupported != null && !mIsBillingSupported) {
			if( BillingUtils.getBillingType() == EBillingType.Google )
				sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GoogleBillingNotSupported, -1, null));
			else if( BillingUtils.getBillingType() == EBillingType.Amazon )
				sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.AmazonBillingNotSupported, -1, null));
		}
		return mIsBillingSupported;
	}

	@Override
	public BillingNotification getPendingNotification() {
		BillingNotification notification = null;
		// Takes from the front of the queue, so notices come out in arrival order; each call
		// removes one and an empty queue gives null.
		if( mPendingNotifications.size() > 0 ) {
			notification = mPendingNotifications.get(0);
			mPendingNotifications.remove(0);
		}
		return notification;
	}

	@Override
	public void supressNotifications(BillingNotification.EBillingNotificationType type, boolean suppress) {
		// Saved at once. Passing false keeps an entry, which unmutes the type.
		mSuppressedNotifications.put(type, suppress);
		saveSuppressedNotifications();
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The dummy backend always returns false here.
		return mBillingImpl.handleActivityResult(requestCode, resultCode, data);
	}

	//////
	// Notifications
	//////
	
	private void sendNotification(BillingNotification notification) {
		Boolean suppressed = mSuppressedNotifications.get(notification.getNotificationType());
		// Muted types are dropped, not queued; every queued notice fires one pending event.
		if( suppressed == null || !suppressed ) { 
			mPendingNotifications.add(notification);
			fireOnBillingNotificationPending();
		}
	}


	void fireOnBillingItemPurchasedStateChange(final EBillingItem item, final boolean purchased) {
		// Wraps the observer call in an action handed to the base class's notifyObserver.
		notifyObserver( new INotificationAction<IBillingCtrlObserver>() {
			@Override
			public void execute(IBillingCtrlObserver observer) {
				observer.onItemPurchasedStateChange(item, purchased);
			}
		});
	}
	
	void fireOnBillingNotificationPending() {
		notifyObserver( new INotificationAction<IBillingCtrlObserver>() {
			@Override
			public void execute(IBillingCtrlObserver observer) {
				observer.onBillingNotificationPending();
			}
		});
	}

	private IBillingImpl createBillingImpl() {
		EBillingType type = BillingUtils.getBillingType();
		// Google gives GoogleBilling3Impl and Amazon gives AmazonBillingImpl. Any other type, None
		// included, gives the dummy.
		return type == EBillingType.Google
			? new GoogleBilling3Impl() : type == EBillingType.Amazon
			? new AmazonBillingImpl() : new DummyBillingImpl();
	}

	/**
	 * A no-op backend. It never calls the listener, so support stays as the constructor set it.
	 */
	private static class DummyBillingImpl implements IBillingImpl
	{
		@Override public void create(Context context, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener){}
		@Override public void destroy(){}
		@Override public void purchase(EBillingItem item, Context context) { Log.i("BillingCtrl", "purchase: billing is not included in this build"); }
		@Override public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
	}
}
