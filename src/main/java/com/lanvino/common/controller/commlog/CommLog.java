/*
 * Holds one call log entry as plain mutable fields, each read through an ICommLog getter and set
 * through a matching setter with no checks. Values are stored exactly as passed, and unset fields
 * keep Java defaults: null, 0 or false. validateCallLog() holds the only logic: an entry counts as
 * valid only when its remote extension is non-null and non-empty.
 */
package com.lanvino.common.controller.commlog;

import android.text.TextUtils;

import com.lanvino.common.controller.commlog.local.LocalCommLogController;

import java.util.Date;

public class CommLog implements ICommLog {

    /**
     * Stays false until setEnterpriseCall() is called.
     */
    private boolean enterpriseCall = false;

    /**
     * Null until setCallFilterType() is called; getCallFilterType() returns it as stored.
     */
    private LocalCommLogController.ECallLogFilterType mCallLogFilterType;

    private int mOrigCallId;

    private String mRemoteExtension;
    private String mRemoteName;
    private String mRemoteDomain;
    private int mDirection;
    private String mDisplayName;
    private String mForwardTo;
    private String mAccountNickname;
    private String mAccountUsername;
    private String mAccountDomain;
    private long mContactID;
    private long mCallDuration;
    private ECallStatus mCallStatus;
    private Date mTime;
    private int mStatus;
    private int mId;
    private String mRecordingFile;

    @Override
    public long getCallDuration() { return mCallDuration; }
    public void setCallDuration(long aCallDuration) { mCallDuration = aCallDuration; }

    @Override
    public ECallStatus getCallStatus() { return mCallStatus; }
    public void setCallStatus(ECallStatus aStatus) { mCallStatus = aStatus; }

    @Override
    public int getDirection(){ return mDirection; }
    public void setDirection(int aDirection) { mDirection = aDirection; }

    @Override
    public int getId() { return mId; }
    public void setId(int aId) { mId = aId; }

    @Override
    public String getRemoteExtension() { return mRemoteExtension; }
    public void setRemoteExtension(String aRemoteExtension) { mRemoteExtension = aRemoteExtension; }

    public void setStatus(int aStatus){ mStatus = aStatus; }

    @Override
    public Date getTime() { return mTime; }
    /**
     * Keeps the caller's Date object itself, so later changes to that object show through
     * getTime().
     */
    public void setTime(Date aTime) { mTime = aTime; }

    @Override
    public String getDisplayName() { return mDisplayName; }
    public void setDisplayName(String aDisplayName) { mDisplayName = aDisplayName; }

    @Override
    public String getAccountNickname() { return mAccountNickname; }
    public void setAccountNickname(String aAccountNickname) { mAccountNickname = aAccountNickname; }

    public void setContactID(long aContactID) { mContactID = aContactID; }

    @Override
    public long getContactID() {
        return mContactID;
    }

    @Override
    public int getOrigCallId() {
        return mOrigCallId;
    }

    public void setOrigCallId(int aOrigCallId) {
        mOrigCallId = aOrigCallId;
    }

    @Override
    public String getRecordingFile() {
        return mRecordingFile;
    }

    @Override
    public void setRecordingFile(String recordingFileName) {
        mRecordingFile = recordingFileName;
    }

    @Override
    public boolean validateCallLog() {
        return !TextUtils.isEmpty(mRemoteExtension);
    }

    @Override
    public String getForwardTo() {
        return mForwardTo;
    }

    public void setForwardTo(String aForwardTo) {
        this.mForwardTo = aForwardTo;
    }

    @Override
    public String getAccountDomain() {
        return mAccountDomain;
    }

    public void setAccountDomain(String aAccountDomain) {
        this.mAccountDomain = aAccountDomain;
    }

    @Override
    public String getAccountUsername() {
        return mAccountUsername;
    }

    public void setAccountUsername(String aAccountUsername) {
        this.mAccountUsername = aAccountUsername;
    }

    public void setEnterpriseCall(boolean aEnterpriseCall) {
        this.enterpriseCall = aEnterpriseCall;
    }

    @Override
    public boolean isEnterpriseCall() {
        return enterpriseCall;
    }

    @Override
    public LocalCommLogController.ECallLogFilterType getCallFilterType() {
        return mCallLogFilterType;
    }

    public void setCallFilterType(LocalCommLogController.ECallLogFilterType aCallFilterType) {
        mCallLogFilterType = aCallFilterType;
    }

    @Override
    public String getRemoteDomain() {
        return mRemoteDomain;
    }

    public void setRemoteDomain(String aRemoteDomain) {
        this.mRemoteDomain = aRemoteDomain;
    }

    @Override
    public String getRemoteName() {
        return mRemoteName;
    }

    public void setRemoteName(String aRemoteName) {
        this.mRemoteName = aRemoteName;
    }

}
