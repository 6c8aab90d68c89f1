/*
 * Connects the native call layer, reached through CallManager_swig and SipMain_swig, to the app's
 * Java controllers and observers. A single lazily built instance registers itself with the native
 * layer. Native callbacks such as OnCallState, OnCallMediaState and OnIncoming build CallData
 * snapshots and post them to mCallHandler, which fires observer notifications on the handler's
 * thread. Public methods pass user actions (dial, hold, transfer, DTMF, recording, audio test)
 * straight to native calls. The class also keeps per-call recording flags, per-device transmit
 * levels, and music-on-hold and hold-tone state in timers and two MoH call-id slots. setController
 * must run before any method that reaches the phone or settings controller.
 */
package com.lanvino.common.suainterface;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.lanvino.common.connectivity.IGenericContext;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.mdm.MdmFileUtils;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.suainterface.jni.CallManager_swig;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton facade over the native call API. It also acts as the generic context whose Post runs
 * work on the call handler's thread, and as the observable that delivers call-state events.
 */
public class CallManager implements IGenericContext, ICallManager, IObservable<ICallStateObserver> {

    private static final String LOG_TAG = CallManager.class.getSimpleName();

    /**
     * Built on first getInstance and dropped by destroy; getInstance does no locking.
     */
    private static CallManager mInstance = null;
    /**
     * Shared by every instance. The controller getters below return null until setController is
     * called, and several methods dereference their result without a check.
     */
    private static IController mController;

    /**
     * Message codes for mCallHandler. Each native callback maps to one code so that observer work
     * runs on the handler thread and not on the native thread.
     */
    private static final int MSG_CALL_STATE = 1;
    private static final int MSG_OUTGOING_CALL = 2;
    private static final int MSG_INCOMING_CALL = 3;
    private static final int MSG_CALL_VIDEO_STATE = 4;
    private static final int MSG_CALL_LOG = 5;
    private static final int MSG_INCOMING_DTMF = 6;
    /**
     * The only code mUiHandler handles; any other code there is logged as unknown.
     */
    private static final int MSG_DISPLAY_MESSAGE = 101;

    /**
     * Positions of the eight counters in the array from getCallStatParams, and the indexes at
     * which getCallStatistic inserts them into the caller's list. Entries 0 to 3 are transmit
     * counters and 4 to 7 are receive counters.
     */
    public static final int TX_PKG = 0;
    public static final int TX_LOSS = 1;
    public static final int TX_REORDER = 2;
    public static final int TX_JITTER = 3;
    public static final int RX_PKG = 4;
    public static final int RX_LOSS = 5;
    public static final int RX_REORDER = 6;
    public static final int RX_JITTER = 7;

    /**
     * Set by a successful dial or reDialAsAVP with video. The first state event for a call other
     * than mDialedWithVideoPrevCallId consumes it and turns on video capture auto-start.
     */
    private boolean mDialedWithVideo = false;
    /**
     * Id of the first call in the controller's list at dial time, or -1 when there was none. It
     * keeps events from an already existing call from claiming the video flag.
     */
    private int mDialedWithVideoPrevCallId = -1;

    /**
     * Size of the per-call recording arrays. Recording methods accept call ids 0 to 3 only and log
     * and ignore anything else.
     */
    private final static int MAX_CALLS = 4;
    
    /**
     * audio_test
     **/
    private static final int AUDIO_TEST_SLOT = 0;
    /**
     * Inclusive range 1 to 10 that setTxLevel enforces. The minimum is also the fallback when a
     * stored gain is missing or not positive.
     */
    public static final int AUDIOGAIN_MIN_LEVEL = 1;
    public static final int AUDIOGAIN_MAX_LEVEL = 10;    
    /**
     * One transmit level per capture device, indexed by ordinal and filled from settings in the
     * constructor. setTxLevel changes an entry only while a test runs on that device.
     */
    private int[] txLevels = new int[AudioCaptureDevice.values().length];
    /**
     * Device whose audio test is running, or null. With null, setTxLevel refuses every request and
     * getTxLevel and getCurrentTxLevel return their fallbacks.
     */
    private AudioCaptureDevice currentDevice;
    private int currentLevel;

    /**
     * Boxed arrays start with null elements. The constructor sets every element to false, which
     * stopCallRecordingAll and isCallRecordingActive rely on when they unbox them.
     */
    private Boolean[] callRecordingActive = new Boolean[MAX_CALLS];
    private Boolean[] callRecordingPaused = new Boolean[MAX_CALLS];
    /**
     * Last path handed to the native setRecordingFileName. updateCallRecordingFileName compares
     * against it so recording restarts only when the file really changes.
     */
    private String prevCallRecordingFilePath;

    static {
        // Loads the native libraries when the class initializes, before the constructor calls into
        // SipMain_swig.
        Utils.loadCPLibraries();
    }

    /**
     * Created without an explicit Looper, so it is bound to the thread that builds the singleton,
     * and that thread must have a Looper. Every native call callback posts here, so observers see
     * call events in posting order on that one thread.
     */
    private Handler mCallHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CallData cd;
            switch (msg.what) {
            case MSG_CALL_STATE:
                cd = (CallData)msg.obj;
                // The controller's own record is used only to filter and to flag video auto-start.
                // Observers receive the fresh snapshot cd.
                CallData call = getPhoneController().getCall(cd.getCallId());

                // Hold and disconnect updates for a call the controller does not know are dropped.
                // Other states such as confirmed or early pass through even for unknown ids.
                if(call == null &&( cd.getCallState() == ECallStates.STATE_ON_HOLD || cd.getCallState() == ECallStates.STATE_DISCONNECTED)){
                    Log.w(LOG_TAG, "No call found that this state can be applied to!");
                    break;
                }

                // Example: a video dial is made while call 2 exists, so the previous id is 2.
                // Later events for call 2 are skipped, and the first event for call 3 sets
                // auto-start and clears both fields. With no prior call the previous id is -1, so
                // the first known call qualifies.
                if (mDialedWithVideo && call != null && call.getCallId() != mDialedWithVideoPrevCallId) {
                    Log.e(LOG_TAG, "Dialed with video!");
                    Log.printlnSimplified(android.util.Log.INFO, "Call", "Dialed vith video");
                    call.getVideoData().setCaptureAutoStart(true);
                    mDialedWithVideo = false;
                    mDialedWithVideoPrevCallId = -1;
                }
                ECallStates newCallState = cd.getCallState();
                if (newCallState == ECallStates.STATE_EARLY) {
                    Log.i(LOG_TAG, "MSG_CALL_STATE - early");
                } else if (newCallState == ECallStates.STATE_DISCONNECTED) {
                    Log.i(LOG_TAG, "MSG_CALL_STATE - disconnected");
                }

                fireOnCallStateChange(cd.getCallState(), cd);
                break;
                
            case MSG_OUTGOING_CALL:
                Log.d(LOG_TAG, "MSG_OUTGOING_CALL");
                // makeOutboundCall posts -1 here, so observers of this attempt see call id -1
                // together with the dialed URI.
                int rmetCallId = msg.arg1;

                String toUri = (String)msg.obj;
                CallData data = new CallData(rmetCallId, toUri);
                Log.printlnSimplified(android.util.Log.INFO, "Call", "outgoing call - callID: " + rmetCallId 
                        + ", remoteURI: " + toUri);
                fireOnOutgoingCall(rmetCallId, data);
                break;
                
            case MSG_INCOMING_CALL:
                Log.i(LOG_TAG, "MSG_INCOMING_CALL");
                int callId = msg.arg1;
                cd = (CallData)msg.obj;
                Log.printlnSimplified(android.util.Log.INFO, "Call", "incoming call - callID: " + callId + 
                        ", remoteURI: " + cd.getRemoteUri());
                // Incoming calls reach observers as an ordinary state change with STATE_INCOMING,
                // using the snapshot built in OnIncoming.
                fireOnCallStateChange(ECallStates.STATE_INCOMING, cd);
                break;
                
            case MSG_CALL_VIDEO_STATE:
                callId = msg.arg1;
                cd = (CallData)msg.obj;
                // The reported video state is read from the snapshot's video data and not from the
                // controller's record.
                fireOnCallVideoStateChange(cd.getVideoData().getState(), cd);
                break;
                
            case MSG_CALL_LOG:
                // arg1 carries the native call id and arg2 the direction from OnSupressCallLog.
                // Both go to log observers, not call-state observers.
                int index = msg.arg1;
                int rec = msg.arg2;
                fireOnCallLogChange(index, rec);
                break;

            case MSG_INCOMING_DTMF:
                Log.i(LOG_TAG, "MSG_INCOMING_DTMF");
                int id = msg.arg1;
                int dtmf = msg.arg2;
                fireOnIncomingDtmf(id, dtmf);
                break;
            } 
        }
    };

    /**
     * Carries the text in a Bundle under the key "message". A message without a bundle is still
     * forwarded, with null text, to displayMessage on the call-state observers.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message = null;
            switch (msg.what) {
            case MSG_DISPLAY_MESSAGE:
                Bundle data = msg.getData();
                if (data != null) {
                    message = data.getString("message");
                } 
                Log.i(LOG_TAG, "handleMessage MSG_DISPLAY_MESSAGE - " + message);
                fireDisplayMessage(message);
                break;

            default:
                Log.e(LOG_TAG, "Unknown message type");
                break;
            }
        }
    };

    /**
     * Two independent observer lists: call-state observers receive call, video, DTMF, transfer and
     * display events, and log observers receive only log-change events.
     */
    private SyncObservableDelegate<ICallStateObserver> m_observableAdapter = new SyncObservableDelegate<ICallStateObserver>();
    private SyncObservableDelegate<ILogObserver> m_logObservableAdapter = new SyncObservableDelegate<ILogObserver>();

    private CallManager() {
        Log.i(LOG_TAG, "CallManager Constructor");

        Log.i(LOG_TAG, "CallManager calling setGlobalReference");
        // Registers this object with the native layer so it can invoke the private callbacks
        // below, such as OnCallState and OnIncoming. This must happen before any call can be set
        // up.
        SipMain_swig.CallManager_setGlobalReference(this);
        ISettingsCtrlActions settings = getSettingsController();

        // MIC reads AudioGainMain, HEADSET reads AudioGainHeadphone, and every other device reads
        // AudioGainBluetooth. A stored value of zero or less becomes 1, and without a settings
        // controller every device gets 1. Example: AudioGainHeadphone 0 gives a HEADSET level of
        // 1.
        for (int i=0;i < AudioCaptureDevice.values().length;i++) {
            if (null != settings) {
                if (AudioCaptureDevice.MIC.ordinal() == i) {
                    txLevels[i] = settings.getInt(ESetting.AudioGainMain) > 0 ?
                            settings.getInt(ESetting.AudioGainMain) : AUDIOGAIN_MIN_LEVEL;
                    continue;
                }
                if (AudioCaptureDevice.HEADSET.ordinal() == i) {
                    txLevels[i] = settings.getInt(ESetting.AudioGainHeadphone) > 0 ?
                            settings.getInt(ESetting.AudioGainHeadphone) : AUDIOGAIN_MIN_LEVEL;
                    continue;
                }
                txLevels[i] = settings.getInt(ESetting.AudioGainBluetooth) > 0 ?
                        settings.getInt(ESetting.AudioGainBluetooth) : AUDIOGAIN_MIN_LEVEL;
            } else {
                txLevels[i] = AUDIOGAIN_MIN_LEVEL;
            }
        }

        for (int i=0;i < callRecordingActive.length;i++) {
            callRecordingActive[i] = false;
            callRecordingPaused[i] = false;
        }
        prevCallRecordingFilePath = null;

        // Copies the hold and interrupt sound assets into the app's files directory during
        // construction, so the on-hold player can later open them by path.
        setMusicOnHoldResource();
    }

    public static CallManager getInstance() {
        Log.i(LOG_TAG, "getInstance");
        // Not synchronized, so two threads calling this first could each build an instance and
        // register it with the native layer.
        if (mInstance == null)
            mInstance = new CallManager();
        return mInstance;
    }
    
    public static void setController(Controller controller){
    	mController = controller;
    }
    
    /**
     * Returns null when setController was never called. Callers such as dial check for that, but
     * the music-on-hold methods do not.
     */
    private ISettingsCtrlActions getSettingsController(){

    	if (mController != null) {
    		return mController.getSettingsCtrl().getEvents();
    	}
        return null;
    }

    public IPhoneCtrlEvents getPhoneController(){
        if (mController != null) {
            return mController.getPhoneCtrl().getEvents();
        }
        return null;
    }    

    /**
     * Only drops the static reference. The next getInstance builds a new object, which registers
     * itself with the native layer again and copies the hold assets again.
     */
    public static void destroy() {
        Log.i(LOG_TAG, "destroy");
        if (mInstance != null) {
            mInstance = null;
        }
    }

    public boolean startRingback(int callId) {
        return CallManager_swig.sendRinging(callId);
    }

    /**
     * Non-null only while the automatic two-second stop of the call-failed tone is pending.
     */
    private Timer mCallFailedRingTimer = null;

    /**
     * The native tone starts on every call, but only the first call creates the stop timer. A
     * repeat while the timer is pending logs a warning and leaves the existing two-second deadline
     * in place.
     */
    public void startCallFailedRing() {
        CallManager_swig.callFailedStart();
        if (mCallFailedRingTimer != null) {
            Log.w(LOG_TAG, "mCallFailedRingTimer already created!");
        } else {
            mCallFailedRingTimer = new Timer();
            mCallFailedRingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, not on the handler thread.
                    stopCallFailedRing();
                }
            }, 2000L); // 2 sec
        }
    }

    /**
     * Can run from the timer task or directly. Nulling the field lets the next startCallFailedRing
     * schedule a new timer.
     */
    public void stopCallFailedRing() {
        CallManager_swig.callFailedStop();
        if (mCallFailedRingTimer != null) {
            mCallFailedRingTimer.purge();
            mCallFailedRingTimer.cancel();
            mCallFailedRingTimer = null;
        }
    }

    /**
     * Scans a copy of the controller's call list and returns the first confirmed call in list
     * order, even when several are confirmed.
     */
    public CallData getActiveCall(){
        //If no active call...then return null
        for (CallData call : getPhoneController().getCallListCopy()) {
            if(call.getCallState() == ECallStates.STATE_CONFIRMED){
                return call;
            }
        }
        return null;
    }
    /**
     * Returns the first call in list order whose state is STATE_ON_HOLD. The MoH tone task uses it
     * to pick which held call gets tones.
     */
    public CallData getCallOnHold(){
        //If no call is on hold, return null
        for (CallData call : getPhoneController().getCallListCopy()) {
            if(call.getCallState() == ECallStates.STATE_ON_HOLD ){
                return call;
            }
        }
        return null;
    }
    public boolean answerCall(int callId, boolean video, boolean voicemail) {
        return CallManager_swig.answer(callId, video, voicemail);
    }

    public boolean holdCall(int callId){
    	 return holdCall(callId, false);
    }                 

    /**
     * The music flag goes to the native layer as 1 or 0. A false native result is logged as a hold
     * already in progress and reported to the caller as false.
     */
    public boolean holdCall(int callId, boolean music) {
        boolean res = true;

        Log.d(LOG_TAG, "Holding call!");
        Log.printlnSimplified(android.util.Log.INFO, "Call", "Holding call");
        if (!CallManager_swig.hold(callId, music?1:0)) {
            Log.d(LOG_TAG, "Call hold in progress!");
            Log.printlnSimplified(android.util.Log.INFO, "Call", "Call hold in progress");
            res = false;
        }
        return res;
    }

    /**
     * Initializes either the video or the audio statistics for the call. If that fails the list is
     * left alone and false is returned. A null list also yields false, but only after
     * initialization has run.
     */
    public boolean getCallStatistic(int callId, List<Integer> statList, boolean video) {
        boolean res = false;
        if (!(video? CallManager_swig.initVideoStat(callId) : CallManager_swig.initCallStat(callId))) {
            return res;
        }
        if (statList != null) {
            int[] statData = CallManager_swig.getCallStatParams(video); 
            // Values are inserted at positions 0 to 7 in order. On an empty list they end up at
            // the TX_/RX_ indexes; on a non-empty list they are placed ahead of the existing
            // elements.
            statList.add(TX_PKG, statData[TX_PKG]);
            statList.add(TX_LOSS, statData[TX_LOSS]);
            statList.add(TX_REORDER, statData[TX_REORDER]);
            statList.add(TX_JITTER, statData[TX_JITTER]);
            statList.add(RX_PKG, statData[RX_PKG]);
            statList.add(RX_LOSS, statData[RX_LOSS]);
            statList.add(RX_REORDER, statData[RX_REORDER]);
            statList.add(RX_JITTER, statData[RX_JITTER]);
            res = true;
        }
        return res;
    }

    public boolean resumeCall(int callId) {
        Log.d(LOG_TAG, "Resuming call!");
        return CallManager_swig.resume(callId);
    }

    public boolean transferCall(int callId, String address) {
        return CallManager_swig.transfer(callId, address);
    }

    public boolean transferWithReplaces(int sourceCallId, int targetCallId) {
        return CallManager_swig.transferReplaces(sourceCallId, targetCallId);
    }

    /**
     * The native conference connect returns a negative number on failure. Zero or any positive
     * result counts as success.
     */
    public boolean connectCallMedia(int callToHoldId, int callToUnholdId) {
        int confCnnr = CallManager_swig.connectConference(callToHoldId, callToUnholdId);
        boolean res = true;
        if (confCnnr < 0) {
            Log.d(LOG_TAG, "connectConference failed " + confCnnr);
            res = false;
        }
        return res;
    }
    
    /**
     * RFC sends RFC 2833 events and INBAND sends in-band tones. Every other key, including null,
     * falls through to the INFO-based sender.
     */
    public boolean sendDtmf(int callId, String dtmf, EDtmfType key) {
        return key == EDtmfType.RFC ? CallManager_swig.sendDtmf2833(callId, dtmf) : 
            ((key == EDtmfType.INBAND) ? CallManager_swig.send_DtmfInband(callId, dtmf )
                        : CallManager_swig.sendDtmfInfo(callId, dtmf));
    }

    /** @return code from SUA */
    public int hangupCall(int callId) {
        return CallManager_swig.CallManager_hangup(callId);
    }
    
    public boolean hangupCallBusy(int callId) {
        return CallManager_swig.hangupBusy(callId);
    }

    public boolean rejectCall(int callId, int code, String text) {
        return CallManager_swig.rejectCall(callId, code, text);
    }

    @Override
    public boolean hangupAllCalls() {
        return CallManager_swig.hangupAll();
    }

    public void setMicrophoneMute(boolean mute) {
        CallManager_swig.setMicMute(mute);
    }

    public void toggleMicrophoneMute(){           
        CallManager_swig.toggleMicMute();
    }

    public boolean isMicrophoneMuted() {
        return CallManager_swig.isMicMute();
    }


    public void changeOutputVolume(float fVolume) {
        CallManager_swig.changeVolume(fVolume);
    }
    
    /**
     * Succeeds only when external storage is available and the recording folder can be created;
     * otherwise recording stays disabled for this attempt.
     */
    public boolean initializeCallRecordingStorage() {
        boolean res = false;
        if (RecordingUtils.isStorageAvailable()) {
            res = RecordingUtils.createRecordingFolder();
        } else {
            Log.e(LOG_TAG,"External storage is not available, call recording is disabled");
        }
        
        return res;
    }
    
    /**
     * Selects the per-call temporary file. When native recording is running and a previous,
     * different path exists, recording is stopped, the name is changed and recording is restarted.
     * Example: recording on call 0, then this runs for call 1, so stop, switch the path, start.
     */
    public void updateCallRecordingFileName(int callId) {
        if (callId < 0 || callId >= callRecordingActive.length) {
            Log.e(LOG_TAG,"updateCallRecordingFileName() invalid callID: " + callId);
            return;
        } 
        Log.d(LOG_TAG,"updateCallRecordingFileName() callID: " + callId);

        String recordingFilePath = RecordingUtils.getTempFileAbsolutePath(callId);
        boolean isRecordingRunning = false;

        // stop recording if running, update file path, start recording
        if (CallManager_swig.isRecordingActive()) {
            // don't stop if path didn't change
            if (prevCallRecordingFilePath != null && !recordingFilePath.equals(prevCallRecordingFilePath)) {
                isRecordingRunning = true;
                CallManager_swig.stopRecording();
            }
        }
        CallManager_swig.setRecordingFileName(recordingFilePath);
        prevCallRecordingFilePath = recordingFilePath;
        if (isRecordingRunning) {
            CallManager_swig.startRecording();
        }
    }
    
    
    /**
     * Order matters: check the call's flag, prepare storage, point the native recorder at this
     * call's file, then start it only if it is not already running.
     */
    public void startCallRecording(int callId) {
        if (callId < 0 || callId >= callRecordingActive.length) {
            Log.e(LOG_TAG,"startCallRecording() invalid callID: " + callId);
            return;
        }

        Log.d(LOG_TAG,"startCallRecording() callID: " + callId);
        
        //check if recording isn't already running
        if (isCallRecordingActive(callId)) {
            Log.w(LOG_TAG,"startCallRecording() recording already started");
            return;
        }
        
        if (!initializeCallRecordingStorage()) {
            return;
        }
        
        updateCallRecordingFileName(callId);

        if (!CallManager_swig.isRecordingActive()) {
            CallManager_swig.startRecording();
        }

        // Both flags copy the global native state after the start attempt, so a start that fails
        // leaves this call marked inactive.
        callRecordingActive[callId] = CallManager_swig.isRecordingActive();
        callRecordingPaused[callId] = CallManager_swig.isRecordingPaused();
    }

    
    public void stopCallRecording(int callId) {
        if (callId < 0 || callId >= callRecordingActive.length) {
            Log.e(LOG_TAG,"stopCallRecording() invalid callID: " + callId);
            return;
        }

        Log.d(LOG_TAG,"stopCallRecording() callID: " + callId);
        // Only calls marked active here are stopped. The native recorder is a single instance
        // shared by all calls.
        if (!isCallRecordingActive(callId)) {
            Log.w(LOG_TAG,"stopCallRecording() recording not active");
            return;
        }
        
        CallManager_swig.stopRecording();
        callRecordingActive[callId] = CallManager_swig.isRecordingActive();
        callRecordingPaused[callId] = CallManager_swig.isRecordingPaused();
    }
    
    
    /**
     * Goes through every slot from 0 to MAX_CALLS-1. Each active one is stopped through
     * stopCallRecording, which refreshes its flags from native state.
     */
    public void stopCallRecordingAll() {
        for (int j=0;j<callRecordingActive.length;j++) {
            if (callRecordingActive[j]) {
                stopCallRecording(j);
            }
        }
    }
    
    
    /**
     * Updates only the paused flag. The active flag stays true, so resumeCallRecording and
     * stopCallRecording still accept this call.
     */
    public void pauseCallRecording(int callId) {
        if (callId < 0 || callId >= callRecordingPaused.length) {
            Log.e(LOG_TAG,"pauseCallRecording() invalid callID: " + callId);
            return;
        }

        Log.d(LOG_TAG,"pauseCallRecording() callID: " + callId);
        if (!isCallRecordingActive(callId)) {
            Log.w(LOG_TAG,"pauseCallRecording() recording not active");
            return;
        }
        
        CallManager_swig.pauseRecording();
        callRecordingPaused[callId] = CallManager_swig.isRecordingPaused();
    }

    
    /**
     * Renames the file first so a resume after switching calls writes to the resumed call's file.
     * Native recording is resumed if it is still active and started fresh if not.
     */
    public void resumeCallRecording(int callId) {
        if (callId < 0 || callId >= callRecordingPaused.length) {
            Log.e(LOG_TAG,"resumeCallRecording() invalid callID: " + callId);
            return;
        }

        Log.d(LOG_TAG,"resumeCallRecording() callID: " + callId);
        if (!isCallRecordingActive(callId)) {
            Log.w(LOG_TAG,"resumeCallRecording() recording not active");
            return;
        }

        updateCallRecordingFileName(callId);
        
        if (CallManager_swig.isRecordingActive()) {
            CallManager_swig.resumeRecording();
        } else { //can this happen? anyway, restart
            CallManager_swig.startRecording();
        }

        callRecordingActive[callId] = CallManager_swig.isRecordingActive();
        callRecordingPaused[callId] = CallManager_swig.isRecordingPaused();
    }
    
    /**
     * Reads the cached per-call flag, not native state. An out-of-range id logs an error and
     * returns false.
     */
    public boolean isCallRecordingActive(int callId) {
        boolean res = false;
        if (callId < 0 || callId >= callRecordingActive.length) {
            Log.e(LOG_TAG,"isCallRecordingActive() invalid callID: " + callId);
        } else {
            res = callRecordingActive[callId];
        }
        return res;
    }

    /**
     * Cached paused flag for the call, updated only by the recording methods. An out-of-range id
     * gives false.
     */
    public boolean isCallRecordingPaused(int callId) {
        boolean res = false;
        if (callId < 0 || callId >= callRecordingPaused.length) {
            Log.e(LOG_TAG,"isCallRecordingPaused() invalid callID: " + callId);
        } else {
            res = callRecordingPaused[callId];
        }
        return res;
    }
    
    
    // recording state as reported by the native layer, regardless of call
    public boolean isCallRecordingActive() {
        return CallManager_swig.isRecordingActive();
    }

    /**
     * Global native paused state, the counterpart of the no-argument isCallRecordingActive above.
     */
    public boolean isCallRecordingPaused() {
        return CallManager_swig.isRecordingPaused();
    }
    
    public int getCurrentMicrophoneLevelDb() {
        return CallManager_swig.getMicrophoneLevelDb();
    }

    public int getCurrentSpeakerLevelDb() {
        return CallManager_swig.getSpeakerLevelDb();
    }

    public int getMaxMicrophoneLevelDb() {
        return CallManager_swig.getMicrophoneMaxLevelDb();
    }

    public int getMaxSpeakerLevelDb() {
        return CallManager_swig.getSpeakerMaxLevelDb();
    }

    /**
     * Returns 1 when the native layer accepts the call. It returns 0 when cellular VoIP is
     * blocked, when no audio device can be set, or when the native result is -1. Native codes
     * below -1 are passed back unchanged.
     */
    public int dial(String remoteUser, String accountNickName, boolean video) {
        int res = 0;

        Log.i(LOG_TAG, "dial: " + remoteUser + " using " + accountNickName + (video ? " video call" : " audio call"));
        Log.printlnSimplified(android.util.Log.INFO, "Call", "dial: " + remoteUser + " using " 
                + accountNickName + (video ? " video call" : " audio call"));
    	// Saved so that OnCallState can repeat this dial with reDialAsAVP if the call later fails
    	// with status 488 in SAVP mode.
    	mFallBackSipUri = remoteUser;
    	mFallBackNickname = accountNickName;
    	mFallBackEnableVideo  = video;

        int callDetailsId = -1;

        ISettingsCtrlActions settingsCtrl = getSettingsController();
        // Blocks the dial only when the settings feature check returns true, Wi-Fi is off, mobile
        // data is on, and is3GVoIPAllowed refuses the call.
        if (settingsCtrl != null && settingsCtrl.genbandEnabled() && !Utils.isWifiEnabled() && Utils.isMobileNetworkEnabled() && !is3GVoIPAllowed(false)) {
            Log.w(LOG_TAG, "3G calls are not allowed!");
        } else {
            boolean callHoldEnabled = false;   
            if (settingsCtrl != null) {
                // Hold handling is on unless the setting limits holding to when a native call is
                // connected, so a ringing native call only counts when this is true.
                callHoldEnabled = !settingsCtrl.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted);
            }
            
            boolean deviceReady = true;
            boolean isRinging = false;
            boolean isInProgress = false;

            IPhoneCtrlEvents phone = getPhoneController();
            if (phone != null) {
                isRinging = phone.isNativeCallRinging();
                isInProgress = phone.isNativeCallInProgress();  
            }

            // While a native phone call is in progress, or ringing with hold handling on, the
            // sound manager gets a null device and the dial goes ahead. Otherwise setDevice must
            // succeed or no call is made.
            if ((callHoldEnabled && isRinging) || isInProgress) { //call hold case only
                SipStackManager.getInstance().getSoundMgr().setNullDevice();
            } else {
                deviceReady = SipStackManager.getInstance().getSoundMgr().setDevice();
            }

            if (deviceReady) {
                callDetailsId  = CallManager_swig.makeCall(remoteUser, accountNickName, video);
            }
            // On a failed dial with no other calls left, the audio device is released so nothing
            // stays claimed.
            if (callDetailsId < 0) {        
                if (getPhoneController().getCallListCopy().size() < 1) {
                    SipStackManager.getInstance().getSoundMgr().setNoDevice();
                }

                if (callDetailsId < -1) {
                    res = callDetailsId;
                }
            } else {
                mDialedWithVideo = video;
                mDialedWithVideoPrevCallId = -1;
                // Remembers the first existing call so that the video auto-start in the handler is
                // applied only to a different, newly created call.
                if (getPhoneController().getCallCount() > 0) {
                    mDialedWithVideoPrevCallId = getPhoneController().getCallListCopy().get(0).getCallId();
                }                
                res = 1;
            }
        }        

        return res;
    }

    public boolean getVideoRxProcessed() {
        return CallManager_swig.getVideoRxProcessed();
    }

    public boolean getRxProcessed() {
        return CallManager_swig.getRxProcessed();
    }

    public boolean callDisposition(int callId, int decline, String text) { 
        return (CallManager_swig.callDisposition(callId, decline, text));
    }

    /**
     * The text reaches the native layer only when decline equals the ordinal of pushCell. For
     * every other mode it is replaced by null.
     */
    public boolean incomingCallDisposition(int callId, int decline, String text) { 
        return (CallManager_swig.callDisposition(callId, decline, 
                decline == ECallDispositionMode.pushCell.ordinal() ? text : null));
    }

    /**
     * Places no call. It only posts MSG_OUTGOING_CALL with id -1, so observers receive
     * STATE_ATTEMPT_OUTCALL for the URI.
     */
    public void makeOutboundCall(String dialedUri, String accountNickName) {
        Log.i(LOG_TAG, "makeOutboundCall: " +dialedUri);
        Log.printlnSimplified(android.util.Log.INFO, "Call", "makeOutboundCall: " + dialedUri);
        mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_OUTGOING_CALL, -1, 0, dialedUri));
    }

    /**
     * Returns true whatever the native disconnect does, so callers cannot detect a failed split.
     */
    public boolean splitConference(int callIdToSplit, int callIdToRemainInConf) {
        Log.d(LOG_TAG, "splitConference: "+callIdToSplit + " " + callIdToRemainInConf);        	
        Log.printlnSimplified(android.util.Log.INFO, "Call", "splitConference: " 
                + callIdToSplit + " " + callIdToRemainInConf);
        CallManager_swig.disconnectFromConference(callIdToSplit, callIdToRemainInConf); 
        return true;
    }

    /**
     * Notifies observers synchronously on the caller's thread, bypassing the handler, with id -1
     * and an empty URI.
     */
    public void resetCalls() {
        CallData data = new CallData(-1, "");
        fireOnCallStateChange(ECallStates.STATE_RESET, data);
        return;
    }

    /**
     * Checks in order: settings must exist, AllowVoipCalls must be on, and the primary account
     * must exist and allow both 3G and VoIP calls. Any failure yields false.
     */
    private boolean is3GVoIPAllowed(boolean checkAll) {
        boolean voipAllowed = true;

        ISettingsCtrlActions settings = getSettingsController();          

        if(settings == null){
            voipAllowed = false;
            Log.e(LOG_TAG, "settings is null!");
        } else if (!settings.getBool(ESetting.AllowVoipCalls) ) {
            voipAllowed = false;
            Log.i(LOG_TAG, "VoIP on Cell is not allowed!");
        } else {
            //accounts level
            IAccountsCtrlActions accountCtrl = mController.getAccountsCtrl().getEvents();
            if(accountCtrl != null){               

                Account acc =  accountCtrl.getPrimaryAccount();
                if (acc == null) {
                    voipAllowed = false;
                    Log.w(LOG_TAG, "No primary account!");                  
                } else if (!acc.getAllow3gCallAcc()) {
                    voipAllowed = false;
                    Log.w(LOG_TAG, "Using 3G is not enabled!");                   
                } else if (!acc.getAllowVoipCallAcc()) {
                    voipAllowed = false;
                    Log.i(LOG_TAG, "VoIP on Cell is not allowed on this account!");                   
                }
            } else{
                voipAllowed = false;
                Log.e(LOG_TAG, "accountCtrl is null!");
            }
        }

        return voipAllowed;
    }
    
    /** CALLBACK FUNCTION */
    private void OnCallState(int state, int callId, String accontName, String remoteUri, int statusCode, String statusText, String callInfo) {
        Log.i(LOG_TAG, "OnCallState - enter status: " + state + " callId " + callId + " nickname " + accontName + " remoteUri " + remoteUri
        		+" Reason "+ statusCode + " " + statusText+" callInfo "+callInfo);
        
        ECallStates callState = ECallStates.STATE_NULL;
        CallData call = getPhoneController().getCall(callId);

        // -1 is reported by the native layer for a disconnected call
        if (state == -1) {

            Log.i(LOG_TAG, "OnCallState: call disconnected");        	
            if(call == null) {
                return;
            }
            // Native disconnects can arrive more than once. Only the first one goes on; it is
            // marked below so later repeats return here.
            if (call.disconnectedProcessed()) {
                Log.i(LOG_TAG, "OnCallState: disconnected event already handled");
                return;
            }
            callState = ECallStates.STATE_DISCONNECTED;
        } else {
            // Every non -1 code is mapped by ECallStates.lookup; unknown codes depend on that
            // lookup.
            callState = ECallStates.lookup(state);
        }

        if(call != null) {
            if(callState == ECallStates.STATE_DISCONNECTED){
                // A 488 disconnect on a call in SRTP SAVP mode triggers an automatic redial as AVP
                // with the parameters saved by the last dial.
                if (statusCode == 488 && call.isSRTPInSAVPMode()) {
                    Log.d(LOG_TAG, " reDialAsAVP - status is " + reDialAsAVP(mFallBackSipUri,mFallBackNickname, mFallBackEnableVideo));
                }
                call.setDisconnectedProcessed(true);
                // Frees any music-on-hold player or tones tied to the call that just ended.
                advisePlayerOnHoldStop(callId);
            }
        }

        //initialize call object not rely on controller
        CallData call_obj = new CallData(callId, remoteUri);	                
        call_obj.setCallState(callState);
        if (call_obj.getCallState() == ECallStates.STATE_CALLING) {
            // Direction 0 is set only for calls seen in STATE_CALLING; other states leave the
            // CallData default.
            call_obj.setDirection(0);
        }
        
        call_obj.setStatusCode(statusCode);
        call_obj.setAccountNickname( accontName);
        // Example: "Declined (extra)" becomes "Declined " with its trailing space kept. A text
        // that starts with '(' gives pos 0 and is kept whole.
        int pos = statusText.indexOf('(');
        if (pos > 0) { // keep only the text before the first '('
            statusText = statusText.substring(0,pos);
        }
        call_obj.setStatusText(statusText);      
        call_obj.setCallInfo(callInfo);

        // arg2 is 0 here and 1 from the media-state path, but the handler reads only msg.obj for
        // this code.
        mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_CALL_STATE, callId,0,call_obj));
    }

    /**
     * Runs on the native thread. The hold cases below each set a state and drive the MoH player;
     * the default case treats the media as active.
     */
    private void OnCallMediaState(int media_status, int video_status, int callId, String accontName, String mediaCodec, int is_encrypted) {
        Log.d(LOG_TAG, "OnCallMediaState - call " + callId + " nickname " + accontName  
                + " media_status " + media_status + " mediaCodec " +  mediaCodec
        		+" srtp "+ is_encrypted + " moh1 = " + mFirstMoHcallId + " moh2 = " + mSecondMoHcallId);

        // The snapshot has an empty remote URI; observers must take the URI from their own record
        // of the call.
        CallData call_obj = new CallData(callId, "");	                

        call_obj.setAccountNickname( accontName);
        boolean callFound = true;
        if (media_status == 4) { // media problem
            Log.e(LOG_TAG, "Call media problem " + media_status);
            Log.printlnSimplified(android.util.Log.INFO, "Call", "Call media problem " + media_status);
            advisePlayerOnHoldStop(callId);
            return;
        } else if (media_status == 5) { // double hold
            Log.d(LOG_TAG, "Double Hold");
            Log.printlnSimplified(android.util.Log.INFO, "Call", "Double Hold");
            call_obj.setRemoteHold(true);                   
            call_obj.setCallState(ECallStates.STATE_ON_HOLD);
            advisePlayerOnHoldStop(callId);
        } else if (media_status == 2) { // local hold
            Log.d(LOG_TAG, "Local hold");
            Log.printlnSimplified(android.util.Log.INFO, "Call", "Local hold");
            call_obj.setCallState(ECallStates.STATE_ON_HOLD);
            advisePlayerOnHoldStart();
        } else if (media_status == 3) { // remote hold
            Log.d(LOG_TAG, "Remote Hold"); 
            Log.printlnSimplified(android.util.Log.INFO, "Call", "Remote Hold");
            call_obj.setRemoteHold(true); 
            call_obj.setCallState(ECallStates.STATE_CONFIRMED);
        } else {   
            // For any other media status the call is looked up in the controller list. Only this
            // branch can end without posting, when the id is unknown.
            List<CallData> calls = getPhoneController().getCallListCopy();
            CallData call_copy = null;
            Log.d(LOG_TAG, "Num: " + calls.size() + " " +  callId);
            callFound = false;
            for (CallData c: calls) {                        
                Log.d(LOG_TAG, "ID: "+c.getCallId());
                if (c.getCallId() == callId) {
                    Log.i(LOG_TAG, "Expected: found record");
                    call_copy = c;
                    callFound = true;
                    break;
                }
            }

            // A call the controller still has as early stays early; otherwise active media means
            // confirmed.
            if (call_copy != null && call_copy.getCallState() == ECallStates.STATE_EARLY) {
                call_obj.setCallState(ECallStates.STATE_EARLY);
            } else {
                call_obj.setCallState(ECallStates.STATE_CONFIRMED);
            }
            SoundManager sm = SipStackManager.getInstance().getSoundMgr();
            // Brings the native mute in line with the controller's mute flag whenever media
            // becomes active, but only while a sound manager exists.
            boolean mute_state = getPhoneController().isMicrophoneMuted();
            if (sm != null && mute_state != isMicrophoneMuted())
                setMicrophoneMute(mute_state);
            // Media resuming on a call that holds a MoH slot stops that player and frees the slot.
            if (isPlayerExistForCallId(callId)) {
                advisePlayerOnHoldStop(callId);
            }
        }
        // Video status values 3 and 5 both mark the call's video as held by the remote side.
        if (video_status == 3 || video_status == 5) {
            call_obj.setVideoRemoteHold(true);
        }

        // Only the first matching codec name is rewritten because of the else-if chain. Example:
        // "PCMU8000" becomes "G711u", and any text around the match is kept.
        if (mediaCodec.contains("PCMU8000")) {
            mediaCodec = mediaCodec.replace("PCMU8000", "G711u");
        } else if (mediaCodec.contains("PCMA8000")) {
            mediaCodec = mediaCodec.replace("PCMA8000", "G711a");
        } else if (mediaCodec.contains("SILK8000")) {
            mediaCodec = mediaCodec.replace("SILK8000", "SILK-NB");
        } else if (mediaCodec.contains("SILK16000")) {
            mediaCodec = mediaCodec.replace("SILK16000", "SILK-WB");
        } else if (mediaCodec.contains("SILK24000")) {
            mediaCodec = mediaCodec.replace("SILK24000", "SILK-SWB");
        } else if (mediaCodec.contains("G72216000")) {
            mediaCodec = mediaCodec.replace("G72216000", "G722-WB");
        } else if (mediaCodec.contains("iLBC8000")) {
            mediaCodec = mediaCodec.replace("iLBC8000", "iLBC");
        } else if (mediaCodec.contains("G7298000")) {
            mediaCodec = mediaCodec.replace("G7298000", "G729");
        } else if (mediaCodec.contains("GSM8000")) {
            mediaCodec = mediaCodec.replace("GSM8000", "GSM" );
        }

        call_obj.setMediaCodec(mediaCodec);

        // Any non-zero native value counts as encrypted.
        if (is_encrypted == 0){
        	call_obj.setIsEncrypted(false);
        } else {
        	call_obj.setIsEncrypted(true);
        }

        Log.d(LOG_TAG, "OnCallMediaState - call " + callId +" updated media_status "+media_status );
        Log.printlnSimplified(android.util.Log.INFO, "Call", "call " + callId + 
                " updated media_status "+media_status );

        // Hold cases always post, a media problem has already returned, and the active-media case
        // posts only when the call is in the controller list.
        if (callFound) {
            Log.i(LOG_TAG, "found. Update");

            //Fire new Message to update UI
            mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_CALL_STATE, callId, 1,call_obj));

        }
    }

    /**
     * Passes the native call id and direction through the handler to log observers as an index and
     * record value.
     */
    private void OnSupressCallLog(int sip_call_id, int dir) {
        Log.d(LOG_TAG, "OnSupressCallLog - call " + sip_call_id);
        mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_CALL_LOG, sip_call_id, dir, null));
    }

    private void OnIncomingDtmf(int id, int dtmf) {
        Log.i(LOG_TAG, "OnIncomingDtmf() dtmf: " + dtmf + " callId: " + id);
        mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_INCOMING_DTMF, 
                id, dtmf, null));
    }

    /**
     * Runs on the native thread. It builds the incoming-call snapshot with the account nickname
     * and Call-Info and posts it for delivery as STATE_INCOMING.
     */
    private void OnIncoming(int callId, String remoteUri, int accountId, String accontName, String callInfo) {
        Log.i(LOG_TAG, "OnIncoming() remoteUri: " + remoteUri + " callId: " + callId);
        Log.i(LOG_TAG, "Account: " + accontName + " " + accountId);
        Log.i(LOG_TAG, "Account: callInfo "+callInfo);
        Log.printlnSimplified(android.util.Log.INFO, "Call", "incoming call - remoteUri: " + remoteUri 
                + " callId: " + callId + ", Account: "
        		+ accontName + " " + accountId + ", Account: Call-Info " + callInfo);
        
        CallData cd = new CallData(callId, remoteUri);
        cd.setAccountNickname(accontName);
        cd.setCallInfo(callInfo);
        mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_INCOMING_CALL, callId, 0, cd));
    }

    /**
     * Public and synchronous: it fires on the caller's thread, not through mCallHandler.
     */
    public void OnCallVideoState(CallData call) {
        Log.d(LOG_TAG, "OnCallVideoState - call " + call.getCallId() + " state "+call.getVideoData().getState().name());
        Log.printlnSimplified(android.util.Log.INFO, "Call", "call video state - call " 
                + call.getCallId() + " state "+call.getVideoData().getState().name());
        
        // Skips the event when auto-start was never set, the last event is VideoStopped, video was
        // rejected, and no video dial is pending. That is the audio call that reports a stop
        // before any video.
        if (call.getVideoData().getCaptureAutoStart() == null
                && call.getVideoData().getLastEvent() == CallData.EVideoEvent.VideoStopped
                && call.getVideoData().getRejected() && !mDialedWithVideo) {
            //do not process event when VideoStopped comes as the first video event for an audio call
        } else {
            fireOnCallVideoStateChange(call.getVideoData().getState(), call);
        }
    }

    private void OnDisconnected(int calln, String remoteParty) {
        Log.i(LOG_TAG, "Number of sessions is " +calln);
        Log.printlnSimplified(android.util.Log.INFO, "Call", "Number of sessions is " + calln);
    }

    private void onCallStatReceived(int statisticCount) {

        Log.i(LOG_TAG, "Number of packages in this call is: " +statisticCount);
        Log.printlnSimplified(android.util.Log.INFO, "Call", "Number of packages in this call is: " + statisticCount);
    }

    /**
     * Marks only the first call in the list copy with the source id as being replaced; unknown ids
     * change nothing.
     */
    private void OnTransferRequest(int sourceCallId, String remoteParty) {

        Log.i(LOG_TAG, "OnTransferRequest remoteUri: " + remoteParty + " callId: " + sourceCallId);
        for (CallData call : getPhoneController().getCallListCopy()) {
            if(call.getCallId() == sourceCallId){
                Log.i(LOG_TAG, "Call " +sourceCallId  + " is being replaced");
                call.setCallBeingReplaced(true);
                break;
            }
        }       
    }

    private void OnRedirected(int sourceCallId, String remoteParty) {

        Log.i(LOG_TAG, "OnRedirected remoteUser: " + remoteParty + " callId: " + sourceCallId);
    }
    
    private void OnTransferStatus(int callId, int statusCode) {
        Log.i(LOG_TAG, "OnTransferStatus statusCode: " + statusCode + " callId: " + callId);       
        
        // Status codes of 400 and above also post a user message built from two resource strings
        // and the code. Observers get the transfer status for every code.
        if (statusCode >= 400) {
            String refer_status;
            refer_status = Utils.getResourceString("tPhoneTabTransferComplete") + "\n";
            refer_status += Utils.getResourceString("tPhoneTabCallFailed");
            refer_status +=  " " + statusCode;
            Bundle data = new Bundle();
            data.putString("message", refer_status);
            // Sent through mUiHandler, which reads the text back from the Bundle key "message".
            Message msg = mUiHandler.obtainMessage(MSG_DISPLAY_MESSAGE, 0, 0);
            msg.setData(data);
            mUiHandler.sendMessage(msg);
        }

        fireOnTransferStatus(callId, statusCode);
    }
        
    /**
     * Static so the native layer can read it without an instance. It returns 0 when no sound
     * manager is available.
     */
    public static int getAudioSource() {
        Log.i(LOG_TAG, "getAudioSource");
        int source = 0;
        SoundManager sm = SipStackManager.getInstance().getSoundMgr();
        if (sm != null) {
        	source = sm.getAudioSource();
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null, using default value: " + source);
        }
        Log.d(LOG_TAG, "Audio source: " + source);
        Log.printlnSimplified(android.util.Log.INFO, "Call", "Audio source: " + source);
        return source;
    }

    /**
     * Does nothing, not even logging, when the sound manager is missing.
     */
    public static void setAudioSource(int source) {
        Log.i(LOG_TAG, "setAudioSource");
        SoundManager sm = SipStackManager.getInstance().getSoundMgr();
        if (sm != null) {
            sm.setAudioSource(source);
            Log.d(LOG_TAG, "Audio source set to: " + source);
            Log.printlnSimplified(android.util.Log.INFO, "Call", "Audio source set to: " + source);
        }
    }

    /**
     * Returns 0 when no sound manager exists, otherwise the stream the sound manager reports.
     */
    public static int getPlaybackStream() {
        Log.i(LOG_TAG, "getPlaybackStream");
        int stream = 0;
        SoundManager sm = SipStackManager.getInstance().getSoundMgr();
        if (sm != null) {
            stream = sm.getPlaybackStream();
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null, using default value: " + stream);
        }
        Log.d(LOG_TAG, "Playback stream: " + stream);
        Log.printlnSimplified(android.util.Log.INFO, "Call", "Playback stream: " + stream);
        return stream;
    }
    
    /**
     * Delegates call audio setup to the sound manager; without one it only logs an error.
     */
    public static void initAudioForCall() {
        Log.i(LOG_TAG, "Setting up audio for call");
        SoundManager sm = SipStackManager.getInstance().getSoundMgr();
        if (sm != null) {
            sm.initAudioForCall();
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
    }

    /**
     * Counterpart of initAudioForCall, likewise only logged when no sound manager exists.
     */
    public static void restoreAudioForCall() {
        Log.i(LOG_TAG, "Restoring settings after call");
        SoundManager sm = SipStackManager.getInstance().getSoundMgr();
        if (sm != null) {
            sm.restoreAudioForCall();
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
    }
    
    public static void unsetAudioForCallWithBluetooth() {
        Log.i(LOG_TAG, "CM: unsetAudioForCallWithBluetooth");
        SoundManager sm = SipStackManager.getInstance().getSoundMgr();
        if (sm != null) {
            sm.unsetAudioForCallWithBluetooth();
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
    }

    /**
     * The audio-processing getters below all return false or 0 when there is no sound manager.
     */
    public static boolean isNoiseReductionEnabled() {
        boolean res = false;
        SoundManager sm = SipStackManager.getInstance().getSoundMgr();
        if (sm != null) {
            res = sm.isNoiseReductionEnabled();
            Log.d(LOG_TAG, "isNoiseReductionEnabled =" + res);
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return res;
    }

    public static boolean isAutoGainControlEnabled() {
        boolean res = false;
        SoundManager sm = SipStackManager.getInstance().getSoundMgr();
        if (sm != null) {
            res = sm.isAutoGainControlEnabled();
            Log.d(LOG_TAG, "isAutoGainControlEnabled = " + res);
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return res;
    }		
	
    public static boolean isEchoCancelationEnabled() {
        boolean res = false;
        SoundManager sm = SipStackManager.getInstance().getSoundMgr();
        if (sm != null) {
            res = sm.isEchoCancelationEnabled();
            Log.d(LOG_TAG, "isEchoCancelationEnabled = " + res);
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return res;
    }	
    
    public static boolean isLowLatencyControlEnabled() {
        boolean res = false;
        SoundManager sm = SipStackManager.getInstance().getSoundMgr();
        if (sm != null) {
            res = sm.isLowLatencyControlEnabled();
            Log.d(LOG_TAG, "isLowLatencyControlEnabled = " + res);
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return res;
    }
    
    /**
     * The value comes from a static SoundManager method, but it is read only when an instance
     * exists; otherwise 0 is returned.
     */
    public static int getLowLatencySampleRate() {
        int res = 0;
        SoundManager sm = SipStackManager.getInstance().getSoundMgr();
        if (sm != null) {
            res = SoundManager.getLowLatencySampleRate();
            Log.d(LOG_TAG, "getLowLatencySampleRate = " + res);
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return res;
    }
    
    public static int getLowLatencyBufferSize() {
        int res = 0;
        SoundManager sm = SipStackManager.getInstance().getSoundMgr();
        if (sm != null) {
            res = SoundManager.getLowLatencyBufferSize();
            Log.d(LOG_TAG, "getLowLatencyBufferSize = " + res);
        } else {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return res;
    }
    
    /**
     * Returns 1 on success or when the device check in Utils makes it skip the test. Otherwise it
     * opens the recorder with the current audio source, starts and stops it once, and returns 0
     * after any exception, showing a centered toast.
     */
    public static int testAudioRecord(int sampleRate, int channels, int fmt) {
        AudioRecord audioRecord = null;  
        int bufferSize = 0;
        int result = 1;
        if (!Utils.isSamsung()) {
            Log.i(LOG_TAG, "testAudioRecord before setting recording stream");
            try {
                bufferSize = AudioRecord.getMinBufferSize(sampleRate, channels, fmt); 
                if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                    Log.e(LOG_TAG, "getMinBufferSize failed");
                }                 
                audioRecord = new AudioRecord(getAudioSource(), sampleRate, channels, fmt, bufferSize);

                audioRecord.startRecording();
                audioRecord.stop();
                audioRecord.release();  
            } catch (Exception e) {                
                String testFailedMsg;
                result = 0;
                Log.e(LOG_TAG, "testAudioRecord failed", e); 
                // The recorder is released on failure too, so the microphone is not left held.
                if (audioRecord != null) {
                    audioRecord.release();
                }
                testFailedMsg = new String("Audio Failure\n");
                testFailedMsg += "Please ensure other voice recording apps are not running.";
                Toast toast = Toast.makeText(Utils.getContext(), testFailedMsg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        return result;
    }
    
    /**
     * Only builds a mono 16-bit recorder from the microphone at the given rate, without recording.
     * Any exception gives false, and the finally block releases the recorder on both paths.
     */
    public static boolean isSampleRateValid(int sampleRate) {
        AudioRecord audioRecord = null;  
        boolean result = true;
        int channels = AudioFormat.CHANNEL_IN_MONO; //TODO: maybe move these params to function
        int fmt = AudioFormat.ENCODING_PCM_16BIT;
        try {
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channels, fmt); 
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channels, fmt, bufferSize);
            Log.i(LOG_TAG, "isSampleRateValid suggested bufferSize: " + bufferSize);
        } catch (Exception e) {                
            result = false;
            Log.e(LOG_TAG, "isSampleRateValid failed", e); 
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
        return result;
    }

    @Override
    public void attachObserver(ICallStateObserver observer) {
        Log.d(LOG_TAG, "attachObserver CallState");
        m_observableAdapter.attachObserver(observer);
    }

    @Override
    public void detachObserver(ICallStateObserver observer) {
        Log.d(LOG_TAG, "detachObserver CallState");
        m_observableAdapter.detachObserver(observer);
    }

    /**
     * Runs the action once for each attached call-state observer through the delegate.
     */
    public void notifyObserver(INotificationAction<ICallStateObserver> action) {
        m_observableAdapter.notifyObserver(action);
    }

    /**
     * Log observers get their own list, so call-state observers never receive OnLogChange.
     */
    public void attachLogObserver(ILogObserver observer) {
        Log.d(LOG_TAG, "attachObserver CallState");
        m_logObservableAdapter.attachObserver(observer);
    }

    public void detachLogObserver(ILogObserver observer) {
        Log.d(LOG_TAG, "detachObserver CallState");
        m_logObservableAdapter.detachObserver(observer);
    }

    public void notifyLogObserver(INotificationAction<ILogObserver> action) {
        m_logObservableAdapter.notifyObserver(action);
    }

    /**
     * The fire methods below wrap one observer callback each. They run on whichever thread calls
     * them: the handler thread for native events, or the caller for resetCalls and
     * OnCallVideoStateChange.
     */
    void fireOnCallStateChange(final ECallStates newState, final CallData callData) {
        notifyObserver(new INotificationAction<ICallStateObserver>() {
            @Override
            public void execute(ICallStateObserver observer) {
                observer.OnCallStateChange(newState, callData);
            }
        });
    }

    void fireOnCallLogChange(final int index, final int rec) {
        notifyLogObserver(new INotificationAction<ILogObserver>() {
            @Override
            public void execute(ILogObserver observer) {
                observer.OnLogChange(index, rec);
            }
        });
    }

    void fireOnIncomingDtmf(final int id, final int dtmf) {
        notifyObserver(new INotificationAction<ICallStateObserver>() {
            @Override
            public void execute(ICallStateObserver observer) {
                observer.OnIncomingDtmf(id, dtmf);
            }
        });
    }

    /**
     * The id is not passed on; observers see only the CallData with STATE_ATTEMPT_OUTCALL.
     */
    void fireOnOutgoingCall(final int id, final CallData callData) {
        notifyObserver(new INotificationAction<ICallStateObserver>() {
            @Override
            public void execute(ICallStateObserver observer) {
                observer.OnCallStateChange(ECallStates.STATE_ATTEMPT_OUTCALL, callData);
            }
        });
    }

    void fireOnCallVideoStateChange(final CallData.EVideoState videoState, final CallData callData) {
        notifyObserver(new INotificationAction<ICallStateObserver>() {
            @Override
            public void execute(ICallStateObserver observer) {
                observer.OnCallVideoStateChange(videoState, callData);
            }
        });
    }

    /**
     * Display messages go to call-state observers, not to a separate UI listener.
     */
    void fireDisplayMessage(final String message) {
        notifyObserver(new INotificationAction<ICallStateObserver>() {
            @Override
            public void execute(ICallStateObserver observer) {
                observer.displayMessage(message);
            }
        });
    }

    void fireOnTransferStatus(final int callId, final int statusCode) {
        notifyObserver(new INotificationAction<ICallStateObserver>() {
            @Override
            public void execute(ICallStateObserver observer) {
                observer.OnTransferStatus(callId, statusCode);
            }
        });
    }

    public IGenericContext getGenericContext() {
        return this;
    }

    /**
     * Runs the Runnable on mCallHandler's thread, after any call messages already queued.
     */
    public void Post(Runnable each) {
        mCallHandler.post(each);
    }
    
    /**
     * The text must parse as an integer from 0 to 8; a non-numeric string throws
     * NumberFormatException. A false native result is logged as an error.
     */
    public void setCodecModeTest(int codecMode, String modeStr) {
        int mode = Integer.parseInt(modeStr);
        if (mode >= 9 || mode < 0) {
            Log.w(LOG_TAG,"Invalid mode " + modeStr);
            Log.printlnSimplified(android.util.Log.INFO, "Call", "Invalid codec mode " + modeStr);
            return;
        }
        if (CallManager_swig.setCodecMode(codecMode, mode)) {
            Log.i(LOG_TAG, "Codec mode changed to " + modeStr);
            Log.printlnSimplified(android.util.Log.INFO, "Call", "Codec mode changed to " + modeStr);
        } else {
            Log.e(LOG_TAG, "Unable to change codec mode " + modeStr);
            Log.printlnSimplified(android.util.Log.ERROR, "Call", "Unable to change codec mode " + modeStr);
        }
    }

    //-------SOUND Manager
    public void startAudioTest(AudioCaptureDevice device){ 
        // Remembers the device so that setTxLevel and getTxLevel apply only to it, then connects
        // conference slot 0 to itself and applies the stored level.
        currentDevice = device;
        CallManager_swig.confConnect(AUDIO_TEST_SLOT, AUDIO_TEST_SLOT);
        currentLevel = getTxLevel(currentDevice);
        Log.i(LOG_TAG, "current level = " + currentLevel );
        CallManager_swig.setTxLevel(AUDIO_TEST_SLOT, currentLevel);
    }
    
    public void stopAudioTest(AudioCaptureDevice device){
         // Clearing the device makes later level requests fall back, before the slot is
         // disconnected.
         currentDevice = null;
         CallManager_swig.confDisconnect(AUDIO_TEST_SLOT, AUDIO_TEST_SLOT);
    }
    
    /**
     * Example: a test on MIC with setTxLevel(MIC, 11) returns false for being out of range.
     * setTxLevel(MIC, 7) stores 7 only if the native call accepts it, and any HEADSET request is
     * refused.
     */
    public boolean setTxLevel(AudioCaptureDevice device, int txLevel) {
        if (currentDevice == null || device.ordinal() != currentDevice.ordinal()) {
           return false;
        } else if (txLevel > CallManager.AUDIOGAIN_MAX_LEVEL || txLevel < CallManager.AUDIOGAIN_MIN_LEVEL) {
            return false;
        }
        if (CallManager_swig.setTxLevel(AUDIO_TEST_SLOT, txLevel)) {
            txLevels[currentDevice.ordinal()] = txLevel;
            return true;
        }
        return false;
    }

    /**
     * Returns the stored level only for the device under test; every other device, or no test,
     * gives 1.
     */
    public int getTxLevel(AudioCaptureDevice device) {
        return (currentDevice != null && currentDevice.ordinal() == device.ordinal()) ?
                        txLevels[currentDevice.ordinal()] : CallManager.AUDIOGAIN_MIN_LEVEL;
    }
    
    /**
     * Live level from the native slot for the device under test, or -1 otherwise.
     */
    public int getCurrentTxLevel(AudioCaptureDevice device) {
        return (currentDevice != null && currentDevice.ordinal() == device.ordinal()) ?
                        CallManager_swig.getCurrentTxLevel(AUDIO_TEST_SLOT) : -1;
    }
    
    public String getCallStatistics(int callId) {
        return CallManager_swig.getCallStats(callId);
    }

    public void initVQmon(int stationType, int paType, int siteId, int sigPort){
    	SipMain_swig.setVqMonOptions(stationType, paType, siteId, sigPort);
    }
    
    public void onVQmonAlert(int callId, String report){
    	
    }
    
    /**
     * Requires setController to have been called; the phone controller handles the alert.
     */
    public void onVQmonAlert(int callId, int alertId, int rFactor, String report){
    	IPhoneCtrlEvents actions = mController.getPhoneCtrl().getEvents(); 
    
    	actions.handleVQmonAlert(callId, alertId, rFactor, report);
    }
    
    public String getVQmonFinalReport(int callId) {
    	return CallManager_swig.getVqmonFinalReprot(callId);
    }
        
    public static int getAudioApiType(){
    	int audioApiType = 0;
    	SoundManager sm = SipStackManager.getInstance().getSoundMgr();
        if (sm != null) {
        	audioApiType = sm.getAudioApiType();
        }
        else {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
    	return audioApiType;
    }
   
   public static int getAECMode(){
	   int aecMode = 0;
	   SoundManager sm = SipStackManager.getInstance().getSoundMgr();
       if (sm != null) {
    	   aecMode = sm.getAECMode();
       }
       else {
           Log.e(LOG_TAG, "SoundManager instance is null");
       }
       return aecMode;
   }

	public boolean isAudioActiveForCall(int callId)
	{
		return CallManager_swig.isAudioMediaActiveForCall(callId);
	}
	
	//TODO Move everything related to MoH to its separate class.  
    private static boolean gFeatureMusicOnHold  = true;
    /**
     * Fixed feature switches. With the defaults, music on hold and sending it are on and
     * native-call interruption is off, so the guard in the MoH methods never returns early.
     */
    private static boolean gFeatureNativeCallInterruption  = false;
    
    private static boolean gFeatureSendMusicOnHold = true;  
    /**
     * Set when an announcement is scheduled. scheduleHoldPlayerReplay clears it while scheduling
     * the player one more time after the tones.
     */
    private static boolean _onHoldPlayerDoubleTalk = false;
    
    /**
     * Copies hold.wav, then the interrupt file for the current language saved as interrupt.wav.
     * Example: language "de" tries interrupt_de.wav and, if that asset cannot be copied, falls
     * back to interrupt_en.wav.
     */
    private void setMusicOnHoldResource() {                 

    	if (!gFeatureMusicOnHold) {
    		Log.i(LOG_TAG, "MusicOnHoldResource feature disabled");
    	} else {
    		CopyMoHFile("hold.wav", "hold.wav");
    		String language = Locale.getDefault().getLanguage();
    		String fileName =  "interrupt_" + language + ".wav";
    		if(!CopyMoHFile(fileName, "interrupt.wav")){
    			if (CopyMoHFile("interrupt_en.wav", "interrupt.wav")){
    				Log.i(LOG_TAG, "MusicOnHoldResource absent language = " 
    						+ language + "will be used default");
    			}
    		}       
    	}
    }

    /**
     * Copies one asset into the app's files directory through the MDM file utilities. Any
     * IOException, such as a missing asset, gives false.
     */
    boolean CopyMoHFile(String aFileName, String fileName)
    {
    	Log.i(LOG_TAG, "setMusicOnHoldResource " + aFileName);
    	AssetManager assetManager = Utils.getResources().getAssets();
    	InputStream in = null;
    	OutputStream out = null;
    	boolean result = true;
    	try {
    		in = assetManager.open(aFileName);
    		String extStorageDirectory = Utils.getContext().getFilesDir().getAbsolutePath();
            MdmFileUtils mdmUtil = MdmUtils.getAppropriateFileUtils();
            File outfile = mdmUtil.newFile(extStorageDirectory + File.separator + fileName);
    		out = mdmUtil.getFileOutputStream(outfile);
            copyFile(in, out);
    		in.close();
    		in = null;
    		out.flush();
    		out.close();
    		out = null;
    	} catch(IOException e) {
    		Log.e("tag", "Failed to copy asset file: " + e);
    		result = false;
    	}
    	return result;

    }   
    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
    	byte[] buffer = new byte[1024];
    	int read;
    	while((read = in.read(buffer)) != -1){
    		out.write(buffer, 0, read);
    	}
    }
    /**
     * Chooses interrupt.wav only during a native-call interruption with the feature on and
     * Announcement mode; otherwise hold.wav. It tells the native player whether announcement mode
     * applies.
     */
    private void initOnHoldPlayer () {
    	if (!gFeatureNativeCallInterruption && !gFeatureSendMusicOnHold) 
    		return;

    	String preFilePath  = Utils.getContext().getFilesDir().getAbsolutePath() + File.separator;
    	boolean inInterruption = isNativeInterruption();
    	String fileName = "";
    	boolean announcementMode = false;

    	ISettingsCtrlActions settings = getSettingsController();

    	ENativeCallInterruption interruptionMode = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
    	Boolean sendMusicOnHold = settings.getBool(ESetting.PlayMusicOnHold);
    	if(inInterruption && gFeatureNativeCallInterruption && (interruptionMode == ENativeCallInterruption.Announcement)){
			fileName = preFilePath + "interrupt.wav"; 
			announcementMode = true;
		}
		else {
			fileName = preFilePath + "hold.wav";
		}

    	Log.i(LOG_TAG, "initOnHoldPlayer: file name: " + fileName);
        CallManager_swig.initOnHoldPlayer(fileName, announcementMode);
	}

	private boolean  isNativeInterruption() {
		return getPhoneController().isNativeCallInProgress();
	}

	/**
	 * Runs on local hold. It prepares native tones and the player as needed, then schedules one
	 * delayed start: tones after 1 s in Tones mode, player after 1 + 1 = 2 s in Announcement mode,
	 * or music after 1 s when no native call is active.
	 */
	public void advisePlayerOnHoldStart()
	{  
		Log.i(LOG_TAG, "advisePlayerOnHoldStart ");

		if (!gFeatureNativeCallInterruption && !gFeatureSendMusicOnHold) 
			return;

		boolean inInterruption = false;

		inInterruption = isNativeInterruption();
		
    	ISettingsCtrlActions settings = getSettingsController();    

		ENativeCallInterruption interruptionMode = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
		Boolean sendMusicOnHold = settings.getBool(ESetting.PlayMusicOnHold);

		if(gFeatureNativeCallInterruption){        
			if(inInterruption && interruptionMode != ENativeCallInterruption.Silence){
				Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> initOnHoldTones");
				CallManager_swig.initOnHoldTones();            	
			}
		}

		if(sendMusicOnHold || 
				(inInterruption && interruptionMode == ENativeCallInterruption.Announcement)){
			Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> initOnHoldPlayer");

			initOnHoldPlayer();        		
		}

		if(gFeatureNativeCallInterruption && inInterruption && interruptionMode == ENativeCallInterruption.Tones){
			Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> startCoHPlayerWithDelay");

			// startCoHPlayerWithDelay ignores any request while an earlier delayed start is still
			// pending.
			startCoHPlayerWithDelay(false, InitialDelay); 
		}

		if(gFeatureNativeCallInterruption && inInterruption && interruptionMode == ENativeCallInterruption.Announcement){
			Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> startCoHPlayerWithDelay");

			_onHoldPlayerDoubleTalk = true;//Prepare double toning mode
			startCoHPlayerWithDelay(true, InitialDelay + getTonesLength()); 
		}
		if(gFeatureSendMusicOnHold && !inInterruption && sendMusicOnHold) {
			Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> startCoHPlayerWithDelay");
            startCoHPlayerWithDelay(true, InitialDelay);
        }
	}

	/**
	 * True when exactly one MoH slot is in use. With both empty or both full it is true only when
	 * no calls remain, and then both slots are cleared. Example: first 3 and second -1 gives true.
	 */
	public synchronized boolean isTerminateCoHPlayerNeed() {
        Log.d(LOG_TAG, "isTerminateCoHPlayerNeed ");

        boolean ret = false;
        if((mFirstMoHcallId == -1 && mSecondMoHcallId != -1) || (mSecondMoHcallId == -1 && mFirstMoHcallId != -1)){
            // exactly one MoH call id is set
            ret = true;
        }else{
            if(getPhoneController().getCallCount() == 0){
                //handle case when it is the last call which is currently on hold 
                mSecondMoHcallId = -1;
                mFirstMoHcallId = -1;
                ret = true;            
            }
        }
        return ret;
    }

	/**
	 * Only calls that own a MoH slot are handled. Pending timers are cancelled first, then tones
	 * are stopped and, if applicable, the player is stopped and the slot freed.
	 */
	public void advisePlayerOnHoldStop(int callId)
	{            
		Log.i(LOG_TAG, "advisePlayerOnHoldStop  callid = " + callId);
		if (!gFeatureNativeCallInterruption && !gFeatureSendMusicOnHold)             
			return;
		if(!isPlayerExistForCallId(callId)) 
		{	
			Log.i(LOG_TAG, "advisePlayerOnHoldStop  no MoH player started for callid = " + callId);
			return;
		}

		ISettingsCtrlActions settings = getSettingsController();    

		ENativeCallInterruption interruptionMode = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
		Boolean sendMusicOnHold = settings.getBool(ESetting.PlayMusicOnHold);

		CancelDelayedStartOfCallOnHoldTimer();
		cancelCallOnHoldTimer();

		// Tones are stopped and torn down in every interruption mode except Silence.
		if(interruptionMode != ENativeCallInterruption.Silence){
			Log.i(LOG_TAG, "advisePlayerOnHoldStop: --> stopOnHoldTones");
			CallManager_swig.stopOnHoldTones();
			CallManager_swig.terminateOnHoldTones();
		}

		if(sendMusicOnHold || 
				interruptionMode == ENativeCallInterruption.Announcement){

			Log.i(LOG_TAG, "advisePlayerOnHoldStop: --> stopOnHoldPlayer mFirstMoHcallId= " + callId);
			if (callId != -1) {
				stopOnHoldPlayer(callId);
			}
			// The shared native player is torn down only when this release leaves no other held
			// call using it. Id -1 is passed to native as 0.
			if(isTerminateCoHPlayerNeed()) {
				CallManager_swig.terminateOnHoldPlayer(callId != -1 ? callId:0);
			}
			// Frees the slot so a later hold can claim it.
			resetMoHCallId(callId);
		}
	}

	/**
	 * Total tone cycle in whole seconds. Example with the defaults: (2*200 + 200 + 1000)/1000 =
	 * 1.6, truncated to 1.
	 */
	private int getTonesLength() {
        int toneslength = 0;

        toneslength = (int)((2.0*toneOn + toneOff + onHoldInterval)/1000.0);        
        return toneslength;
    }
	
	/**
	 * Parameters passed to the native tone generator. toneOn, toneOff and onHoldInterval are
	 * milliseconds, which getTonesLength turns into seconds.
	 */
	static int onHoldFreq1 = 850;
	static int onHoldFreq2 = 850;
	static int toneOn = 200;
	static int toneOff = 200;
	static int onHoldInterval = 1000;
	
	/**
	 * In seconds; startCoHPlayerWithDelay multiplies by 1000 for the Timer.
	 */
	static int BaseInterval = 5;
	static int InitialDelay = 1;
	
	/**
	 * Counts tone cycles that got a stop timer; in Announcement mode, stopCallOnHoldTones adds an
	 * extra request whenever it is a multiple of 9.
	 */
	private int _onHoldTonesCounter = 0;
	
	/** Starts call on hold tones and the timer that stops them */
	public void startCallOnHoldTones(int callId) {
		Log.i(LOG_TAG, "startCallOnHoldTones enter call_id = " + callId);

		// Native tones start before the slot check, so they begin even when the method then
		// returns because both MoH slots are taken.
		CallManager_swig.startCallOnHoldTones(callId, onHoldFreq1, onHoldFreq2, toneOn, toneOff);
	                
		synchronized (this) {
		if (mCallOnHoldTonesTimer != null) {
			Log.w(LOG_TAG, "mCallOnHoldTonesTimer already created!");
		} else {               
			// A call not yet tracked must claim a free slot. With both slots full nothing is
			// scheduled.
			if(!isPlayerExistForCallId(callId) && setMoHCallId(callId) == false)
				return;
            
			++_onHoldTonesCounter;
			
			int toneslength = getTonesLength();
			mCallOnHoldTonesTimer = new Timer();
			mCallOnHoldTonesTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The stop acts on mFirstMoHcallId, which need not be the callId this
						// method was given.
						stopCallOnHoldTones (mFirstMoHcallId);
					}
				}, toneslength * 1000);
		}
		}
	}

	private Timer mCallOnHoldTonesTimer = null;
	private Timer mDelayedStartOfCallOnHoldTimer = null;
	
	/**
	 * Synchronized because timer tasks, the stop path and the replay path all clear this timer.
	 */
	public synchronized void CancelDelayedStartOfCallOnHoldTimer() {
		Log.i(LOG_TAG, "CancelDelayedStartOfCallOnHoldTime");

		if (mDelayedStartOfCallOnHoldTimer != null) {
			mDelayedStartOfCallOnHoldTimer.purge();
			mDelayedStartOfCallOnHoldTimer.cancel();
			mDelayedStartOfCallOnHoldTimer = null;
		}	
	}

	/**
	 * Only one delayed start can be pending; a request while the timer exists is dropped with a
	 * warning.
	 */
	public synchronized void startCoHPlayerWithDelay(final boolean isMoHPlayer, int delay) {
		Log.i(LOG_TAG, "startCoHPlayerWithDelay isMoHPlayer = " + isMoHPlayer + " delay = " + delay);
		if (mDelayedStartOfCallOnHoldTimer != null) {
			Log.w(LOG_TAG, "MoH delay timer already created!");
		} else {
            TimerTask task = isMoHPlayer ? new TimerTask() {
                @Override
                public void run() {
                    int mohCallId;
                    // Clearing the timer first lets code started by this task schedule the next
                    // delayed start.
                    CancelDelayedStartOfCallOnHoldTimer();
                    // Each pass asks for a held call not yet in a slot, and startOnHoldPlayer
                    // claims a slot for it, so the passes pick different calls. At most two can
                    // succeed.
                    for (int i =0; i < getPhoneController().getCallCount(); i++) {
                        mohCallId = getMoHCallId();
                        if (mohCallId != -1) {
                            startOnHoldPlayer(mohCallId);
                        }
                    }
                }
            } : new TimerTask() {
                @Override
                public void run() {
                    CancelDelayedStartOfCallOnHoldTimer();

                    // Tones go to the first held call in list order; with no held call nothing
                    // starts.
                    CallData call = getCallOnHold();
                    if (call != null) {
                        startCallOnHoldTones(call.getCallId());        
                    } else {
                        Log.i(LOG_TAG, "MOH canceled: No call on hold!");
                    }
                }
            };

			mDelayedStartOfCallOnHoldTimer = new Timer();
			mDelayedStartOfCallOnHoldTimer.schedule(task, delay * 1000);
		}
	}

	private synchronized void cancelCallOnHoldTimer() {
		if (mCallOnHoldTonesTimer != null) {
			mCallOnHoldTonesTimer.purge();
			mCallOnHoldTonesTimer.cancel();
			mCallOnHoldTonesTimer = null;
		}
	}

    /**
     * Stops native tones and their timer. If the call is still on hold it requests the next tone
     * cycle after 5 s in Tones mode during interruption, or in Announcement mode regardless of the
     * feature flag.
     */
    public void stopCallOnHoldTones(int callId) {
        Log.i(LOG_TAG, "stopCallOnHoldTones callid = " + callId);              
	
		CallManager_swig.stopOnHoldTones();    
		cancelCallOnHoldTimer();

        if (getPhoneController().getCall(callId).getCallState() != ECallStates.STATE_ON_HOLD) { 
            return;
        }

        boolean inInterruption = false;

		inInterruption = isNativeInterruption();

    	ISettingsCtrlActions settings = getSettingsController();
		ENativeCallInterruption interruptionMode = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);

		if((gFeatureNativeCallInterruption && inInterruption && interruptionMode == ENativeCallInterruption.Tones) ||(interruptionMode == ENativeCallInterruption.Announcement)) {
			startCoHPlayerWithDelay(false, BaseInterval);//Toning  every 5 sec
			if(interruptionMode == ENativeCallInterruption.Announcement ) {
				if(_onHoldTonesCounter % 9 == 0){
					startCoHPlayerWithDelay(false, BaseInterval + getTonesLength()); 
				}
			}
		}
		
	}

	/**
	 * Returns false when MoH is off or no slot is free. Otherwise it claims a slot and starts the
	 * native player only if music on hold is enabled or an announcement interruption is active.
	 */
	boolean startOnHoldPlayer(int callId) {
		Log.i(LOG_TAG, "startOnHoldPlayer callid = " + callId);

		if (!gFeatureNativeCallInterruption && !gFeatureSendMusicOnHold) 
			return false;
        	
		if (setMoHCallId(callId) != true) 
			return false;
		cancelCallOnHoldTimer();
		boolean isHoldPlayerStarted = false;
		boolean inInterruption = false;

		inInterruption = isNativeInterruption();
		Log.d(LOG_TAG, "startOnHoldPlayer nativeInterruption = " + inInterruption);
		ISettingsCtrlActions settings = getSettingsController();
		ENativeCallInterruption interruptionMode = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
		Boolean sendMusicOnHold = settings.getBool(ESetting.PlayMusicOnHold);
		if(sendMusicOnHold || 
				(inInterruption && interruptionMode == ENativeCallInterruption.Announcement)){
			Log.i(LOG_TAG, "startOnHoldPlayer call native");
			isHoldPlayerStarted = CallManager_swig.startOnHoldPlayer(callId);
		
		}
		return isHoldPlayerStarted;
	}

	 /**
	  * Cancels the tone timer before stopping the native player. It does not free the call's slot.
	  */
	 boolean stopOnHoldPlayer(int callId) {
		Log.i(LOG_TAG, "stopOnHoldPlayer enter call_id = " + callId);

		if (!gFeatureNativeCallInterruption && !gFeatureSendMusicOnHold) 
			return false;
		cancelCallOnHoldTimer();
		return CallManager_swig.stopOnHoldPlayer(callId);
	}

	/**
	 * Native notification for the on-hold player. It acts on the first MoH slot, not on its
	 * argument, and only when the native-interruption feature is on.
	 */
	private void OnHoldPlayerCallback(int callId) { 
		Log.i(LOG_TAG, "OnHoldPlayerCallback status: call id = " + mFirstMoHcallId);
		if (mFirstMoHcallId == -1) 
			return;

		if (gFeatureNativeCallInterruption) {
			stopOnHoldPlayer(mFirstMoHcallId);
			scheduleHoldPlayerReplay();
		}    
	}
	 
	/**
	 * Clears pending timers and, during an announcement interruption, requests tones after 5 s. If
	 * the double-talk flag is set it clears it and requests the player after 5 + 1 = 6 s.
	 */
	private void scheduleHoldPlayerReplay()  {
		Log.i(LOG_TAG, "scheduleHoldPlayerReplay enter");

		CancelDelayedStartOfCallOnHoldTimer();
		cancelCallOnHoldTimer();
		ISettingsCtrlActions settings = getSettingsController();
		ENativeCallInterruption interruptionMode = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
		Boolean sendMusicOnHold = settings.getBool(ESetting.PlayMusicOnHold);

		boolean inInterruption = isNativeInterruption();  
		if (inInterruption && interruptionMode == ENativeCallInterruption.Announcement) {
			Log.i(LOG_TAG, "scheduleHoldPlayerReplay Tones Announcement recall");
			startCoHPlayerWithDelay(false, BaseInterval); 
            if (_onHoldPlayerDoubleTalk) {
                Log.i(LOG_TAG, "scheduleHoldPlayerReplay Announcement recall PlayerDoubleTalk");
                _onHoldPlayerDoubleTalk = false; 
                startCoHPlayerWithDelay(true, BaseInterval + getTonesLength());//Base interval + toning delay 
            } 
		}
	}

	final int KMOHInvalidCallId = -1;
	/**
	 * Two slots let at most two held calls own a MoH player or tones at once; -1 marks an empty
	 * slot.
	 */
	private int  mFirstMoHcallId = -1;
    private int  mSecondMoHcallId = -1;

	/**
	 * Fills the first empty slot. Example: first 2 and second -1, then setMoHCallId(5) sets second
	 * to 5, and a third id is refused with false.
	 */
	private synchronized boolean setMoHCallId(int callId){
        Log.d(LOG_TAG, "setMoHCallId call_id =" + callId + " first = " + mFirstMoHcallId + " sec = "+ mSecondMoHcallId);
        boolean retcode = true;
        if(mFirstMoHcallId == -1){
            mFirstMoHcallId = callId;
        }else if(mSecondMoHcallId == -1){
            mSecondMoHcallId = callId;
        }else{
            Log.e(LOG_TAG, "setMoHCallId invalid call_id =" + callId);
            retcode = false;
        }
        return retcode;
    }
	/**
	 * Since empty slots hold -1, an id of -1 matches whenever any slot is free.
	 */
	private synchronized boolean isPlayerExistForCallId(int callId) {
        boolean retcode = false;
        if(mFirstMoHcallId == callId ||
        mSecondMoHcallId == callId ){
            retcode = true;
        }
        return retcode;
    }

    /**
     * First held call in list order that owns neither slot, or -1 when none;
     * startCoHPlayerWithDelay uses it to find calls still without a player.
     */
    public synchronized int  getMoHCallId(){
        Log.d(LOG_TAG, "getMoHCallId: ");
        int callId = -1;
        for (CallData call : getPhoneController().getCallListCopy()) {
            if(call.getCallState() == ECallStates.STATE_ON_HOLD && call.getCallId() != mFirstMoHcallId && call.getCallId() != mSecondMoHcallId){  
                callId =  call.getCallId(); 
                Log.d(LOG_TAG, "getMoHCallId: " + callId ); 
                break;
            }
        }
        return callId;
    }

    /**
     * Clears every slot holding the id. Passing -1 leaves empty slots empty and touches no claimed
     * slot.
     */
    public synchronized void resetMoHCallId(int callId )
    {
        Log.d(LOG_TAG, "resetMoHCallId: " + callId + " first = " +mFirstMoHcallId + " sec= " + mSecondMoHcallId);
        if(callId == mFirstMoHcallId){
            mFirstMoHcallId = -1;
        }
        if(callId == mSecondMoHcallId){
            mSecondMoHcallId = -1;
        }
    }

    public String getPublicIpAddress(int callId) {
    	return SipMain_swig.getPublicIPAddress(callId);
    }

    /**
     * Dial parameters saved by dial and reused when a 488 disconnect forces an AVP redial.
     */
    private String mFallBackSipUri = "";
    private String mFallBackNickname = "";
    private boolean mFallBackEnableVideo = false;

	/**
	 * Same flow and return codes as dial, but it uses makeCallAsAVP, does not check setDevice's
	 * result, and leaves the fallback fields unchanged.
	 */
	public int reDialAsAVP(String remoteUser, String accountNickName, boolean video) {
		int res = 0;
		Log.i(LOG_TAG, "redial: " + remoteUser + " using " + accountNickName + (video ? " video call" : " audio call"));
	    Log.printlnSimplified(android.util.Log.INFO, "Call", "dial: " + remoteUser + " using " 
	            + accountNickName + (video ? " video call" : " audio call"));

	    int callDetailsId = -1;

	    ISettingsCtrlActions settingsCtrl = getSettingsController();
	    if (settingsCtrl != null && settingsCtrl.genbandEnabled() && !Utils.isWifiEnabled() && Utils.isMobileNetworkEnabled() && !is3GVoIPAllowed(false)) {
	        Log.w(LOG_TAG, "3G calls are not allowed!");
	    } else {
	        boolean callHoldEnabled = false;   
	        if (settingsCtrl != null) {
	            callHoldEnabled = !settingsCtrl.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted);
	        }

	        boolean isRinging = false;
	        boolean isInProgress = false;

	        IPhoneCtrlEvents phone = getPhoneController();
	        if (phone != null) {
	            isRinging = phone.isNativeCallRinging(); 
	            isInProgress = phone.isNativeCallInProgress();  
	        }

	        if ((callHoldEnabled && isRinging) || isInProgress) { //call hold case only
	            SipStackManager.getInstance().getSoundMgr().setNullDevice();
	        } else {
	            SipStackManager.getInstance().getSoundMgr().setDevice();
	        }

	        callDetailsId  = CallManager_swig.makeCallAsAVP(remoteUser, accountNickName, video);
	        if (callDetailsId < 0) {        
	            if (getPhoneController().getCallListCopy().size() < 1) {
	                SipStackManager.getInstance().getSoundMgr().setNoDevice();
	            }

	            if (callDetailsId < -1) {
	                res = callDetailsId;
	            }
	        } else {
	            mDialedWithVideo = video;
	            mDialedWithVideoPrevCallId = -1;
	            if (getPhoneController().getCallCount() > 0) {
	                mDialedWithVideoPrevCallId = getPhoneController().getCallListCopy().get(0).getCallId();
	            }                
	            res = 1;
	        }
	    }        

	    return res;
	}

}
