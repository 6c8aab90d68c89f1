/*
 * Exposes call control for native code to Java as static methods: placing, answering, holding,
 * transferring and ending calls, DTMF, microphone and volume, recording, statistics, conference
 * slots and on-hold audio. Each method passes its arguments in the same order to the native method
 * of the same name in CallManager_swigJNI and returns that result unchanged, with no checking or
 * conversion in Java. The class keeps no Java state, so any state that spans calls, such as
 * whether recording is running, lives on the native side and is shared by every caller in the
 * process. Native code is reached only after its library is loaded into the JVM; before that, each
 * call throws UnsatisfiedLinkError.
 */
package com.lanvino.common.suainterface.jni;

/**
 * Holds only static methods; an instance carries nothing, so callers go through the class name.
 */
public class CallManager_swig {
  public static void setNoDevice() {
    CallManager_swigJNI.setNoDevice();
  }

  public static boolean setDevice() {
    return CallManager_swigJNI.setDevice();
  }

  public static void setNullDevice() {
    CallManager_swigJNI.setNullDevice();
  }

  public static boolean sendRinging(int callId) {
    return CallManager_swigJNI.sendRinging(callId);
  }

  public static boolean answer(int callId, boolean userAnswered, boolean fullscreen) {
    return CallManager_swigJNI.answer(callId, userAnswered, fullscreen);
  }

  public static boolean hold(int callId, int holdtype) {
    return CallManager_swigJNI.hold(callId, holdtype);
  }

  public static boolean resume(int callId) {
    return CallManager_swigJNI.resume(callId);
  }

  /**
   * target and mcid pass through with no null or format check, so a null reaches native code as a
   * null jstring. The int result comes back exactly as native code produced it.
   */
  public static int makeCall(String target, String mcid, boolean videoCall) {
    return CallManager_swigJNI.makeCall(target, mcid, videoCall);
  }

  public static int makeCallAsAVP(String target, String mcid, boolean fullscreen) {
    return CallManager_swigJNI.makeCallAsAVP(target, mcid, fullscreen);
  }

  /**
   * Unlike hangupBusy and hangupAll, which return boolean, this returns the native int status
   * unchanged.
   */
  public static int CallManager_hangup(int callId) {
    return CallManager_swigJNI.CallManager_hangup(callId);
  }

  public static boolean hangupBusy(int callId) {
    return CallManager_swigJNI.hangupBusy(callId);
  }

  /**
   * disposition is a plain int with no Java constant set bounding it, so any value reaches native
   * code.
   */
  public static boolean callDisposition(int callId, int disposition, String target) {
    return CallManager_swigJNI.callDisposition(callId, disposition, target);
  }

  public static boolean hangupAll() {
    return CallManager_swigJNI.hangupAll();
  }

  public static boolean transfer(int callId, String target) {
    return CallManager_swigJNI.transfer(callId, target);
  }

  public static boolean transferReplaces(int callId, int replacedCallId) {
    return CallManager_swigJNI.transferReplaces(callId, replacedCallId);
  }

  /**
   * Both ids are ints, so swapping sourceCallId and destCallId still compiles; only the caller
   * keeps the order right.
   */
  public static int connectConference(int sourceCallId, int destCallId) {
    return CallManager_swigJNI.connectConference(sourceCallId, destCallId);
  }

  public static int disconnectFromConference(int sourceCallId, int destCallId) {
    return CallManager_swigJNI.disconnectFromConference(sourceCallId, destCallId);
  }

  /**
   * The three DTMF methods take the same callId and dtmf pair and differ only in which native
   * entry they reach. The digit string is passed whole, with no character filtering here.
   */
  public static boolean sendDtmf2833(int callId, String dtmf) {
    return CallManager_swigJNI.sendDtmf2833(callId, dtmf);
  }

  public static boolean sendDtmfInfo(int callId, String dtmf) {
    return CallManager_swigJNI.sendDtmfInfo(callId, dtmf);
  }

  public static boolean send_DtmfInband(int callId, String dtmf) {
    return CallManager_swigJNI.send_DtmfInband(callId, dtmf);
  }

  public static void setMicMute(boolean muted) {
    CallManager_swigJNI.setMicMute(muted);
  }

  public static void toggleMicMute() {
    CallManager_swigJNI.toggleMicMute();
  }

  public static boolean isMicMute() {
    return CallManager_swigJNI.isMicMute();
  }

  public static void changeVolume(float direction) {
    CallManager_swigJNI.changeVolume(direction);
  }

  /**
   * The recording controls that follow take no arguments, so any file they act on can only come
   * from state held natively, such as the name set here.
   */
  public static void setRecordingFileName(String filename) {
    CallManager_swigJNI.setRecordingFileName(filename);
  }

  public static void startRecording() {
    CallManager_swigJNI.startRecording();
  }

  public static void stopRecording() {
    CallManager_swigJNI.stopRecording();
  }

  public static void pauseRecording() {
    CallManager_swigJNI.pauseRecording();
  }

  public static void resumeRecording() {
    CallManager_swigJNI.resumeRecording();
  }

  public static boolean isRecordingActive() {
    return CallManager_swigJNI.isRecordingActive();
  }

  public static boolean isRecordingPaused() {
    return CallManager_swigJNI.isRecordingPaused();
  }

  /**
   * These level getters return native ints unchanged; no scaling or clamping is done in Java.
   */
  public static int getMicrophoneLevelDb() {
    return CallManager_swigJNI.getMicrophoneLevelDb();
  }

  public static int getSpeakerLevelDb() {
    return CallManager_swigJNI.getSpeakerLevelDb();
  }

  public static int getMicrophoneMaxLevelDb() {
    return CallManager_swigJNI.getMicrophoneMaxLevelDb();
  }

  public static int getSpeakerMaxLevelDb() {
    return CallManager_swigJNI.getSpeakerMaxLevelDb();
  }

  /**
   * initCallStat and initVideoStat take a call id, but getRxProcessed, getVideoRxProcessed and
   * getCallStatParams take none. The call those readers report on can therefore only come from
   * native state, such as the state these init methods set.
   */
  public static boolean initCallStat(int callId) {
    return CallManager_swigJNI.initCallStat(callId);
  }

  public static boolean getRxProcessed() {
    return CallManager_swigJNI.getRxProcessed();
  }

  public static boolean initVideoStat(int callId) {
    return CallManager_swigJNI.initVideoStat(callId);
  }

  /**
   * Returns the array built by native code as is, with no length or null check. Its layout is set
   * natively and by the isVideo flag.
   */
  public static int[] getCallStatParams(boolean isVideo) {
    return CallManager_swigJNI.getCallStatParams(isVideo);
  }

  public static boolean getVideoRxProcessed() {
    return CallManager_swigJNI.getVideoRxProcessed();
  }

  public static boolean setCodecMode(int callId, int codecMode) {
    return CallManager_swigJNI.setCodecMode(callId, codecMode);
  }

  /**
   * Takes slot numbers rather than call ids, unlike connectConference and
   * disconnectFromConference.
   */
  public static void confConnect(int slot1, int slot2) {
    CallManager_swigJNI.confConnect(slot1, slot2);
  }

  public static void confDisconnect(int slot1, int slot2) {
    CallManager_swigJNI.confDisconnect(slot1, slot2);
  }

  public static boolean setTxLevel(int callId, int txLevel) {
    return CallManager_swigJNI.setTxLevel(callId, txLevel);
  }

  public static int getCurrentTxLevel(int callId) {
    return CallManager_swigJNI.getCurrentTxLevel(callId);
  }

  public static String getCallStats(int callId) {
    return CallManager_swigJNI.getCallStats(callId);
  }

  public static String getVqmonFinalReprot(int callId) {
    return CallManager_swigJNI.getVqmonFinalReprot(callId);
  }

  public static void callFailedStart() {
    CallManager_swigJNI.callFailedStart();
  }

  public static void callFailedStop() {
    CallManager_swigJNI.callFailedStop();
  }

  /**
   * Four ints and a boolean are mapped by position, so a swapped pair of ints compiles and
   * silently changes what is recovered.
   */
  public static boolean recoverCall(int callId, int accountId, int state, int mediaState, boolean dropAllowed) {
    return CallManager_swigJNI.recoverCall(callId, accountId, state, mediaState, dropAllowed);
  }

  public static boolean rejectCall(int callId, int statusCode, String reason) {
    return CallManager_swigJNI.rejectCall(callId, statusCode, reason);
  }

  public static boolean isAudioMediaActiveForCall(int callId) {
    return CallManager_swigJNI.isAudioMediaActiveForCall(callId);
  }

  /**
   * Only the init step takes the file and loop flag; start, stop and terminate take just a call
   * id.
   */
  public static boolean initOnHoldPlayer(String filename, boolean loop) {
    return CallManager_swigJNI.initOnHoldPlayer(filename, loop);
  }

  public static boolean startOnHoldPlayer(int callId) {
    return CallManager_swigJNI.startOnHoldPlayer(callId);
  }

  public static boolean stopOnHoldPlayer(int callId) {
    return CallManager_swigJNI.stopOnHoldPlayer(callId);
  }

  public static boolean terminateOnHoldPlayer(int callId) {
    return CallManager_swigJNI.terminateOnHoldPlayer(callId);
  }

  public static void initOnHoldTones() {
    CallManager_swigJNI.initOnHoldTones();
  }

  /**
   * The four ints after callId map by position to freq1, freq2, onTime and offTime. Any swap
   * compiles, so keep this order.
   */
  public static boolean startCallOnHoldTones(int callId, int freq1, int freq2, int onTime, int offTime) {
    return CallManager_swigJNI.startCallOnHoldTones(callId, freq1, freq2, onTime, offTime);
  }

  public static boolean stopOnHoldTones() {
    return CallManager_swigJNI.stopOnHoldTones();
  }

  public static void terminateOnHoldTones() {
    CallManager_swigJNI.terminateOnHoldTones();
  }

}
