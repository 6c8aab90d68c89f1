/*
 * Holds the state of one SIP call: the remote party parsed from its URI, state and hold flags,
 * status and transfer codes, timestamps, the SRTP fallback mode, and nested video and analytics
 * records. Both constructors run init, which stores the raw URI and the no-dial-plan user, then
 * derives the SIP display name with extractDisplayName, the cleaned user@domain with
 * cleanUsernameAndDomain (cut up to 'sip:', cut at '>', percent-unescape, drop ';' parameters),
 * and from that the domain and the user part. setRemoteUri repeats this parsing for a new URI,
 * except for the domain. Most other members are plain state that callers set and read;
 * setInConference and setCallAnswerTimestamp also update the analytics record and the call timer.
 */
package com.lanvino.common.suainterface;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class CallData {
    /**
     * Raw remote URI exactly as passed in; every other remote-party field is derived from it, and
     * setRemoteUri parses it again when it is replaced.
     */
    private String				mRemoteUri;
    private String				mRemoteUser;					// Unescaped user part of the caller's SIP URI (between the sip: and the following @)
    private String				mRemoteUserWithDomain;			// Pure unencoded SIP Uri of the caller (Unescaped with domain)
    private String				mRemoteUserNoDialPlanApplied;	// Pure unencoded SIP Uri of the caller (Unescaped without domain and without dial plan applied)
    /**
     * Text after the first '@' of the cleaned user@domain, or null when there is none; only init
     * sets it, so setRemoteUri leaves it unchanged.
     */
    private String				mRemoteDomain;
    private String				mRemoteSipDisplayName;			// Name as provided in the "From" header of the INVITE, this is the Caller name from SIP
    private String				mContactDisplayName;			// Brought in from local contact database
    private String				mContactPhotoId;				// ID of the photo for this individual
    private Bitmap				mPhoto;							// Photo as retrieved from user's contacts.
    private String 				mRemoteUserFacebookUid;
    
    private int					mCallId;

    /**
     * Both states stay null until setCallState and setPrevCallState are called; init does not set
     * them.
     */
    private ICallStateObserver.ECallStates			mState;
    private ICallStateObserver.ECallStates			mPrevState;
    private String				mCallInfo;

    private int					mStatusCode;
    private String				mStatusText;

    private boolean				mOnHold;
    private boolean				mPreConfHold = false;           // Call is on hold based on a prior conference call hold;
    private boolean				mRemoteHold;
    private boolean				mVideoRemoteHold;
    private boolean				mForcedHoldByNativeCall;		// Triggered by UI to force on hold due to an ongoing native call
    private boolean				mForcedHoldByVOIPCall;			// Triggered by UI to force on hold due to a VOIP call
    private boolean				mHoldDueToNewCall = false;		// Call is on hold based on a new call (even if one might be in a consultation state)
    private CallData			mNewCall = null;				// If real call is on hold this is the call that triggered putting this call on hold

    private boolean				mInConference;
    private boolean				mCallBeingReplaced;
    private boolean				mCallCancelled;
    private boolean				mCallRedirected;
    private boolean             mCallDispositionVM;
    private boolean				mCallRejected;
    private boolean				mIsEncrypted;

    private String				mMediaCodec;

    private Bitmap				mRemotePhoto;
    private boolean				mediaStateChange;
    private boolean				callStartedEventSent;
    private String				mAccountNickname;

    /**
     * Measured on SystemClock.uptimeMillis, unlike the wall-clock timestamps below, so the two
     * kinds must not be subtracted from each other.
     */
    private long				mCallTimer;                     // This is for updating how long the call has been connected
    private long				mCallStartTimestamp;            // This is for preserving when the call was created
    private long				mCallAnswerTimestamp;           // This is for preserving when the call was answered
    private long				mCallDisconnectTimestamp;       // This is for preserving when the call was disconnected
    /**
     * toString shows 0 as outgoing and any other value as incoming; init starts it at 1.
     */
    private int					mDirection;
    private String				mContactMethod;
    private Presence			mPreCallPresence;
    private boolean             mEnterpriseCall = false;
    
    private int                 mCallIdToBeAnswered;         // call id to be answered when this call ends

    private boolean             suppressLog;
    private boolean             suppressMissedCall;  // Used to suppress a missed call log entry (if true)

    private boolean             mHangupRequested;
    private boolean             mDisconnectEventProcessed;   // Used to avoid calling the call state processor more than once per call

    private boolean             mDuplicate = false;              // Flag that indicates if this call already exists and has already written to the call log and had a notification shown.
    /**
     * 0 means no transfer response yet; isTransferPossible treats 0 and codes of 400 and above as
     * allowing a new transfer.
     */
    private int                 mTransferStatusCode = 0;         // For outgoing transfer: #1 response code (provisional, success or error)
    private String              mTransferUri;

    private boolean             mIsCallRecorded = false;

    private boolean             mIsPoorNetwork = false;
    /**
     * Both records are created with the call and have no setter, so their getters return the same
     * instance for the life of this object.
     */
    private VideoData           mVideoData = new VideoData();
    private AnalyticsData       mAnalyticsData = new AnalyticsData();
    
    /**
     * Starts at None; only the two resetSRTPMode methods change it, and nothing here sets it back
     * to None.
     */
    private CallSrtpFallbackState mSrtpFallbackState = CallSrtpFallbackState.ECallSrtpFallbackStateNone;

    public CallData(int aCallId, String aRemoteUri) {
        Log.d("CallData", "new callData - callId "+aCallId+" remoteUri "+aRemoteUri);
        // Passes an empty no-dial-plan user, so extractDisplayName works on the URI itself rather
        // than on a separate value.
        init(aCallId, aRemoteUri, "");
    }

    /**
     * A non-empty remoteUserNoDialPlanApplied replaces the URI as the text the display name is
     * parsed from.
     */
    public CallData(int aCallId, String aRemoteUri, String remoteUserNoDialPlanApplied) {
        Log.d("CallData", "new callData - callId "+aCallId+" remoteUri "+aRemoteUri+" remoteUserWithoutDialplan: "+remoteUserNoDialPlanApplied);
        init(aCallId, aRemoteUri, remoteUserNoDialPlanApplied);
    }
    
    /****
     * Initializes the call data. Like all constructors, init should only be called once.
     */
    private void init(int aCallId, String aRemoteUri, String remoteUserNoDialPlanApplied) {
        // Order matters here. mRemoteUserNoDialPlanApplied must be set before extractDisplayName,
        // which prefers it over the URI. mRemoteSipDisplayName must be set before extractUserName,
        // which falls back to it when the URI has no '@'. mRemoteDomain is taken from the cleaned
        // user@domain, so it comes after that. mRemoteUser is built from the cleaned, unescaped
        // user@domain with alreadyCleaned=true, as setRemoteUri does.
        mCallId = aCallId;
        mRemoteUri = aRemoteUri;
        mRemoteUserNoDialPlanApplied = remoteUserNoDialPlanApplied;
        mRemoteSipDisplayName = extractDisplayName(mRemoteUri);
        mRemoteUser = new String();
        mRemoteUserWithDomain = cleanUsernameAndDomain(aRemoteUri);
        mRemoteDomain = extractDomain(mRemoteUserWithDomain);
        mRemoteUser = extractUserName(mRemoteUserWithDomain, true);
        mStatusCode = 0;
        mStatusText = new String("");
        mMediaCodec = new String("");
        mIsEncrypted = false;
        mOnHold = false;
        mRemoteHold = false;
        mVideoRemoteHold = false;
        mInConference = false;
        mCallCancelled = false;
        mCallRejected = false;
        mForcedHoldByNativeCall = false;
        mForcedHoldByVOIPCall = false;
        mHoldDueToNewCall = false;
        mNewCall = null;
        mCallRedirected = false;
        mCallDispositionVM = false;
        mHangupRequested = false;
        setmTransferUri(null);
        // -1 means no call is waiting to be answered when this one ends.
        mCallIdToBeAnswered = -1;
        mContactDisplayName = new String();
        mContactPhotoId = null;
        // Starts counting at creation; setCallAnswerTimestamp restarts it at answer time.
        mCallTimer = SystemClock.uptimeMillis();
        mCallStartTimestamp = System.currentTimeMillis();
        mCallAnswerTimestamp = 0;
        mCallDisconnectTimestamp = 0;
        // Until setDirection(0) is called, toString labels the call incoming.
        mDirection = 1;
        mAccountNickname = new String("");
        mPreCallPresence = null;
        mCallBeingReplaced = false;
        setSuppressLog(false);
        suppressMissedCall = false;
        mDisconnectEventProcessed = false;
        mIsCallRecorded = false;
    }
    
    /**
     * Builds a three-to-four-line debug summary; empty URI, user and status text are left out, and
     * mState is printed even when null.
     */
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("call id: ").append(mCallId);
        
        // Remote URI
        if (!TextUtils.isEmpty(mRemoteUri))
            stringBuilder.append(", mRemoteUri: " + mRemoteUri);
        
        // Remote user
        if (!TextUtils.isEmpty(mRemoteUser))
            stringBuilder.append(", mRemoteUser: " + mRemoteUser);
        
        // Call direction
        stringBuilder.append(", mDirection: " + ((mDirection == 0)? "outgoing" : "incoming"));
        stringBuilder.append('\n');
        
        // Call State
        stringBuilder.append("mState: " + mState);
        // The previous state is printed only after one has been recorded.
        if(mPrevState != null) // Prev state
            stringBuilder.append(", mPrevState: " + mPrevState.toString());
        stringBuilder.append(", mStatusCode: " + mStatusCode); // Status code
        if (!TextUtils.isEmpty(mStatusText))
            stringBuilder.append(", mStatusText: " + mStatusText);
        stringBuilder.append('\n');
        
        stringBuilder.append("Timestamps: ");
        stringBuilder.append("Start: " + mCallStartTimestamp);
        stringBuilder.append(", answer: " + mCallAnswerTimestamp);
        stringBuilder.append(", disconnect: " + mCallDisconnectTimestamp);
        stringBuilder.append('\n');
        
        stringBuilder.append("onHold: ").append(mOnHold);
        stringBuilder.append(", mRemoteHold: ").append(mRemoteHold);
        
        stringBuilder.append(", mCallCancelled: ").append(mCallCancelled);
        stringBuilder.append(", mCallRedirected: ").append(mCallRedirected);
        stringBuilder.append(", mForcedHoldByNativeCall: ").append(mForcedHoldByNativeCall);
        stringBuilder.append(", mForcedHoldByVOIPCall: ").append(mForcedHoldByVOIPCall);
        stringBuilder.append(", mHoldDueToNewCall: ").append(mHoldDueToNewCall);

        return stringBuilder.toString();
    }

    public String getRemoteUserFacebookUid() {
        return mRemoteUserFacebookUid;
    }

    /*- Call ID -*/
    public int getCallId() {
        return mCallId;
    }
    public void setCallId(int aCallId) {
        mCallId = aCallId;
    }

    /*- Remote URI -*/
    public String getRemoteUri() {// Remote URI
        return mRemoteUri;
    }

    public String getRemoteUser() {// User extracted from the URI
        return mRemoteUser;
    }
    
    public String getRemoteUserWithDomain() {// User extracted from the URI (with domain)
        return mRemoteUserWithDomain;
    }
    
    public String getRemoteUserNoDialPlanApplied() {
        return mRemoteUserNoDialPlanApplied;
    }

    public void setRemoteUserNoDialPlanApplied(String remoteUserNoDialPlanApplied) {
        this.mRemoteUserNoDialPlanApplied = remoteUserNoDialPlanApplied;
    }

    public String getRemoteSipDisplayName() {
        return mRemoteSipDisplayName;
    }

    public String getContactDisplayName() {
        return mContactDisplayName;
    }
    
    /**
     * Prefers the name from the local contact; when that is empty it falls back to the SIP display
     * name, and the result is URI-decoded, so a SIP name like Alice%20B is returned as Alice B.
     */
    public String getRemoteDisplayName() {
        String remoteDisplayName = "";
        if (!TextUtils.isEmpty(mContactDisplayName)) {
            remoteDisplayName = mContactDisplayName;
        }

        if(remoteDisplayName == null || TextUtils.isEmpty(remoteDisplayName))
            remoteDisplayName = mRemoteSipDisplayName;

        remoteDisplayName = Uri.decode(remoteDisplayName);
        return remoteDisplayName;
    }

    public void setContactDisplayName(String aDisplayName) {
        Log.d("CallData", "setContactDisplayName "+aDisplayName);
        mContactDisplayName = aDisplayName;
    }

    public String getRemotePhotoId() {
        return mContactPhotoId;
    }

    public void setRemotePhotoId(String mRemotePhotoID) {
        this.mContactPhotoId = mRemotePhotoID;
    }

    public Bitmap getPhoto() {
        return mPhoto;
    }

    public void setPhoto(Bitmap aPhoto) {
        mPhoto = aPhoto;
    }
    
    public Bitmap getRemotePhoto() {
        return mRemotePhoto;
    }

    public void setRemotePhoto(Bitmap aRemotePhoto) {
        mRemotePhoto = aRemotePhoto;
    }
    
    /**
     * Unlike init, the display name is parsed before mRemoteUserNoDialPlanApplied is replaced, so
     * it still uses the previous no-dial-plan value, and mRemoteDomain is not recalculated.
     */
    public void setRemoteUri(String aRemoteUri) {
        mRemoteUri = aRemoteUri;
        mRemoteSipDisplayName = extractDisplayName(mRemoteUri);
        mRemoteUserWithDomain = cleanUsernameAndDomain(mRemoteUri);
        mRemoteUser = extractUserName(mRemoteUserWithDomain, true);
        // After this, the no-dial-plan user equals the freshly parsed user part, so a later parse
        // prefers it over the URI.
        mRemoteUserNoDialPlanApplied = mRemoteUser;
    }
    
    public String getRemoteDomain() {
        return mRemoteDomain;
    }

    /*- On hold, Remote hold, Forced hold, In conference flags -*/
    public boolean getOnHold() {
        return mOnHold;
    }
    public void setOnHold(boolean aOnHold) {
        mOnHold = aOnHold;
    }
    
    public boolean getPreConfHold() {
        return mPreConfHold;
    }
    public void setPreConfHold(boolean aPreConfHold) {
        mPreConfHold = aPreConfHold;
    }
    
    public boolean getRemoteHold() {
        return mRemoteHold;
    }
    public void setRemoteHold(boolean aRemoteHold) {
        mRemoteHold = aRemoteHold;
    }
    
    public boolean getVideoRemoteHold() {
        return mVideoRemoteHold;
    }
    
    public void setVideoRemoteHold(boolean aHoldState) {
        mVideoRemoteHold = aHoldState;
    }
    
    public void setForcedHoldByNativeCall(boolean aForceHold) {
        mForcedHoldByNativeCall = aForceHold;
    }
    public boolean getForcedHoldByNativeCall() {
        return mForcedHoldByNativeCall;
    }
    
    public void setForcedHoldByVOIPCall(boolean aForceHold) {
        mForcedHoldByVOIPCall = aForceHold;
    }
    public boolean getForcedHoldByVOIPCall() {
        return mForcedHoldByVOIPCall;
    }

    // Marks this call as held due to a new call, remembering the call that triggered the hold
    public void setToResume(boolean aResume, CallData aNewCall) {
        mHoldDueToNewCall = aResume;
        mNewCall = aNewCall;
    }

    public boolean isHoldDueToNewCall() {
        return mHoldDueToNewCall;
    }

    public CallData getNewCallThatTriggeredHold() {
        return mNewCall;
    }
    
    public boolean getInConference() {
        return mInConference;
    }
    /**
     * The analytics flag is only ever set to true here, so leaving a conference still leaves the
     * call recorded as having been in one.
     */
    public void setInConference(boolean aState) {
        mInConference = aState;
        
        if(aState)
        	getAnalyticsData().setWasInConference(aState);
    }
    
    public boolean getCallCancelled() {
        return mCallCancelled;
    }
    public void setCallCancelled(boolean aCancelled) {
        mCallCancelled = aCancelled;
    }
    
    public boolean getCallRejected() {
        return mCallRejected;
    }
    public void setCallRejected(boolean aRejected) {
        mCallRejected = aRejected;
    }

    /*- Status -*/
    public int getStatusCode() {
        return mStatusCode;
    }
    public void setStatusCode(int aStatusCode) {
        mStatusCode = aStatusCode;
    }
    public String getStatusText() {
        return mStatusText;
    }
    public void setStatusText(String aStatusText) {
        mStatusText = aStatusText;
    }

    /*- Media -*/
    public String getMediaCodec() {
        return mMediaCodec;
    }
    public void setMediaCodec(String aMediaString) {
        mMediaCodec = aMediaString;
    }
    
    /**
     * The field is a primitive, so the returned Boolean is never null, while passing null to
     * setIsEncrypted throws NullPointerException on unboxing.
     */
    public Boolean getIsEncrypted() {
        return mIsEncrypted;
    }
    public void setIsEncrypted(Boolean aIsEncrypted) {
        mIsEncrypted = aIsEncrypted;
    }

    /*- States and flags -*/
    public ICallStateObserver.ECallStates getCallState() {
        return mState;
    }
    public void setCallState(ICallStateObserver.ECallStates aState) {
        mState = aState;
    }
    
    public ICallStateObserver.ECallStates getPrevCallState() {
        return mPrevState;
    }
    public void setPrevCallState(ICallStateObserver.ECallStates aState) {
        mPrevState = aState;
    }
    

    public void setDuplicate(boolean aActionFlag) {
        mDuplicate = aActionFlag;
    }

    public boolean getDuplicate() {
        return mDuplicate;
    }

    /*- Timestamps -*/
    public long getCallTimer() {
        return mCallTimer;
    }
    public long getCallStartTimestamp() {
        return mCallStartTimestamp;
    }
    /**
     * Answering restarts mCallTimer on the uptime clock, so getCallTimer measures connected time
     * from the answer rather than from creation.
     */
    public void setCallAnswerTimestamp(long aCallAnswerTimestamp) {
        mCallAnswerTimestamp = aCallAnswerTimestamp;
        
        mCallTimer = SystemClock.uptimeMillis();
    }
    public long getCallAnswerTimestamp() {
        return mCallAnswerTimestamp;
    }
    public void setCallDisconnectTimestamp(long aCallDisconnectTimestamp) {
        mCallDisconnectTimestamp = aCallDisconnectTimestamp;
    }
    public long getCallDisconnectTimestamp() {
        return mCallDisconnectTimestamp;
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }
    public int getDirection() {
        return mDirection;
    }
    public void setContactMethod(String aContactMethod) {
        mContactMethod = aContactMethod;
    }
    public String getContactMethod() {
        return mContactMethod;
    }

    /**
     * Returns the quoted or bare name before 'sip:', an empty string when the URI carries none, or
     * the localized placeholder when the URI has no '@'; uri must not be null since it is trimmed
     * first.
     */
    private String extractDisplayName(String uri) {
        String displayName=new String();

        // Try to extract the name from the sip uri format, e.g.
        // "Display Name" <sip:23000@host.example>
        // <sip:34000@host.example>
        // sip:35000@host.example
        displayName = uri.trim();
        // The '@' test is made on the URI, even when parsing below continues on the no-dial-plan
        // value.
        if ( displayName.indexOf("@") >= 0 )
        {
            // Take whatever precedes the 'sip:' (and any '<' before it)

            String remoteUserEscaped = mRemoteUserNoDialPlanApplied;
            
            // When this value is set and contains no 'sip:', the whole trimmed value becomes the
            // display name.
            if (!TextUtils.isEmpty(remoteUserEscaped))
            	displayName = remoteUserEscaped;
            
            int sipIndex = displayName.indexOf("sip:");
            if ( sipIndex >= 0 )
            {
                displayName = displayName.substring(0, sipIndex);
                // If there's still a '<' in what we have, then take only what's before it
                int leftbracket = displayName.indexOf("<");
                if ( leftbracket >= 0 )
                    displayName = displayName.substring(0,leftbracket);
            }
            displayName = displayName.trim();

            // Strip the surrounding double quotes
            if ( displayName.length() > 0  && displayName.charAt(0) == '"' ) {
                // Drops the first and the last character, relying on the closing quote being last
                // after the trim.
                displayName = displayName.substring(1,displayName.length() - 1);
            }
            Log.d("CallData", "extractDisplayName displayName "+displayName);
        }
        else
            displayName = Utils.getResourceString("tPhoneNumberUnavailable");
        return displayName;
    }

    /**
     * Returns the text before '@' with any '<sip:' or 'sip:' prefix and any ';' parameters
     * removed; when there is no '@' it uses the SIP display name, or the localized placeholder if
     * that is empty.
     */
    private String extractUserName(String aUri, boolean alreadyCleaned) {
        String userName=new String();
        String uri;
        
        int lastSeparatorIndex = 0;
        int domainIndex = 0;

        if (!alreadyCleaned)
            uri = cleanUsernameAndDomain(aUri);
        else
            uri = aUri;
        
        // check if there is a '<'
        
        lastSeparatorIndex = uri.indexOf("<");
        
        // Only a '<' after the first character moves the start; one at index 0 stays in place and
        // is removed later with the '<sip:' prefix, so <sip:100@host gives <sip:100 here and 100
        // below.
        if(lastSeparatorIndex > 0)
            uri = uri.substring(lastSeparatorIndex+1);
        
        
        domainIndex = uri.indexOf("@");

        // Get the user name from the URI - the numbers that preceed the '@'
        if ( domainIndex > 0 )
            userName = uri.substring(0,domainIndex);
        else
        {
            if(mRemoteSipDisplayName != null && mRemoteSipDisplayName.length() > 0)
            {
                userName  = mRemoteSipDisplayName;
            }
            else
                userName  = Utils.getResourceString("tPhoneNumberUnavailable");
        }

        String temp;

        // skip past the "sip:" or "<sip:"
        temp = "<sip:";
        // replaceFirst takes a regular expression, but '<sip:' and 'sip:' hold no metacharacters,
        // so they match literally and only the first occurrence is removed.
        userName = userName.replaceFirst(temp, "");
        temp = "sip:";
        lastSeparatorIndex = userName.indexOf( temp );
        if ( lastSeparatorIndex >= 0 ) {
            userName = userName.replaceFirst(temp, "");
        }
        
        
        // Strip any parameters following a ';'
        lastSeparatorIndex = userName.indexOf(59);
        // For example 100;user=phone becomes 100.
        if ( lastSeparatorIndex != -1 )
            userName = userName.substring(0,lastSeparatorIndex);
        
        
        Log.d("CallData", "extractUserName userName "+userName);
        return userName;
    }
    
    private String extractDomain(String aUri) {
        int domainIndex = aUri.indexOf("@");

        if ( domainIndex > 0 )
        {
            return(aUri.substring(domainIndex+1));
        }
        else
            return(null);
    }

    public String cleanUsernameAndDomain(String aUri) {
        String uri = aUri;
        String sipString = "sip:";
        int sipIndex;

        sipIndex = uri.indexOf(sipString);
        // Without 'sip:' the string is neither cut at the front nor at '>'; it is only unescaped
        // and stripped of parameters.
        if (sipIndex >= 0) {
            uri = uri.substring(sipIndex + sipString.length());
            int endIndex = uri.indexOf('>');
            if (endIndex != -1)
            	uri = uri.substring(0, endIndex);
        }

        // Unescaping happens before the ';' and '@' search, so escaped separators in the URI take
        // part in that search.
        String unescapedUri = replaceEscapedCharSequence(uri);
        
 
        // Only the first ';' matters. Before '@' it removes the user parameters
        // (100;user=phone@host gives 100@host); after '@' it cuts everything from it
        // (100@host;transport=tcp gives 100@host). A ';' with no '@' leaves the string unchanged.
        if (unescapedUri.contains(";")) {
            int tagStartIndex = unescapedUri.indexOf(";");

            if (unescapedUri.contains("@")) {
                int atIndex = unescapedUri.indexOf("@");

                if (tagStartIndex < atIndex)
                    unescapedUri = unescapedUri.substring(0, tagStartIndex) + unescapedUri.substring(atIndex);
                else
                    unescapedUri = unescapedUri.substring(0, atIndex) + unescapedUri.substring(atIndex, tagStartIndex);
            }
        }
        return unescapedUri;
    }
    
    /**
     * Repeats until no '%' is left or an exception ends the loop, so for john%20doe it returns
     * john doe; any text after a failing sequence stays as it is.
     */
    private String replaceEscapedCharSequence(String origString) {
        boolean parsingError = false;

        while (!parsingError) {
            int startIndex = origString.indexOf('%');
            if (startIndex != -1) {

                try {
                    // Throws when '%' is among the last two characters, which ends the loop with
                    // the string as it is.
                    String toBeReplaced = origString.substring(startIndex, startIndex + 3);
                    // replaceAll rewrites every copy of the same three-character sequence in one
                    // pass; the pattern is a regular expression, but '%' and hex digits match
                    // literally.
                    origString = origString.replaceAll(toBeReplaced, decodeEscapedText(toBeReplaced));
                } catch (Exception e) {
                    Log.d("CallData", "Parsing error: unexpected origString - " + e);
                    parsingError = true;
                }
            } else
                parsingError = true;
        }

        return origString;
    }
    
    /**
     * Turns one %XX sequence into a one-character string by parsing the two hex digits after '%'
     * as a single byte.
     */
    private String decodeEscapedText(String escapedText) {
        String byteText = escapedText.substring(1, escapedText.length());
        byte[] byteArray = new byte[1];
        String s = "";

        try {
            int hexVal = Integer.parseInt(byteText, 16);
            // The mask keeps the value within one byte before the cast.
            byteArray[0] = (byte) (hexVal & 0xFF);
            // The byte is decoded with the platform default charset.
            s = new String(byteArray);
        } catch (Exception e) {
            // On a parse failure the empty string is returned, so replaceAll deletes the sequence
            // and the unescape loop moves on.
            Log.e("CallData", "Error trying to parse escaped value in the SIP username");
        }

        return s;
    }

    public boolean isMediaStateChange() {
        return mediaStateChange;
    }

    public void setCallStartedEventSent(boolean aCallStartedEventSent) {
        callStartedEventSent = aCallStartedEventSent;
    }
    public boolean isCallStartedEventSent() {
        return callStartedEventSent;
    }

    public void setAccountNickname(String aAccountNickname) {
        mAccountNickname = aAccountNickname;
    }
    public String getAccountNickname() {
        return mAccountNickname;
    }


    public void setPreCallPresence(Presence aPresence) {
        mPreCallPresence = aPresence;
    }
    public Presence getPreCallPresence() {
        return mPreCallPresence;
    }
    
    public String getCallInfo() {
        return mCallInfo;
    }
    
    public void setCallInfo(String aCallInfo) {
        mCallInfo = aCallInfo;
    }

    public void setCallRedirected(boolean aCallRedirected) {
        mCallRedirected = aCallRedirected;
    }
    public boolean getCallRedirected() {
        return mCallRedirected;
    }

    public void setCallDispositionVM(boolean aCallDispositionVM) {
        mCallDispositionVM = aCallDispositionVM;
    }

    public boolean isCallDispositionVM() {
        return mCallDispositionVM;
    }

    public void setHangupRequested(boolean aActionFlag) {
        mHangupRequested = aActionFlag;
    }

    public boolean isHangupRequested() {
        return mHangupRequested;
    }

    public boolean isSuppressLog() {
        return suppressLog;
    }

    public void setSuppressLog(boolean suppressLog) {
        this.suppressLog = suppressLog;
    }

    public boolean isSuppressMissedCall() {
        return suppressMissedCall;
    }

    public boolean disconnectedProcessed() {
        return mDisconnectEventProcessed;
    }

    public void setDisconnectedProcessed(boolean aDisconnectedProcessed) {
        mDisconnectEventProcessed = aDisconnectedProcessed;
    }

    public VideoData getVideoData() {
        return mVideoData;
    }

    // Persist forwardTo data for a call
    private String mForwardTo;
    
    public String getForwardTo() {
    	return mForwardTo;
    }
    
    public void setForwardTo(String aForwardTo) {
    	mForwardTo = aForwardTo;
    }

    public void setTransferStatus(int aStatusCode) {
        Log.d("CallData", "-> setTransferStatus(): aStatusCode="+aStatusCode);

        mTransferStatusCode = aStatusCode;
    }

    public int getTransferStatus() {
        return mTransferStatusCode;
    }

    /**
     * True before any transfer response (0) or after a failure code; a provisional 180 or a
     * success 200 blocks a new transfer, while 486 allows one.
     */
    public boolean isTransferPossible() {
        return (mTransferStatusCode==0 || mTransferStatusCode>=400);
    }

    /*- Enterprise flag  -*/
    public boolean isEnterpriseCall() {
        return mEnterpriseCall;
    }
    public void setEnterpriseCall(boolean aIsEnterpriseCall) {
        mEnterpriseCall = aIsEnterpriseCall;
    }

	public String getmTransferUri() {
		return mTransferUri;
	}

	public void setmTransferUri(String mTransferUri) {
		this.mTransferUri = mTransferUri;
	}

    public int getCallIdToBeAnswered() {
        return mCallIdToBeAnswered;
    }

    public void setCallIdToBeAnswered(int mCallIdToBeAnswered) {
        this.mCallIdToBeAnswered = mCallIdToBeAnswered;
    }

    public boolean isCallBeingReplaced() {
        return mCallBeingReplaced;
    }
    
    public void setCallBeingReplaced(boolean aCallBeingReplaced) {
        mCallBeingReplaced = aCallBeingReplaced;
    }
    
    public void setCallRecorded(boolean isCallRecorded) {
        this.mIsCallRecorded=isCallRecorded;
    }
    
    public boolean isCallRecorded() {
        return mIsCallRecorded;
    }

    public boolean isPoorNetwork() {
        return mIsPoorNetwork;
    }

    public void setPoorNetwork(boolean isPoorNetwork) {
        mIsPoorNetwork = isPoorNetwork;
    }

    
    public AnalyticsData getAnalyticsData() {
        return mAnalyticsData;
    }



    /**
     * None means no fallback mode chosen; AVP and SAVP are set only through the two reset methods
     * below.
     */
    private enum CallSrtpFallbackState { ECallSrtpFallbackStateNone, ECallSrtpFallbackStateAVP, ECallSrtpFallbackStateSAVP };
    public void resetSRTPModeToAVP() {
    	mSrtpFallbackState = CallSrtpFallbackState.ECallSrtpFallbackStateAVP;
    }

    public void resetSRTPModeToSAVP() {
    	mSrtpFallbackState = CallSrtpFallbackState.ECallSrtpFallbackStateSAVP;
    }
    

    public boolean isSRTPInSAVPMode() {
    	return mSrtpFallbackState == CallSrtpFallbackState.ECallSrtpFallbackStateSAVP; 
    }
    
    /**
     * True only when the last status code is 488 and SAVP mode was selected; any other code, or
     * the None or AVP state, gives false.
     */
    public boolean isCallNotAcceptedAndSAVPMode() {
		// Only do SRTP fallback for the 488 'Not Acceptable Here' condition
		Log.w("CallData", "isCallFailedAndFallbackEnabled: state = " + mSrtpFallbackState
				+ " status = " + this.getStatusCode());
		return this.getStatusCode() == 488
				&& mSrtpFallbackState == CallSrtpFallbackState.ECallSrtpFallbackStateSAVP;
	}

    /**
     * Video related data/extras
     */
    public static class VideoData {

        /**
         * Numeric fields hold -1 until set, and mCaptureAutoStart and mSpeakerphoneMode are null
         * until set; setCaptureAutoStart takes a primitive, so once it has been called that value
         * is never null again.
         */
        private EVideoState mState = EVideoState.Stopped;
        private boolean mRejected = false;

        private EVideoRenderingState mRenderingState = EVideoRenderingState.Stopped;
        private int mRenderWidth = -1;
        private int mRenderHeight = -1;
        private int mRenderFps = -1;
        private boolean mReceivingVideo = false;

        private EVideoCapturingState mCapturingState = EVideoCapturingState.Stopped;
        private int mCaptureQualityLevel = -1;
        private int mCaptureFps = -1;
        private Boolean mCaptureAutoStart = null;
        private int mCameraFacing = -1;

        /**
         * Defaults are Portariat (0) for local orientation and Ninety for remote rotation until a
         * setter changes them.
         */
        private EOrientation mLocalOrientation = EOrientation.Portariat;
        private ERotation mRemoteRotation = ERotation.Ninety;

        private EVideoEvent mLastEvent = null;

        private boolean mFullscreenVideo = false;
        private Boolean mSpeakerphoneMode = null;

        public EVideoState getState() {
            return mState;
        }

        public boolean getRejected() {
            return mRejected;
        }

        public int getRenderWidth() {
            return mRenderWidth;
        }

        public int getRenderHeight() {
            return mRenderHeight;
        }

        public int getRenderFps() { return mRenderFps; }

        public boolean getReceivingVideo() {
            return mReceivingVideo;
        }

        public int getCaptureQualityLevel() {
            return mCaptureQualityLevel;
        }

        public Boolean getCaptureAutoStart() {
            return mCaptureAutoStart;
        }

        public int getCameraFacing() {
            return mCameraFacing;
        }

        public EOrientation getLocalOrientation() {
            return mLocalOrientation;
        }

        public ERotation getRemoteRotation() {
            return mRemoteRotation;
        }

        public EVideoEvent getLastEvent() {
            return mLastEvent;
        }



        public void setState(EVideoState mState) {
            this.mState = mState;
        }

        public void setRejected(boolean rejected) {
            this.mRejected = rejected;
        }

        public void setRenderingState(EVideoRenderingState mRenderingState) {
            this.mRenderingState = mRenderingState;
        }

        public void setRenderWidth(int mRenderWidth) {
            this.mRenderWidth = mRenderWidth;
        }

        public void setRenderHeight(int mRenderHeight) {
            this.mRenderHeight = mRenderHeight;
        }

        public void setRenderFps(int mRenderFps) {
            this.mRenderFps = mRenderFps;
        }
        public void setReceivingVideo(boolean valid) {
            mReceivingVideo = valid;
        }

        public void setCapturingState(EVideoCapturingState mCapturingState) {
            this.mCapturingState = mCapturingState;
        }

        public void setCaptureQualityLevel(int mCaptureQualityLevel) {
            this.mCaptureQualityLevel = mCaptureQualityLevel;
        }

        public void setCaptureAutoStart(boolean valid) {
            mCaptureAutoStart = valid;
        }

        public void setCameraFacing(int mCameraFacing) {
            this.mCameraFacing = mCameraFacing;
        }

        public void setLocalOrientation(EOrientation orientation) {
            mLocalOrientation = orientation;
        }

        /**
         * The argument is a code, not degrees: 0 selects Zero, and every other value, 1 included,
         * selects Ninety.
         */
        public void setRemoteRotation(int degrees) {
            if (degrees == 0)
                mRemoteRotation = ERotation.Zero;
            else if (degrees == 1)
                mRemoteRotation = ERotation.Ninety;
            else mRemoteRotation = ERotation.Ninety;
        }

        public void setLastEvent(EVideoEvent mLastEvent) {
            this.mLastEvent = mLastEvent;
        }

        public Boolean getSpeakerphoneMode() {
            return mSpeakerphoneMode;
        }
        public void setSpeakerphoneMode(Boolean mode) {
            mSpeakerphoneMode = mode;
        }

        /**
         * Builds a new instance and copies every field except mLastEvent, which stays null in the
         * copy; the copied values are enums, primitives and Booleans, so the copy shares no
         * changeable state with this one.
         */
        @Override
        public VideoData clone() {
            VideoData data = new VideoData();

            data.mState = mState;
            data.mRejected = mRejected;

            data.mRenderingState = mRenderingState;
            data.mRenderWidth = mRenderWidth;
            data.mRenderHeight = mRenderHeight;
            data.mRenderFps = mRenderFps;
            data.mReceivingVideo = mReceivingVideo;

            data.mCapturingState = mCapturingState;
            data.mCaptureQualityLevel = mCaptureQualityLevel;
            data.mCaptureFps = mCaptureFps;
            data.mCaptureAutoStart = mCaptureAutoStart;
            data.mCameraFacing = mCameraFacing;

            data.mLocalOrientation = mLocalOrientation;
            data.mRemoteRotation = mRemoteRotation;

            data.mFullscreenVideo = mFullscreenVideo;

            data.mSpeakerphoneMode = mSpeakerphoneMode;

            return data;
        }
    }

    public static enum EVideoState {
        Stopped,
        Incoming,
        Started
    }

    public static enum EVideoRenderingState {
        Stopped,
        Started,
        Paused
    }

    public static enum EVideoCapturingState {
        Stopped,
        Started,
        Paused
    }

    public enum EVideoEvent {
        IncomingVideo,
        VideoStarted,
        VideoStopped,

        CapturingStarted,
        CapturingStopped,

        RenderingStarted,
        RenderingSizeChanged,
        RenderingStopped,

        RemoteOrientation,

        ReceivingVideoChanged,

        TransmitPaused,
        TransmitResumed
    }


    /**
     * Each constant stores its angle in degrees, but no accessor for that value exists here.
     */
    public enum ERotation {
        Zero(0),
        Ninety(90);

        ERotation(int value) { mValue = value; }
        private int mValue;
    }

    /**
     * getValue returns the angle in degrees given to each constant, such as 270 for LandscapeLeft.
     */
    public enum EOrientation {
        Portariat(0),
        LandscapeLeft(270),
        LandscapeRight(90),
        PortariatRreverse(180);

        private int mValue;

        EOrientation(int value) { mValue = value; }
        public int getValue() { return mValue; }

        /**
         * True for LandscapeLeft (270) and LandscapeRight (90) and false for both portrait values.
         */
        public boolean isLandscape() {
            return ((this==LandscapeLeft) || (this==LandscapeRight));
        }
    }
    
    /**
     * Per-call analytics flags and the IP address; the address starts as an empty string and the
     * flags start false, and CallData itself writes only the conference flag, through
     * setInConference.
     */
    public static class AnalyticsData {
    	
    	private boolean mIsOneWayAudioObserved = false;
    	private boolean mWasInConference = false;
    	
    	private String mIpAddress = "";
    	private boolean mNetworkAddrChanged = false;

    	public boolean isOneWayAudio() {
			return mIsOneWayAudioObserved;
		}

		public void setOneWayAudio(boolean isOneWayAudio) {
			this.mIsOneWayAudioObserved = isOneWayAudio;
		}
		
		public void setIPAddress(String ipAddress) {
			this.mIpAddress = ipAddress;
		}
		
		public String getIPAddress() {
			return mIpAddress;
		}

		public void setNetworkAddressChanged(boolean networkAddrChanged) {
			this.mNetworkAddrChanged = networkAddrChanged;
		}
		
		public boolean isNetworkAddressChanged() {
			return mNetworkAddrChanged;
		}
		
		public void setWasInConference(boolean wasInConference) {
			this.mWasInConference = wasInConference;
		}

		public boolean isWasInConference() {
			return mWasInConference;
		}
    }
}
