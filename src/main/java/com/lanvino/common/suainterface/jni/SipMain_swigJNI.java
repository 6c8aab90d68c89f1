/*
 * Declares the static native entry points through which Java code drives a native stack. No method
 * has a Java body, so each call passes its primitives and strings straight into native code and
 * returns whatever that code yields as an int, boolean, String or nothing. Most setters take
 * numeric modes and values whose meaning is fixed only on the native side. Calls throw
 * UnsatisfiedLinkError unless a native library exporting matching symbols has been loaded first.
 */
package com.lanvino.common.suainterface.jni;

/**
 * Each native method binds through JNI name mangling to a symbol built from the package, class and
 * method name. Renaming any of these, or moving the class, therefore breaks linking at the first
 * call rather than at compile time.
 */
public class SipMain_swigJNI {

  public final static native int initStack();
  public final static native boolean destroyStack();
  public final static native void setUserAgent(String aUserAgent);
  public final static native int setTransport(int aTransport, int aSipEncryptionType);
  public final static native boolean setDnsServers(String aPriPrimary, String aPriSecondary, String aV6Primary, String aV6Secondary);
  public final static native boolean setStunServer(String aStunServer, String aUri);
  public final static native void setDestinationIpAffinity(boolean enable);
  public final static native void setServerProbationPeriod(int aPeriod);
  public final static native void setQosSipDscpValue(int aValue);
  public final static native void setQosRtpDscpValue(int aValue);
  public final static native int setPeakMeterMode(int aMode);
  public final static native boolean setRport(int aMode);
  public final static native boolean setHashInUri(int aMode);
  public final static native void enableVideoCodecs(int aH263Pt, int aH264Pt);
  public final static native void setCPUPerformance(int aCpuPerf);
  public final static native void setIgnoreTlsCertVerify(boolean aIgnore);
  public final static native boolean setTsmServer(String aUri);
  public final static native boolean setTsmTransport(int aTransport, boolean aIsSecure, boolean aIsEncrypted);
  /**
   * Arguments bind to the native signature by position alone. Many adjacent parameters share the
   * int or boolean type, so swapping two of them still compiles and silently misconfigures the
   * account. enableAccount, disableAccount and deleteAccount take the same account name string as
   * their only argument.
   */
  public final static native int addAccount(String aAccountName, int aRegId, String aUserName, String aPassword, String aDomain, String aExtension, String aProxyAddress, int aProxyPort, int aTransport, int aRegInterval,	int aKaInterval, int aKaTimeout, int aSessionTimerExpires, int aMinSe, int aQValue, int aForcedCodec, int aDtmfMethod, int aSrtpUse, int aIpProtocol, int aNatTraversal, int aStunType, int aStunPeriod, boolean aIsIms, boolean aReplaceReplaces, boolean aSessionTimer, int aAuthMethod, int aVoiceMessageTimeout, boolean aPublish, boolean aForceTelUri, String aOutboundProxy,	boolean aOutboundProxyOn, boolean aIncludeRport, boolean aForceRemoteRport);
  public final static native int enableAccount(String aAccountName);
  public final static native int disableAccount(String aAccountName);
  public final static native int disableAll(boolean aKillMedia, boolean aKillTranport);
  public final static native int deleteAccount(String aAccountName);
  public final static native int Subscribe(String aDestination);
  /**
   * The same positional caution as addAccount applies here. The gains are floats while the jitter,
   * buffer, port and bitrate values are ints, and the compiler checks only the types, not the
   * order.
   */
  public final static native int setMediaOptions(int aEchoTailLength, int aNoiseSuppression, int aAgc, boolean aSilenceSuppression, int aJmin, int aJmax, int aMinJ77, int aPtime, int aDtmfMethod, int aRtpStartPort, float aMicGain, float aSpeakerGain, int aAudioBufferSize, boolean aUseOnlySrtp, boolean aUseXpHeader, int aDeviceSR, int aDeviceChannels, int aMaxFecBitrate);
  public final static native int setMicrophoneGain(float aGain);
  public final static native int setSpeakerGain(float aGain);
  public final static native int setMinBufferSizePlay(int aSize);
  public final static native int setMinBufferSizeRec(int aSize);

  /**
   * Takes one int per codec in a fixed order, with the DTMF entry last; native code interprets
   * each int.
   */
  public final static native boolean enableCodecs(int aG711u, int aG711a, int aG722, int aG729, int aILBC, int aGSM, int aSpeex, int aOpus, int aAmr, int aAmrWb, int aDTMF);

  public final static native void NotifySpeakerphoneOn(boolean aIsSpeakerPhoneOn);

  public final static native int onTimerExpiry(int aTimerId);

  public final static native int SubscribePresenceList(String aDestinations, String aAcceptContentType, int aAcceptUrls);
  public final static native int UnsubscribePresenceList();

  /* SIMPLE methods */
  public final static native int SimpleSendMessage(String aTargetUri, String aFrom, String aPhrase, String aAcceptContentType, int sipMessage, boolean isGroupchat);

  public final static native int SimpleSubscribe(String aTargetUri, int aEventPkg);

  public final static native int SimpleUnSubscribe(int aSubscriptionId);

  public final static native int SimpleSendTyping(String aTargetUri, String aFrom, int aActiveState);

  public final static native int ProcessFetchedContent(String aTargetUri, int aResponseCode, int aEventPkg, String aContentType, int aVersion, String aContent, int aFlags);

  public final static native int SimplePublishMyPresence(String aTargetUri, int aPresencePkg, int aChangeBitMask, int aCommunicationType, String aActivity, String aNote, String aCommunicationTypeDescription, int aIdentity);

  public final static native int checkRegistration(String aUri);

  public final static native String getTscfLibVersion();

  public final static native int startPresenceWatcherSubs(String aWinfoUri, String aFrom);
  public final static native int stopPresenceWatcherSubs();
  public final static native void suppressPresenceWatcherRefresh(int aExpires);

  public final static native int createSipHeaderInfo(int aHeaderType, int aDirection, int aRegTag, String aHeaderName, String aValueOrParams, int aForceCompact);

  public final static native int SetECParams(int extraTail, int drift);

  public final static native int checkCpuFeatures();
 
  public final static native int setAutoRecording(int aMode);

  public final static native void setVqMonOptions(int rx, int tx, int warn, int crit);
	
  public final static native String getPublicIPAddress(int aIPType);
	
  public final static native boolean regEventSubscribeStart(String aWinfoUri);
  public final static native boolean regEventSubscribeStop(String aWinfoUri);

  public final static native boolean setPrack(int aMode);

  public final static native void setTscfMediaParams(int aNetworkQuality, int aUserQualityLevel, boolean useForceMic); 

  /**
   * The eight SIP timer values are ints, passed in the order T1, T2, T4, then A, B, D, E, F;
   * native code decides their units.
   */
  public final static native void setSipTimers(int aT1, int aT2, int aT4, int aA, int aB, int aD, int aE, int aF);

  /**
   * Each of the six setters here hands one Java object across JNI and returns a boolean. JNI gives
   * native code only a local reference that lasts for the call. Keeping the object beyond the call
   * requires the native side to create a global reference.
   */
  public final static native boolean SimpleManager_setGlobalReference(Object global_reference);
  public final static native boolean RegistrationManager_setGlobalReference(Object global_reference);
  public final static native boolean CallManager_setGlobalReference(Object global_reference);
  public final static native boolean MwiManager_setGlobalReference(Object global_reference);
  public final static native boolean PresenceWatcherSubsClient_setGlobalReference(Object global_reference);
  public final static native boolean SopiAddrBookSubsClient_setGlobalReference(Object global_reference);
  public final static native int setIMEncryptMode(int aSelectVersion, String aKey_256, String aIV_128, String aKey_256_user, String aPassPhrase);
}
