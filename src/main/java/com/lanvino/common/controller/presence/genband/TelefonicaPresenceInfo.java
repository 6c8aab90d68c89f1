/*
 * Keeps an ordered list of presence entries, each a Presence extended with a timestamp,
 * precedence, resource type and free text. Entries are appended and read by index, and an
 * out-of-range index gives null instead of an exception. Each entry's constructor runs the base
 * constructor first, then replaces the status from a numeric id, marks the entry subscribed and
 * applies the note.
 */
package com.lanvino.common.controller.presence.genband;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;

import java.util.ArrayList;

public class TelefonicaPresenceInfo {

	private ArrayList<TelefonicaPresence> mPresences = new  ArrayList<TelefonicaPresence> ();
	
	public void addPresence(TelefonicaPresence aPresence) {
		mPresences.add(aPresence);
	}
	
	
	public void clearPresence() {
		mPresences.clear();
	}
	
	public int size() {
		return mPresences.size();
	}
	
	public TelefonicaPresence getPresence(int i) {
		// With size 3, indexes 0 to 2 return entries, while 3 or -1 give null.
		if (i >=0 && i<= size()-1) {
			return mPresences.get(i);
		}
		return null;
	}
	
	public static class TelefonicaPresence extends Presence {
	
		public int mTimestamp;
		public int mPrecedence;
		public int mResourceType;
		public String mOtherText = null;
		public TelefonicaPresence(String aAddress, Account aAcc, int aTimeStamp, int aPresenceNum, int aPrecedence, int aResourceType, String aOtherText, String aPresenceNote) {
			super (aAddress, aAcc);

			Log.i("TelefonicaPresenceInfo", "TelefonicaPresence 12 - "+aTimeStamp+" "+aPresenceNum+" "+aPrecedence+" "+aResourceType+" "+aOtherText+" "+aPresenceNote);
	        // Runs after super, so it overrides the available or offline default set there. An
	        // unknown id yields eUnknown, and the note is cut to 64 characters.
	        setStatus(EPresenceStatus.getEPresenceStatusById(aPresenceNum));
	        setSubscription(true);
	        setPresenceNote(aPresenceNote);
	        Log.i("TelefonicaPresenceInfo", "TelefonicaPresence 12.1 - "+getStatus()+" "+getStatus().getId());
	        
	        mTimestamp = aTimeStamp;
	        mPrecedence = aPrecedence;
	        mResourceType = aResourceType;
	        mOtherText = aOtherText;
		}
		
	}
}
