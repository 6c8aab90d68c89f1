/*
 * Gives UI code the cast controller's media-route selector and video frame buffer. It resolves the
 * cast actions once in the constructor, and both getters delegate to them. The class attaches to
 * no observable, so its shutdown hooks have nothing to undo.
 */
package com.lanvino.voip.uicontroller.cast;

import android.support.v7.media.MediaRouteSelector;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.cast.ICastCtrlActions;
import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class CastUiCtrl extends SpecUICtrl<ICastUiCtrlObserver, ICastUiCtrlActions, ICastUiCtrlActions.ECastUiCtrlState> implements IUIBaseType.Cast, ICastUiCtrlActions {
	private IUIController mUiCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mController;
	private ICastCtrlActions mCastCtrl;
	
	
	public CastUiCtrl(IUIController ui, IRealCtrlBase<IControllerObserver, IController> controller) {
		mUiCtrl = ui;
		mController = controller;
		// The chain is walked once here, so each later getter reuses this reference instead of
		// going through the controller again.
		mCastCtrl = controller.getEvents().getCastCtrl().getEvents();
	}
	
	@Override
	public ICastUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
		
	}

	@Override
	public MediaRouteSelector getMediaRouteSelector() {
		return mCastCtrl.getMediaRouteSelector();
	}

	@Override
	public VideoFrameBuffer getVideoFrameBuffer() {
		return mCastCtrl.getVideoFrameBuffer();
	}

	@Override
	public void onUiCtrlShutDown() {
	}
}
