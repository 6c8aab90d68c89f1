package com.lanvino.voip.controller.observer;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Watches the device's contacts for the UI: a change reloads the contact list the screens show.
 */
public class ContactObserver extends ContentObserver {

	private final IUIController mUiController;

	public ContactObserver(IUIController uiController) {
		super(new Handler(Looper.getMainLooper()));
		mUiController = uiController;
	}

	@Override
	public void onChange(boolean selfChange) {
		Log.d("ContactObserver", "contacts changed");
		mUiController.getContactsUICBase().getUICtrlEvents().updateContactsInBackground();
	}
}
