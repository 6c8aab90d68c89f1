/*
 * Gives Java static access to the native SIP stack: starting and destroying it, accounts and
 * registration checks, transport, DNS, STUN and related server settings, media, codec and echo
 * options, QoS values and SIP timers, messaging and presence subscriptions, and handing Java
 * objects to native code through the setGlobalReference methods. Every method passes its arguments
 * in the same order to the method of the same name in SipMain_swigJNI and returns that result
 * unchanged, with no validation, defaults or conversion in Java. The class holds no Java state, so
 * settings and accounts made in one call reach later calls only through native state shared across
 * the process.
 */
package com.lanvino.common.suainterface.jni;

public class SipMain_swig {
  /**
   * Accepts any Object, and the compiler checks nothing about its type, so a wrong object can be
   * noticed only in native code. The same holds for every setGlobalReference method here.
   */
  public static boolean MwiManager_setGlobalReference(Object managerRef) {
    return SipMain_swigJNI.MwiManager_setGlobalReference(managerRef);
  }

  public static boolean SimpleManager_setGlobalReference(Object managerRef) {
    return SipMain_swigJNI.SimpleManager_setGlobalReference(managerRef);
  }

  /**
   * bIm comes last, after the int expires; the four strings pass through with no null checks.
   */
  public static int SimpleSendMessage(String destUri, String accountUri, String message, String subject, int expires, boolean bIm) {
    return SipMain_swigJNI.SimpleSendMessage(destUri, accountUri, message, subject, expires, bIm);
  }

  public static int SimpleSendTyping(String destUri, String accountUri, int activity) {
    return SipMain_swigJNI.SimpleSendTyping(destUri, accountUri, activity);
  }

  /**
   * Three strings sit between four leading ints and a trailing int, so reordering the ints
   * compiles unnoticed.
   */
  public static int SimplePublishMyPresence(String accountUri, int availability, int activity, int duration, String display, String homepage, String geoloc, int expires) {
    return SipMain_swigJNI.SimplePublishMyPresence(accountUri, availability, activity, duration, display, homepage, geoloc, expires);
  }

  public static int SimpleSubscribe(String account, int expires) {
    return SipMain_swigJNI.SimpleSubscribe(account, expires);
  }

  public static int SimpleUnSubscribe(int id) {
    return SipMain_swigJNI.SimpleUnSubscribe(id);
  }

  public static int SubscribePresenceList(String account, String listUri, int expires) {
    return SipMain_swigJNI.SubscribePresenceList(account, listUri, expires);
  }

  public static int UnsubscribePresenceList() {
    return SipMain_swigJNI.UnsubscribePresenceList();
  }

  /**
   * contentLen is passed as given and is not derived from content here.
   */
  public static int ProcessFetchedContent(String uri, int id, int httpStatus, String content, int contentLen, String contentType, int contentId) {
    return SipMain_swigJNI.ProcessFetchedContent(uri, id, httpStatus, content, contentLen, contentType, contentId);
  }

  public static boolean SopiAddrBookSubsClient_setGlobalReference(Object AddrBookSubsClient) {
    return SipMain_swigJNI.SopiAddrBookSubsClient_setGlobalReference(AddrBookSubsClient);
  }

  public static int Subscribe(String uri) {
    return SipMain_swigJNI.Subscribe(uri);
  }

  public static boolean CallManager_setGlobalReference(Object callMgrRef) {
    return SipMain_swigJNI.CallManager_setGlobalReference(callMgrRef);
  }

  public static int checkCpuFeatures() {
    return SipMain_swigJNI.checkCpuFeatures();
  }

  public static boolean RegistrationManager_setGlobalReference(Object regMgrRef) {
    return SipMain_swigJNI.RegistrationManager_setGlobalReference(regMgrRef);
  }

  public static int createSipHeaderInfo(int id, int type, int mode, String header, String value, int timerId) {
    return SipMain_swigJNI.createSipHeaderInfo(id, type, mode, header, value, timerId);
  }

  public static int onTimerExpiry(int id) {
    return SipMain_swigJNI.onTimerExpiry(id);
  }

  public static void setIgnoreTlsCertVerify(boolean ignoreTlsCertVerify) {
    SipMain_swigJNI.setIgnoreTlsCertVerify(ignoreTlsCertVerify);
  }

  /**
   * Takes 33 arguments, forwarded in exactly this order. Long runs share a type: the ints from
   * port to tunnelMgr and the booleans from displName to useSsl. A swapped pair therefore compiles
   * and silently changes the account settings. Add or remove a parameter only together with the
   * native declaration.
   */
  public static int addAccount(String account, int protocol, String username, String authUsername, String domain, String proxy, String displayName, int port, int sipFeatures, int expire, int audioPeriod, int shortExpire, int videoPeriod, int sessionTimer, int position, int encryption, int loginLocation, int location, int certType, int gwType, int behavior, int tunnelMgr, boolean displName, boolean sendProgrDigits, boolean useSsl, int useSBC, int dscp, boolean useTLS, boolean dTLS, String pwReqUI, boolean activeState, boolean loginFlag, boolean hardBackoffTimer) {
    return SipMain_swigJNI.addAccount(account, protocol, username, authUsername, domain, proxy, displayName, port, sipFeatures, expire, audioPeriod, shortExpire, videoPeriod, sessionTimer, position, encryption, loginLocation, location, certType, gwType, behavior, tunnelMgr, displName, sendProgrDigits, useSsl, useSBC, dscp, useTLS, dTLS, pwReqUI, activeState, loginFlag, hardBackoffTimer);
  }

  /**
   * deleteAccount, enableAccount, disableAccount and checkRegistration take the same kind of
   * account string as the first argument of addAccount and return the native int.
   */
  public static int deleteAccount(String account) {
    return SipMain_swigJNI.deleteAccount(account);
  }

  public static int enableAccount(String account) {
    return SipMain_swigJNI.enableAccount(account);
  }

  public static int disableAccount(String account) {
    return SipMain_swigJNI.disableAccount(account);
  }

  /**
   * Two adjacent booleans; swapping doDeregister and noNetwork compiles unnoticed.
   */
  public static int disableAll(boolean doDeregister, boolean noNetwork) {
    return SipMain_swigJNI.disableAll(doDeregister, noNetwork);
  }

  /**
   * initStack returns the native int, while destroyStack returns a boolean, so callers test them
   * differently.
   */
  public static int initStack() {
    return SipMain_swigJNI.initStack();
  }

  public static void setUserAgent(String userAgent) {
    SipMain_swigJNI.setUserAgent(userAgent);
  }

  public static int checkRegistration(String account) {
    return SipMain_swigJNI.checkRegistration(account);
  }

  public static boolean destroyStack() {
    return SipMain_swigJNI.destroyStack();
  }

  /**
   * Eighteen arguments mapped by position, with the floats micGain and speakerGain among the ints.
   * Gains can also be changed later through setMicrophoneGain and setSpeakerGain.
   */
  public static int setMediaOptions(int mod, int maxEchoTailSec, int maxFlow, boolean receiveSoundOnRing, int txVol, int rxVol, int gain, int useIlbc, int useGsm, int useAlaw, float micGain, float speakerGain, int preferredAudioCodec, boolean useAEC, boolean vidAlgo, int videoPreferredCodec, int hardwareOffset, int tosBits) {
    return SipMain_swigJNI.setMediaOptions(mod, maxEchoTailSec, maxFlow, receiveSoundOnRing, txVol, rxVol, gain, useIlbc, useGsm, useAlaw, micGain, speakerGain, preferredAudioCodec, useAEC, vidAlgo, videoPreferredCodec, hardwareOffset, tosBits);
  }

  public static int setMicrophoneGain(float value) {
    return SipMain_swigJNI.setMicrophoneGain(value);
  }

  public static int setSpeakerGain(float value) {
    return SipMain_swigJNI.setSpeakerGain(value);
  }

  public static int setMinBufferSizeRec(int size) {
    return SipMain_swigJNI.setMinBufferSizeRec(size);
  }

  public static int setMinBufferSizePlay(int size) {
    return SipMain_swigJNI.setMinBufferSizePlay(size);
  }

  public static int setAutoRecording(int mode) {
    return SipMain_swigJNI.setAutoRecording(mode);
  }

  public static int setPeakMeterMode(int flag) {
    return SipMain_swigJNI.setPeakMeterMode(flag);
  }

  public static int setTransport(int transport, int proxy) {
    return SipMain_swigJNI.setTransport(transport, proxy);
  }

  public static int setIMEncryptMode(int mode, String certFile, String caPath, String caFile, String keyFile) {
    return SipMain_swigJNI.setIMEncryptMode(mode, certFile, caPath, caFile, keyFile);
  }

  /**
   * Exactly four server slots; each string reaches native code as given.
   */
  public static boolean setDnsServers(String dnsServer1, String dnsServer2, String dnsServer3, String dnsServer4) {
    return SipMain_swigJNI.setDnsServers(dnsServer1, dnsServer2, dnsServer3, dnsServer4);
  }

  public static boolean setTsmServer(String server) {
    return SipMain_swigJNI.setTsmServer(server);
  }

  public static boolean setTsmTransport(int transport, boolean enable1, boolean enable2) {
    return SipMain_swigJNI.setTsmTransport(transport, enable1, enable2);
  }

  public static void setTscfMediaParams(int useG771, int useSpeex8k, boolean useSpeex16k) {
    SipMain_swigJNI.setTscfMediaParams(useG771, useSpeex8k, useSpeex16k);
  }

  public static boolean setStunServer(String server, String secondaryServer) {
    return SipMain_swigJNI.setStunServer(server, secondaryServer);
  }

  /**
   * setRport, setPrack and setHashInUri take ints, not booleans, so values other than 0 and 1
   * reach native code unchanged.
   */
  public static boolean setRport(int flag) {
    return SipMain_swigJNI.setRport(flag);
  }

  public static boolean setPrack(int flag) {
    return SipMain_swigJNI.setPrack(flag);
  }

  public static boolean setHashInUri(int flag) {
    return SipMain_swigJNI.setHashInUri(flag);
  }

  public static void setServerProbationPeriod(int period) {
    SipMain_swigJNI.setServerProbationPeriod(period);
  }

  /**
   * Eleven int flags, one for each codec in this fixed order; a shifted argument enables the wrong
   * codec and still compiles.
   */
  public static boolean enableCodecs(int pcmu, int pcma, int g722, int ilbc, int gsm, int amr, int amrwb, int speex8, int speex16, int speex32, int eg711) {
    return SipMain_swigJNI.enableCodecs(pcmu, pcma, g722, ilbc, gsm, amr, amrwb, speex8, speex16, speex32, eg711);
  }

  /**
   * bEnable is an int, not a boolean, and is forwarded as given.
   */
  public static void enableVideoCodecs(int codec, int bEnable) {
    SipMain_swigJNI.enableVideoCodecs(codec, bEnable);
  }

  public static boolean regEventSubscribeStart(String hostname) {
    return SipMain_swigJNI.regEventSubscribeStart(hostname);
  }

  public static boolean regEventSubscribeStop(String hostname) {
    return SipMain_swigJNI.regEventSubscribeStop(hostname);
  }

  public static void setCPUPerformance(int level) {
    SipMain_swigJNI.setCPUPerformance(level);
  }

  public static int SetECParams(int aecType, int delayStart) {
    return SipMain_swigJNI.SetECParams(aecType, delayStart);
  }

  public static void NotifySpeakerphoneOn(boolean bSpeakerOn) {
    SipMain_swigJNI.NotifySpeakerphoneOn(bSpeakerOn);
  }

  public static void setDestinationIpAffinity(boolean bValue) {
    SipMain_swigJNI.setDestinationIpAffinity(bValue);
  }

  public static String getTscfLibVersion() {
    return SipMain_swigJNI.getTscfLibVersion();
  }

  public static void setQosSipDscpValue(int value) {
    SipMain_swigJNI.setQosSipDscpValue(value);
  }

  public static void setQosRtpDscpValue(int value) {
    SipMain_swigJNI.setQosRtpDscpValue(value);
  }

  /**
   * Four ints mapped by position to mode, count, maxcount and sampleRatio.
   */
  public static void setVqMonOptions(int mode, int count, int maxcount, int sampleRatio) {
    SipMain_swigJNI.setVqMonOptions(mode, count, maxcount, sampleRatio);
  }

  public static String getPublicIPAddress(int callId) {
    return SipMain_swigJNI.getPublicIPAddress(callId);
  }

  public static boolean PresenceWatcherSubsClient_setGlobalReference(Object WatcherSubs) {
    return SipMain_swigJNI.PresenceWatcherSubsClient_setGlobalReference(WatcherSubs);
  }

  public static int stopPresenceWatcherSubs() {
    return SipMain_swigJNI.stopPresenceWatcherSubs();
  }

  public static int startPresenceWatcherSubs(String account, String ParentHandle) {
    return SipMain_swigJNI.startPresenceWatcherSubs(account, ParentHandle);
  }

  public static void suppressPresenceWatcherRefresh(int SubID) {
    SipMain_swigJNI.suppressPresenceWatcherRefresh(SubID);
  }

  /**
   * The order is T1, T2, T4, timerB, timerF, timerC, timerH, timerD, which is not alphabetical, so
   * callers must follow it exactly, since all eight are ints.
   */
  public static void setSipTimers(int T1, int T2, int T4, int timerB, int timerF, int timerC, int timerH, int timerD) {
    SipMain_swigJNI.setSipTimers(T1, T2, T4, timerB, timerF, timerC, timerH, timerD);
  }

}
