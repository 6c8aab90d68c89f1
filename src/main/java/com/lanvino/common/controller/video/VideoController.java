/*
 * Bridges the app's settings and billing state to the native video layer held by the VideoManager
 * singleton, and passes per-call video requests straight to it. The constructor reads the video
 * settings and may turn VideoEnabled off. It then attaches as an observer to settings, billing and
 * the manager, and pushes level, enable, orientation and camera options into the manager. Later
 * changes reach the manager through onSettingsChanged and onItemPurchasedStateChange, which
 * recompute the same values with the getters here. shutDown detaches these observers and sets
 * mVideoManager to null, so the per-call methods must be called before it.
 */
package com.lanvino.common.controller.video;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.observers.IVideoStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.VideoManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.video.recorder.CameraRecorder;

import java.util.Set;

public class VideoController extends RCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> implements IBillingCtrlObserver, ISettingsObserver,
        IVideoCtrlEvents, IVideoStateObserver 
{
	private final String LOG_TAG = VideoController.class.getSimpleName();

    private VideoManager 		mVideoManager;

	private ISettingsCtrlActions   		mSettingsCtrl;
    private IController mController;

    public VideoController(IController ctrl)
    {
    	Log.d(LOG_TAG, "VideoController()");
    	
        mController = ctrl;
        // Must be assigned first: the camera check, the settings observer,
        // createRecorderNativeObjects and every getter below read through it.
        mSettingsCtrl = (ISettingsCtrlActions)ctrl.getSettingsCtrl().getEvents();

        // With no camera the stored VideoEnabled is forced off; this and the model check below run
        // before the manager is configured, so setVideoEnable reads the final value.
        if(CameraRecorder.getNumberOfCameras()<1 )
            mSettingsCtrl.set(ESetting.VideoEnabled,false);
        
        mSettingsCtrl.attachObserver(this, ESettingGroup.VideoSettings);
        ctrl.getBillingCtrl().getObservable().attachObserver(this);
        
        String deviceModel = Utils.getDeviceModel();
        if (deviceModel.equals("GT-S7560M")) {
        	// video is disabled on this device model
        	mSettingsCtrl.set(ESetting.VideoEnabled, false);
        }
        
        Log.d(LOG_TAG, "Video Enabled : " + (mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo) && mSettingsCtrl.getBool(ESetting.VideoEnabled)));

        mVideoManager = VideoManager.getInstance();
        mVideoManager.attachObserver(this);
        // The device counts as slow unless the CPU is both very fast and NEON-capable; failing
        // either check passes true.
        VideoManager.getInstance().setSlowDevice(!Utils.isVeryFastCPU()||!Utils.isNeonSupportedCPU());
        VideoManager.getInstance().setPreferedVideoLevel(getVideoLevelFromSettings());
        VideoManager.getInstance().setVideoEnable(getVideoEnableFromSettings());
        VideoManager.getInstance().setSendLandscape(getVideoSendLandscapeFromSettings());
        createRecorderNativeObjects();
    }

    /**
     * Registers the recorder class, then applies DefaultCameraFront twice: as the recorder's
     * default camera and as the last two setVideoOptions values (1 for front, 0 otherwise).
     */
    private void createRecorderNativeObjects(){
    	CameraRecorder.setCameraRecorderClassReference();
		
		CameraRecorder.setUseFrontCameraByDefault(mSettingsCtrl.getBool(ESetting.DefaultCameraFront));
		
		gotoSmallFrame(mSettingsCtrl.getBool(ESetting.DefaultCameraFront));
	}
 	
 	private void gotoSmallFrame(boolean forFrontCamera)
 	{
 		// Levels 1 to 11 take the first option set, while level 0 and anything above 11 take the
 		// second; e.g. level 5 gives 176, 144 and level 12 or 0 gives 352, 288. The level is read
 		// from settings twice here.
 		if (getVideoLevelFromSettings() <= 11 && getVideoLevelFromSettings() != 0)
 		{
 	 		mVideoManager.setVideoOptions(176, 144, 15, 1, forFrontCamera ? 1 : 0, forFrontCamera ? 1 : 0);
 		}
 		else
 	 		mVideoManager.setVideoOptions(352, 288, 15, 1, forFrontCamera ? 1 : 0, forFrontCamera ? 1 : 0);
 	}
    
    @Override
    public void shutDown() throws Throwable {
    	Log.d(LOG_TAG, "shutdown()");
        mController.getBillingCtrl().getObservable().detachObserver(this);
        mVideoManager.detachObserver(this);
        VideoManager.destroy();
        mVideoManager = null;
        mSettingsCtrl.detachObserver(this);
    }

    @Override
    public IVideoCtrlEvents getEvents() {return this;}

    @Override
    public boolean addVideo(int callId) {
        return mVideoManager.activateVideo(callId);
    }
    
    @Override
    public boolean removeVideo(int callId) {
        return mVideoManager.deActivateVideo(callId);
    }
    
    @Override
    public boolean pauseVideoTransmit(int callId) {
    	return mVideoManager.pauseVideoTransmit(callId);
    }

    @Override
    public boolean resumeVideoTransmit(int callId) {
    	return mVideoManager.resumeVideoTransmit(callId);
    }

    @Override
    public boolean isVideoTransmitStarted(int callId) {
    	return mVideoManager.isVideoTransmitStarted(callId);
    }
    
    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
    	Log.d(LOG_TAG, "onRCShuttingDown");
    }

    public int getVideoLevelFromSettings() {
    	// If the setting yields null, Automatic's integer value is returned instead, so callers
    	// always get a number.
    	EVideoQualityLevel vqLevel = mSettingsCtrl.getEnum(ESetting.VideoQualityLevel,EVideoQualityLevel.class);
    	if( vqLevel == null ) 
    		vqLevel = EVideoQualityLevel.Automatic; 
	    return vqLevel.getIntValue();
    }
    
    public boolean getVideoEnableFromSettings(){
    	// Both the app feature flag and the user's VideoEnabled setting must be true; a purchase
    	// or a settings change can flip either one.
    	return (mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo) && mSettingsCtrl.getBool(ESetting.VideoEnabled));
    }
    
    public boolean getVideoSendLandscapeFromSettings(){
    	return mSettingsCtrl.getBool(ESetting.SendLandscape);    	
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
    	// The branches are independent: if one notification holds several of these settings, each
    	// match is applied.
    	if (changedSettings.contains(ESetting.VideoQualityLevel))
    		VideoManager.getInstance().setPreferedVideoLevel(getVideoLevelFromSettings());
        // FeatureVideo is watched too because it is part of the enable result.
        if (changedSettings.contains(ESetting.VideoEnabled)||changedSettings.contains(ESetting.FeatureVideo)) {
        	VideoManager.getInstance().setVideoEnable(getVideoEnableFromSettings());
        	// The teardown depends only on VideoEnabled, so a change to FeatureVideo alone stops
        	// calls only when VideoEnabled is already false.
        	if(!mSettingsCtrl.getBool(ESetting.VideoEnabled)) {
        		// Every call is marked Stopped, but removeVideo runs only for calls in Started
        		// state; a call in any other state is relabelled without a deactivate request.
        		for (final CallData call : ((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).getCallListCopy()) {
	                if (call.getVideoData().getState() == CallData.EVideoState.Started) {
	                	removeVideo(call.getCallId());
	                }
	                call.getVideoData().setState(CallData.EVideoState.Stopped);
	            }
        	}
        }
        if (changedSettings.contains(ESetting.SendLandscape)) {
        	VideoManager.getInstance().setSendLandscape(getVideoSendLandscapeFromSettings());
        }
    }
    
    @Override
    public void onBillingNotificationPending() {
    }

	@Override
	public void onItemPurchasedStateChange(EBillingItem i, boolean isPurchased) {
		// check if it's video feature
		try {
			Log.v("VideoController", "onItemPurchasedStateChange");
			// Only the video feature item recomputes the enable state; other items are ignored,
			// and any exception is logged at verbose level and not rethrown.
			if(i == EBillingItem.VideoFeature)	{
				Log.v("VideoController", "Video");
				// update video state
	    		VideoManager.getInstance().setVideoEnable(getVideoEnableFromSettings());        
			}
		}
		catch(Exception e){Log.v("VideoController", "e: " + e);}
	}
}
