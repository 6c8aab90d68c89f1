/*
 * Gives the UI layer per-call video operations (add, remove, pause and resume transmit, and a
 * transmit-started check). Each operation forwards the call id to the core video controller's
 * events and returns its boolean result unchanged. The constructor caches those events and
 * registers this object as an observer of the core video controller, and onUiCtrlShutDown detaches
 * it.
 */
package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class VideoUICtrl extends SpecUICtrl<IVideoUICtrlObserver, IVideoUICtrlEvents, IVideoUICtrlEvents.EVideoUIState> implements IVideoCtrlObserver, IUIBaseType.VideoInterface, IVideoUICtrlEvents{
    private UIController mUIController;
    /**
     * Core controller; the video sub-controller is looked up through its events both at
     * construction and at shutdown.
     */
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;
    private IVideoCtrlEvents mVideoCtrl;

    public VideoUICtrl(UIController aNotifier, IRealCtrlBase<IControllerObserver, IController> aControllerInterface) {
        mUIController = aNotifier;
        mCtrl = aControllerInterface;

        // The cast assumes the video controller's events object implements IVideoCtrlEvents;
        // otherwise construction fails with ClassCastException.
        mVideoCtrl = (IVideoCtrlEvents)mCtrl.getEvents().getVideoCtrl().getEvents();
        mCtrl.getEvents().getVideoCtrl().getObservable().attachObserver(this);
    }

    @Override
    public IVideoUICtrlEvents getUICtrlEvents()
    {
        return this;
    }

    @Override
    public void onUiCtrlShutDown()
    {
        // Undoes the attachObserver call in the constructor, so the core video controller stops
        // calling back into this object after shutdown.
        mCtrl.getEvents().getVideoCtrl().getObservable().detachObserver(this);
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrlInterface)
    {
    }

    @Override
    public boolean addVideo(int callId) {
        // The call id is passed through unchanged, and the boolean comes straight from the core
        // controller; the other video methods work the same way.
        return mVideoCtrl.addVideo(callId);
    }

    @Override
    public boolean removeVideo(int callId) {
        return mVideoCtrl.removeVideo(callId);
    }

    @Override
    public boolean pauseVideoTransmit(int callId) {
        return mVideoCtrl.pauseVideoTransmit(callId);
    }

    @Override
    public boolean resumeVideoTransmit(int callId) {
        return mVideoCtrl.resumeVideoTransmit(callId);
    }

    @Override
    public boolean isVideoTransmitStarted(int callId) {
        return mVideoCtrl.isVideoTransmitStarted(callId);
    }
}
