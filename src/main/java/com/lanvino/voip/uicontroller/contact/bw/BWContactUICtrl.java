/*
 * Gives the UI read and search access to a contact list held by the BW contact controller. The
 * constructor fetches that controller's events interface once, and getContactItem, getListSize and
 * setSearchString pass straight through to it. No observer is registered, so shutdown has nothing
 * to undo and list changes are not pushed to UI observers from here.
 */
package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;

public class BWContactUICtrl extends SpecUICtrl<IBWContactUICtrlObserver, IBWContactUICtrlEvents, IBWContactUICtrlEvents.EBWContactUIState>
                             implements IUIBaseType.BWContact, IBWContactUICtrlEvents {

	private IRealCtrlBase<IControllerObserver, IController>
	mCtrl;
	private  IController mController;
	private IUIController         mUIController;
	private IBWContactCtrlEvents mBroadWorksContactCtrlEvents;

	public BWContactUICtrl(UIController controller, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mUIController = controller;
		mCtrl = ctrl;
		// ctrl must itself implement IController; otherwise this cast throws ClassCastException
		// before mState and the events reference are set.
		mController = (IController) mCtrl;
		mState = IBWContactUICtrlEvents.EBWContactUIState.eDefault;
		mBroadWorksContactCtrlEvents = mController.getBWContactCtrl().getEvents();
	}

	@Override
	public IBWContactUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> arg0) {
	}
	
	@Override
	public BWContactDataObject getContactItem(int number) {
		return mBroadWorksContactCtrlEvents.getContactItem(number);
	}

	@Override
	public int getListSize() {
		return mBroadWorksContactCtrlEvents.getListSize();
	}
	
	@Override
	public void setSearchString(String aString) {
		mBroadWorksContactCtrlEvents.setSearchString(aString);
	}
	
}
