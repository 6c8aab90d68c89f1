/*
 * Bridges a native video engine to the app's call state. Native-facing callbacks (the private On*
 * methods) pack their arguments into a Message. The Handler then applies each event to the
 * matching CallData's video data and reports it through CallManager.OnCallVideoState. Public
 * methods forward user actions to VideoManager_swig, and a few of them also update CallData when
 * the native call reports success. Network changes from the connection manager are mapped to an
 * integer network type and sent to the native side. A single shared instance is created lazily and
 * torn down with destroy().
 */
package com.lanvino.common.suainterface;

import android.os.Handler;
import android.os.Message;

import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.observers.IVideoStateObserver;
import com.lanvino.common.suainterface.jni.VideoManager_swig;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.video.recorder.CameraRecorder;

import java.util.ArrayList;

public class VideoManager implements IConnectionManagerListener, IObservable<IVideoStateObserver> {
    private static final String LOG_TAG = "VideoManager";
    
    static {
    	// Runs once when the class is first initialized, so it completes before the constructor
    	// makes its first VideoManager_swig call.
    	Utils.loadCPLibraries();
    }
    
    /**
     * Only this message kind is handled; the specific video event travels in arg1, the call id in
     * arg2 and any payload in obj.
     */
    private static final int MSG_VIDEO_STATE  = 1;
    
    /**
     * Event codes carried in Message.arg1. Each On* callback below posts exactly one of them, and
     * the handler's inner switch dispatches on them.
     */
    private static final int INCOMING_VIDEO  = 0;
    private static final int VIDEO_START     = 1;
    private static final int VIDEO_STOP      = 2;
    private static final int CAPTURE_START   = 3;
    private static final int CAPTURE_STOP    = 4;
    private static final int RENDER_START    = 5;
    private static final int RENDER_STOP     = 6;
    private static final int RENDER_SIZE_CHANGE = 7;
    private static final int REMOTE_ORIENTATION = 8;
    
    /**
     * Lazily created by getInstance and cleared by destroy; a later getInstance builds and
     * registers a fresh instance.
     */
    private static VideoManager mInstance = null;
	/**
	 * Last network type sent to native code. It starts at 0, so a first report of None or an
	 * unmatched type sends nothing.
	 */
	private int networkType;
    
    /**
     * Static so destroy() can unregister the instance without needing an instance reference.
     */
    private static IConnectionManager mConnectionManager = null;
    
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that constructs VideoManager. All CallData mutations below therefore run on that thread, not
     * on the thread that posted the event.
     */
    private Handler mVideoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_VIDEO_STATE: {
                Log.i(LOG_TAG, "Video state change");
                switch (msg.arg1) {
                case INCOMING_VIDEO: {
                    // For an incoming video event, obj holds the callerId string from
                    // OnIncomingVideo. It is stored as the account nickname.
                    CallData callData = getVideoCallData(msg.arg2);
                    callData.setAccountNickname((String) msg.obj);
                    callData.getVideoData().setState(CallData.EVideoState.Incoming);
                    callData.getVideoData().setLastEvent(CallData.EVideoEvent.IncomingVideo);
                    CallManager.getInstance().OnCallVideoState(callData);
                    break;
                }
                case VIDEO_START: {
                    // The payload is a temporary VideoData built by OnVideoStart; only its render
                    // size, fps and capture level are copied into the call's own VideoData.
                    CallData.VideoData videoData = (CallData.VideoData) msg.obj;
                    CallData callData = getVideoCallData(msg.arg2);
                    callData.getVideoData().setRenderWidth(videoData.getRenderWidth());
                    callData.getVideoData().setRenderHeight(videoData.getRenderHeight());
                    callData.getVideoData().setRenderFps(videoData.getRenderFps());
                    callData.getVideoData().setCaptureQualityLevel(videoData.getCaptureQualityLevel());
                    callData.getVideoData().setState(CallData.EVideoState.Started);
                    callData.getVideoData().setCapturingState(CallData.EVideoCapturingState.Started);
                    callData.getVideoData().setRenderingState(CallData.EVideoRenderingState.Started);
                    callData.getVideoData().setReceivingVideo(true);
                    callData.getVideoData().setLastEvent(CallData.EVideoEvent.VideoStarted);
                    CallManager.getInstance().OnCallVideoState(callData);
                    break;
                }
                case VIDEO_STOP: {
                    // The temporary VideoData here carries only the rejected flag set in
                    // OnVideoExit.
                    CallData.VideoData videoData = (CallData.VideoData) msg.obj;
                  
                    CallData callData = getVideoCallData(msg.arg2);
                    
                    if(callData != null)
                    {
	                    callData.getVideoData().setRejected(videoData.getRejected());
	                    callData.getVideoData().setState(CallData.EVideoState.Stopped);
	                    callData.getVideoData().setCapturingState(CallData.EVideoCapturingState.Stopped);
	                    callData.getVideoData().setRenderingState(CallData.EVideoRenderingState.Stopped);
	                    callData.getVideoData().setReceivingVideo(false);
	                    callData.getVideoData().setLastEvent(CallData.EVideoEvent.VideoStopped);
	                    CallManager.getInstance().OnCallVideoState(callData);
                    }
                	
                    break;
                }
                case CAPTURE_START: {
                    CallData.VideoData videoData = (CallData.VideoData) msg.obj;
                  
                    CallData callData = getVideoCallData(msg.arg2);
                    
                    if(callData != null)
                    {
	                    callData.getVideoData().setCaptureQualityLevel(videoData.getCaptureQualityLevel());
	                    callData.getVideoData().setCapturingState(CallData.EVideoCapturingState.Started);
	                    callData.getVideoData().setLastEvent(CallData.EVideoEvent.CapturingStarted);
	                    CallManager.getInstance().OnCallVideoState(callData);
                    }
                    break;
                }
                // CAPTURE_STOP is posted with a null obj, so no payload is read here.
                case CAPTURE_STOP: {
                    CallData callData = getVideoCallData(msg.arg2);

                    if(callData != null)
                    {
                    	    
	                    callData.getVideoData().setCapturingState(CallData.EVideoCapturingState.Stopped);
	                    callData.getVideoData().setLastEvent(CallData.EVideoEvent.CapturingStopped);
	                    
	                    CallManager.getInstance().OnCallVideoState(callData);
                    }
                    
                    break;
                }
                case RENDER_START: {
                    // Posted by OnRenderStart with width, height and fps. Rendering start also
                    // marks the call as receiving video.
                    CallData.VideoData videoData = (CallData.VideoData) msg.obj;
                    
                    CallData callData = getVideoCallData(msg.arg2);

                    if(callData != null)
                    {
            
	                    callData.getVideoData().setRenderWidth(videoData.getRenderWidth());
	                    callData.getVideoData().setRenderHeight(videoData.getRenderHeight());
	                    callData.getVideoData().setRenderFps(videoData.getRenderFps());
	                    callData.getVideoData().setRenderingState(CallData.EVideoRenderingState.Started);
	                    callData.getVideoData().setReceivingVideo(true);
	                    callData.getVideoData().setLastEvent(CallData.EVideoEvent.RenderingStarted);
	                    
	                    CallManager.getInstance().OnCallVideoState(callData);
                    }
                    
                    break;
                }
                case RENDER_STOP: {
                	CallData callData = getVideoCallData(msg.arg2);
       
                    if(callData != null)
                    {
	                    callData.getVideoData().setRenderingState(CallData.EVideoRenderingState.Stopped);
	                    callData.getVideoData().setReceivingVideo(false);
	                    callData.getVideoData().setLastEvent(CallData.EVideoEvent.RenderingStopped);
	                    CallManager.getInstance().OnCallVideoState(callData);
                    }
                    
                    break;
                }
                // After the new render size is reported, transmission is resumed when
                // activateVideo earlier set captureAutoStart to true. For example, after
                // activateVideo(5) succeeds, a size change for call 5 calls
                // resumeVideoTransmit(5).
                case RENDER_SIZE_CHANGE: {
                    CallData.VideoData videoData = (CallData.VideoData)msg.obj;
                    CallData callData = getVideoCallData(msg.arg2);

                    if(callData != null)
                    {
	                    callData.getVideoData().setRenderWidth(videoData.getRenderWidth());
	                    callData.getVideoData().setRenderHeight(videoData.getRenderHeight());
	                    callData.getVideoData().setRenderFps(videoData.getRenderFps());
	                    callData.getVideoData().setLastEvent(CallData.EVideoEvent.RenderingSizeChanged);
	                    CallManager.getInstance().OnCallVideoState(callData);
	           
		                // captureAutoStart is a nullable Boolean. Checking for null first keeps
		                // the unboxing on the next line from throwing for calls where it was never
		                // set.
		                if (callData != null && callData.getVideoData() != null && callData.getVideoData().getCaptureAutoStart() != null){
		                    if(callData.getVideoData().getCaptureAutoStart()) {
		                        resumeVideoTransmit(callData.getCallId());
		                    }
		                }
                    }
                    
                    break;
                }
                case REMOTE_ORIENTATION: {
                    // OnVideoRotate boxes the int rotation into obj, so it is cast back to Integer
                    // here.
                    Integer rotation = (Integer)msg.obj;
                    int callId = msg.arg2;
                    CallData callData = getVideoCallData(callId);
                    callData.getVideoData().setRemoteRotation(rotation);
                    callData.getVideoData().setLastEvent(CallData.EVideoEvent.RemoteOrientation);
                    CallManager.getInstance().OnCallVideoState(callData);
                    break;
                }
                default: {
                    Log.i(LOG_TAG, "Invalid Video State");
                }
                }
                break;
            }
            }
        }
    };
    
    /**
     * Resolves the CallData that an event or action applies to. A callId of -1 means no specific
     * call. If exactly one call exists, that call is used. Otherwise the first call in the copied
     * list whose captureAutoStart has been set is used. When nothing matches, a new CallData is
     * returned instead of null, so changes made to it reach no tracked call.
     */
    private CallData getVideoCallData(int callId){
    	
    	CallData callData;
        if (callId == -1) {
            // Works on a copy of the call list, so the loop below is not affected by calls being
            // added or removed meanwhile.
            ArrayList<CallData> allCallData = CallManager.getInstance().getPhoneController().getCallListCopy();
            if (allCallData.size() == 1) {
                callData = allCallData.get(0);
            } else {
                callData = null;
                for (CallData call : allCallData) {
                    if (call.getVideoData().getCaptureAutoStart() != null) {
                        callData = call;
                        break;
                    }
                }
            }
        } else {
            // A specific id is looked up directly in the phone controller.
            callData = CallManager.getInstance().getPhoneController().getCall(callId);
        }
        if (callData == null) {
            Log.e(LOG_TAG, "getCallData - call not found for id: " + callId);
            // With callId -1 the placeholder also carries id -1, which gets logged along with the
            // miss.
            callData = new CallData(callId, ""); // placeholder so callers never get null
        }
        
        return callData;
    }

    /**
     * Holds the registered IVideoStateObserver instances; the attach, detach and notify methods
     * below delegate to it.
     */
    private SyncObservableDelegate<IVideoStateObserver> m_observableAdapter = new SyncObservableDelegate<IVideoStateObserver>();

	/**
	 * Construction order matters: the native side is handed this instance first, then any
	 * device-specific flag is set, and only then is the connection manager started and this object
	 * added as its listener.
	 */
	public VideoManager() {

        Log.i(LOG_TAG, "VideoManager Constructor");
        
        VideoManager_swig.VideoManager_setGlobalReference(this);
        
        // A device-specific native flag, set only when the model reports as GoogleNexus6.
        if(Utils.getDevice().getModel()==Device.EModel.GoogleNexus6)
        	VideoManager_swig.setNexus6();
        
        mConnectionManager = ConnectionManager.getInstance();
        mConnectionManager.start();
        mConnectionManager.addListener(this);
    }
    
    /**
     * Not synchronized. The first caller constructs the instance, and that also fixes the thread
     * the video Handler runs on.
     */
    public static VideoManager getInstance() {
        if (null==mInstance) {
        	mInstance = new VideoManager();
        }

        return mInstance;
    }
    
    /**
     * Releases the singleton and unregisters it from the connection manager.
     */
    public static void destroy(){
        Log.i(LOG_TAG, "destroy");
        if (null != mInstance) 
        {
        	// Removes the listener before the static reference is cleared, so the connection
        	// manager stops calling this instance.
        	if (null !=mConnectionManager){
        		mConnectionManager.removeListener(mInstance);
        		mConnectionManager = null;
        	}
        	mInstance = null;
        }
    }
    
    /**
     * Returns the native result. On success it also sets captureAutoStart to true, which both the
     * RENDER_SIZE_CHANGE auto-resume and the callId -1 lookup in getVideoCallData depend on.
     */
    public boolean activateVideo(int callId){
        
        boolean isActive = (VideoManager_swig.activateVideoStream(callId)) ? true : false;
        
        if (isActive){
            CallData callData = getVideoCallData(callId);
            callData.getVideoData().setCaptureAutoStart(true);
        }
        
        return isActive;
    };
    
    /**
     * Only forwards to native code. Unlike activateVideo, it leaves captureAutoStart unchanged.
     */
    public boolean deActivateVideo(int callId){
        boolean isInactive = (VideoManager_swig.deactivateVideoStream(callId)) ? true : false;
        return isInactive;
 
    }
    
    /**
     * When the native pause succeeds, the call's capturing state becomes Paused and CallManager is
     * notified at once; a failed pause leaves CallData untouched.
     */
    public boolean pauseVideoTransmit(int callId){
        
        boolean isPaused = (VideoManager_swig.pauseVideoStream(callId)) ? true : false;
        
        if (isPaused) {
            CallData callData = getVideoCallData(callId);
            callData.getVideoData().setCapturingState(CallData.EVideoCapturingState.Paused);
            callData.getVideoData().setLastEvent(CallData.EVideoEvent.TransmitPaused);
            CallManager.getInstance().OnCallVideoState(callData);
        }
        
        return isPaused;
    }
    /**
     * The reverse of pauseVideoTransmit: on success, capturing is set back to Started and reported
     * as TransmitResumed.
     */
    public boolean resumeVideoTransmit(int callId){
        boolean resumed = (VideoManager_swig.resumeVideoStream(callId)) ? true : false;
        
        if (resumed) {
            CallData callData = getVideoCallData(callId);
            callData.getVideoData().setCapturingState(CallData.EVideoCapturingState.Started);
            callData.getVideoData().setLastEvent(CallData.EVideoEvent.TransmitResumed);
            CallManager.getInstance().OnCallVideoState(callData);
        }
        
        return resumed;
    }
    /**
     * Answers from the native stream state, not from the CallData capturing state, so the two can
     * differ.
     */
    public boolean isVideoTransmitStarted(int callId){
        boolean isVideoTransmitStarted = (VideoManager_swig.isVideoStreamTxStarted(callId))? true : false;
        
        return isVideoTransmitStarted;
    }

    public void hangupVideo(int callId){
        VideoManager_swig.hangupVideoCall(callId);
    }

    /**
     * getVideoCallData never returns null, so this branch always runs. A missing call still has
     * the orientation sent to native code, while it is stored only on a placeholder.
     */
    public void setDeviceOrientation(int callId, CallData.EOrientation orientation){
        Log.i(LOG_TAG, "setDeviceOrientation(" + callId + ", " + orientation.name() + ")");
        CallData callData = getVideoCallData(callId);
        if (null != callData) {
            callData.getVideoData().setLocalOrientation(orientation);
            VideoManager_swig.setVideoLocalOrientation(callId, orientation.getValue());
        }
    };
    
    public void setSlowDevice(boolean bSlow){
        VideoManager_swig.setSlowDevice(bSlow);
    }

    public void setVideoEnable(boolean enable){
        
        VideoManager_swig.setVideoEnable(enable);
    }
    
    /**
     * All six values go straight to native code in the same order. bAutodetectCaptureQual is an
     * int, not a boolean.
     */
    public void setVideoOptions(int nOptions, int iHandsetRendererBorderX, int iHandsetRendererBorderY, int iHeadsetRendererBorderX, int iHeadsetRendererBorderY, int bAutodetectCaptureQual){
        VideoManager_swig.setVideoOptions(nOptions, iHandsetRendererBorderX, iHandsetRendererBorderY, iHeadsetRendererBorderX, iHeadsetRendererBorderY, bAutodetectCaptureQual);
    }
    
    public int getVideoQualityLevel()
    {
    	return VideoManager_swig.getEncodeQualityLevel();
    }
    /**
     * The native call takes its arguments as width, height, fps.
     */
    public void setCaptureDeviceParams(int fps, int width, int height){
        VideoManager_swig.setVideoCaptureParams(width, height, fps);
    }
    
    /**
     * On success, cameraFacing is toggled: 1 becomes 0 and any other value becomes 1. The matching
     * front-camera default for CameraRecorder is saved too, with facing 1 paired with true.
     */
    public boolean swapVideoCamera(int callId) {
        boolean succeeded = VideoManager_swig.swapVideoCamera(callId);
        
        if (succeeded) {
            // Toggle the stored camera facing and remember it as the default
            CallData callData = getVideoCallData(callId);
            if (callData.getVideoData().getCameraFacing() == 1) {
            	callData.getVideoData().setCameraFacing(0);
            	CameraRecorder.setUseFrontCameraByDefault(false);
            } else {
            	callData.getVideoData().setCameraFacing(1);
            	CameraRecorder.setUseFrontCameraByDefault(true);
            }
        }
        
        return succeeded;
    }
    
    public boolean isSwapVideoCameraSupported() {
        return VideoManager_swig.isSwapVideoCameraSupported();
    }
    
    public void setPreferedVideoLevel(int level){
    	Log.i(LOG_TAG, "level = " + level);
    	VideoManager_swig.set_UserQualityLevel(level);
    }
    
    public void setSendLandscape(boolean landscape){
    	Log.i(LOG_TAG, "landscape = " + landscape);
    	VideoManager_swig.setLandscape(landscape);
    }
    
    /**
     * Posts the event instead of changing CallData directly, so the update runs on the handler's
     * thread.
     */
    private void OnIncomingVideo(int callId, String callerId){
        Log.i(LOG_TAG, "OnIncomingVideo()");
        
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, INCOMING_VIDEO, callId, callerId));
    }
    
    private void OnVideoExit(int nCallId, boolean rejected){
        Log.i(LOG_TAG, "OnVideoExit() callid = " + nCallId);
        
        // A fresh VideoData is used only as a message payload; the handler copies the rejected
        // flag from it into the call's own VideoData.
        CallData.VideoData videoData = new CallData.VideoData();
        videoData.setRejected(rejected);

        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, VIDEO_STOP, nCallId, videoData));
    }
    
    /**
     * Native arguments are packaged into a temporary VideoData for the VIDEO_START case in the
     * handler.
     */
    private void OnVideoStart(int nCallId,int captureQualityLevel,int renderWidth,int renderHeight, int renderFps) {
        Log.i(LOG_TAG, "OnVideoStart() callid = " + nCallId + " level = " + captureQualityLevel + " ren width = " + renderWidth + " ren height " + renderHeight + " ren fps " + renderFps);
    
        CallData.VideoData videoData = new CallData.VideoData();
        videoData.setRenderWidth(renderWidth);
        videoData.setRenderHeight(renderHeight);
        videoData.setRenderFps(renderFps);
        videoData.setCaptureQualityLevel(captureQualityLevel);
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, VIDEO_START, nCallId, videoData));
    }

    /**
     * Parameter order here is quality level first, then call id; this differs from OnVideoStart
     * and OnVideoExit.
     */
    private void OnCaptureStart(int captureQualityLevel, int nCallId) {
        Log.i(LOG_TAG, "OnCaptureStart() level = " + captureQualityLevel + " callId = " + nCallId);
        CallData.VideoData videoData = new CallData.VideoData();
        videoData.setCaptureQualityLevel(captureQualityLevel);
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, CAPTURE_START, nCallId, videoData));
    }

    private void OnCaptureStop(int nCallId ) {
        Log.i(LOG_TAG, "OnCaptureStop()");
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, CAPTURE_STOP, nCallId , null));
    }

    /**
     * Width, height and fps come before the call id here, as in OnRenderChange.
     */
    private void OnRenderStart(int width, int height, int fps, int nCallId) {
        Log.i(LOG_TAG, "OnRenderStart(), w = " + width + " h = " + height + " fps = " + fps);
        CallData.VideoData videoData = new CallData.VideoData();
        videoData.setRenderWidth(width);
        videoData.setRenderHeight(height);
        videoData.setRenderFps(fps);
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, RENDER_START, nCallId , videoData));
    }

    /**
     * Feeds RENDER_SIZE_CHANGE, which can also trigger resumeVideoTransmit for auto-start calls.
     */
    private void OnRenderChange(int width, int height, int fps, int nCallId) {
        Log.i(LOG_TAG, "OnRenderChange(), w = " + width + " h = " + height + " fps = " + fps +" callId = " + nCallId);
        CallData.VideoData videoData = new CallData.VideoData();
        videoData.setRenderWidth(width);
        videoData.setRenderHeight(height);
        videoData.setRenderFps(fps);
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, RENDER_SIZE_CHANGE, nCallId, videoData));
    }

    private void OnRenderStop(int nCallId) {
        Log.i(LOG_TAG, "OnRenderStop() callId = " + nCallId);
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, RENDER_STOP, nCallId, null));
    }

    /**
     * The int rotation is autoboxed into the message's obj field.
     */
    private void OnVideoRotate(int rotation, int nCallId) {
        Log.i(LOG_TAG, "OnVideoRotate() rotate = " + rotation + " callId = " + nCallId);
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, REMOTE_ORIENTATION, nCallId, rotation));
    }
    
    //------------------------------------------------------------------
    // Observer incl. methods 
    //------------------------------------------------------------------
    
    public void attachObserver(IVideoStateObserver observer) {
        
        Log.d(LOG_TAG, "attachObserver VideoState");
        
        // Registration is delegated entirely to the SyncObservableDelegate.
        m_observableAdapter.attachObserver(observer);
    }
    
    public void detachObserver(IVideoStateObserver observer) {
        
        Log.d(LOG_TAG, "detachObserver VideoState");
        
        m_observableAdapter.detachObserver(observer);
    }
    
    public void notifyObserver(INotificationAction<IVideoStateObserver> notificationAction) {

        m_observableAdapter.notifyObserver(notificationAction);
    }
    
    public void fireOnVideoStateChange(CallData.EVideoState videoState, CallData.VideoData data) {
        notifyObserver(new INotificationAction<IVideoStateObserver>() {

            public void execute(IVideoStateObserver aObserver) {
            }
        });
    }

	/**
	 * Maps connection types to codes: None is 0, CellUnknown 1, CellHighSpeed 2, CellLowSpeed 3
	 * and Wifi 4. Any other type also becomes 0.
	 */
	@Override
	public void dataConnected(INetworkCtrlObserver.EConnType mConnType) {
		
		Log.d(LOG_TAG, "mConnType = " + mConnType);
		// The previous value is kept so native code is called only on a real change. For example,
		// two Wifi reports in a row send 4 once.
		int oldval = networkType;
		if(mConnType == INetworkCtrlObserver.EConnType.None)
			networkType = 0;
		else if(mConnType == INetworkCtrlObserver.EConnType.CellUnknown)
			networkType = 1;
		else if(mConnType == INetworkCtrlObserver.EConnType.CellHighSpeed)
			networkType = 2;
		else if(mConnType == INetworkCtrlObserver.EConnType.CellLowSpeed)
			networkType = 3;
		else if(mConnType == INetworkCtrlObserver.EConnType.Wifi)
			networkType = 4;
		else
			networkType = 0;
		if (oldval != networkType)
			VideoManager_swig.set_NetworkType(networkType);
	}

	@Override
	public void dataDisconnected() {
	
		// A disconnect resets the type to 0, the same code as None. Native code is notified only
		// if the previous type was not already 0.
		int oldval = networkType;
		networkType = 0;
		if (oldval != networkType)
			VideoManager_swig.set_NetworkType(networkType);
	}

}
