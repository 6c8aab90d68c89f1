/*
 * Holds one chat message: its owning session, direction, text, send and delivery dates, error
 * state and read, pending and delivered flags, mostly through plain getters and setters. The
 * three-argument constructor delegates to the five-argument one with the current time for both
 * dates. getDeliveredDateString uses getPureDate to compare the delivery day with today, so the
 * date is shown only for earlier days.
 */
package com.lanvino.common.controller.im;

import android.text.format.DateFormat;

import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.Utils;

import java.util.Calendar;
import java.util.Date;

public class InstantMessage {

	/**
	 * The history file stores these ordinals, and loading maps 0 to Incoming and any larger value
	 * to Outgoing, so reordering the constants changes how saved messages come back.
	 */
	public enum EInstantMessageType{Incoming, Outgoing, TimeStamp, Local};
	
	private ImSession mImSessionReference = null;
	private EInstantMessageType mMessageType = null;
	private String mMessage = "";
	private Date mMessageDate = null;
	private Date mDeliveredDate = null;
	private IImManager.EImErrorType mErrorType = null;
	private BriaSipError mSipError = null;
	private boolean mRead = false;
	private boolean mPending = false;
	private boolean mDelivered = false;
	private long mId;
	private String mExternalId = null;
	private long mSyncUid;
	
	public InstantMessage(ImSession imSessionReference, EInstantMessageType messageType, String message) 
	{
		this(imSessionReference, messageType, message, new Date(), new Date());
	}
	
	public InstantMessage(ImSession imSessionReference, EInstantMessageType messageType, 
			String message, Date messageDate, Date deliveredDate) 
	{
		mImSessionReference = imSessionReference;
		mMessageType = messageType;
		// A null text becomes empty, so getMessage never returns null and the history save can
		// call replace on it.
		mMessage = (message == null) ? "" : message;
		mMessageDate = messageDate;
		// A missing send date falls back to now, but the delivery date may stay null, which
		// getDeliveredDateString answers with an empty string.
		if( mMessageDate == null )
			mMessageDate = new Date();
		mDeliveredDate = deliveredDate;		
		// Every new message starts as read; callers must call setRead(false) to count it as
		// unread.
		mRead = true;
	}

	public long getId()
	{
		return mId;
	}
	
	public void setId(long id)
	{
		mId = id;
	}
	
	/**
	 * Only the date changes here; the mDelivered flag is left as it was.
	 */
	public void deliverMessage()
	{
		mDeliveredDate = new Date();
	}

	public ImSession getImSession() 
	{
		return mImSessionReference;
	}

	public EInstantMessageType getMessageType() 
	{
		return mMessageType;
	}

	public String getMessage() 
	{
		return mMessage;
	}

	public Date getMessageDate() 
	{
		return mMessageDate;
	}
	
	public Date getDeliveredDate()
	{
		return mDeliveredDate;
	}
	
	public String getDeliveredDateString() 
	{
		String dateString = "";
		
		if( mDeliveredDate != null)
		{
			Date todaysDate = new Date();
			
			// A delivery yesterday at 14:05 gives the locale date, a space and 14:05, while one
			// today gives a leading space and 14:05.
			dateString = String.format("%s %s",
					(getPureDate(mDeliveredDate).compareTo( getPureDate(todaysDate) ) < 0 )? 
							DateFormat.getDateFormat(Utils.getContext()).format(mDeliveredDate) 
							: "",
					DateFormat.getTimeFormat(Utils.getContext()).format(mDeliveredDate));
		}
		
		return dateString; 
	}

	public IImManager.EImErrorType getErrorType() 
	{
		return mErrorType;
	}

	public void setErrorType(IImManager.EImErrorType errorType) 
	{
		mErrorType = errorType;
	}

	public BriaSipError getSipError() 
	{
		return mSipError;
	}

	public void setSipError(BriaSipError sipError) 
	{
		mSipError = sipError;
	}

	public boolean isRead() 
	{
		return mRead;
	}

	public void setRead(boolean read) 
	{
		mRead = read;
	}
	
	public boolean isPending()
	{
		return mPending;
	}
	
	public void setPending(boolean pending)
	{
		mPending = pending;
	}
	
	public boolean isDelivered()
	{
		return mDelivered;
	}
	
	public void setDelivered(boolean delivered)
	{
		mDelivered = delivered;
	}
	
	public String getExternalId()
	{
		return mExternalId;
	}
	
	public void setExternalId(String externalId)
	{
		mExternalId = externalId;
	}

	public long getSyncUid() {
		return mSyncUid;
	}

	public void setSyncUid(long syncUid) {
		mSyncUid = syncUid;
	}
	
	/**
	 * Truncates to local midnight of the same day in the default time zone, so 14:05:30.250
	 * becomes 00:00:00.000.
	 */
	public static Date getPureDate(Date unformattedDate)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(unformattedDate);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar.getTime();
		
	}
}
