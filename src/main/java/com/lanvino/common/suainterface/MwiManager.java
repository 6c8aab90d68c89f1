/*
 * Parses message-waiting notifications from the native SIP layer into VoiceMail objects for
 * attached observers. The constructor registers the instance with the native side, which calls
 * OnMwi. OnMwi posts the account ID, nickname and text as a Handler message, so parsing and
 * notification run later on the Looper of the thread that created the instance. The handler tries
 * three body forms in order and stops at the first match: a Voice-Message label, a Voicemail
 * label, or a body starting with Messages-Waiting. A body matching none of them notifies no one.
 */
package com.lanvino.common.suainterface;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.observers.IMwiObserver;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

public class MwiManager implements IObservable<IMwiObserver> {
	private static final String LOG_TAG = "MwiManager";
	private static final int MSG_MWI = 1;
	private static MwiManager mInstance = null;    
	private SyncObservableDelegate<IMwiObserver> m_observableAdapter = new SyncObservableDelegate<IMwiObserver>();

	private Handler mMwiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_MWI:Log.i(LOG_TAG, "Handle MSG_MWI message");
						int accountID = msg.arg1;
						String msgWaiting = (String)msg.obj;
						VoiceMail voiceMail = new VoiceMail();
						Bundle bundle = msg.getData();
						String accountNickname = new String("");	// clear string
						if( bundle != null )
						{
				      		accountNickname = bundle.getString("nickname");
						} 
						
						boolean hasNumericVal = false;
						String newMwiWaitingMsg = "";
						int newMsgCount = 0;
						int newSavedMsgCount = 0;
							
						
						/* Check the MWI format: voice messages first - if present */
						int ix = msgWaiting.indexOf("Voice-Message:");
						// The label must appear after the first character, since an index of 0 is
						// rejected. Example: for a body containing "Voice-Message: 2/5 (0/1)", the
						// text between the label and the slash gives the new count 2, and the text
						// between the slash and "(" gives the saved count 5.
						if( ix > 0 ) 
						{
							int spaces = 14; //"Voice-Message:"
							ix += spaces;	// move behind "Voice-Message:"

							/* check new messages count */
							int ix2 = msgWaiting.indexOf("/", ix);
							ix2++;	/* move behind slash */
							int ix3 = msgWaiting.indexOf("(", ix2);
							int eol = msgWaiting.indexOf("\n", ix2);
							if( eol < 0 ) eol = msgWaiting.length();
							// The saved count ends at "(" only when it lies on the same line;
							// otherwise it ends at the line end or at the end of the text.
							if( ix3 < 0 || ix3 > eol ) ix3 = eol;
							// Skipped when the slash follows the label directly. A value that
							// fails to parse is logged and leaves the count at 0.
							if( ( ix2 > (ix+1) ) )
							{
								/* check from ix (after "Voice-Message:") to the slash */
								String tmpTNew = msgWaiting.substring(ix, ix2-1).trim();
								Log.d(LOG_TAG, "Voice message count " + tmpTNew);
								try
								{
									newMsgCount = Integer.parseInt(tmpTNew);
								}
								catch( Exception e )
								{
									Log.e(LOG_TAG, "mwi exception " + e.getMessage() );
								}
							}

							/* check old messages count */
							if( ix3 > (ix2) )
							{
								/* check from ix2 (after slash) to ix3 (before "(" or line end) */
								String tmpTOld = msgWaiting.substring(ix2, ix3).trim();
								Log.d(LOG_TAG, "Saved message count " + tmpTOld);
								try
								{
									newSavedMsgCount = Integer.parseInt(tmpTOld);
								}
								catch( Exception e )
								{
									Log.e(LOG_TAG, "mwi exception " + e.getMessage() );
								}
							}
							// The numeric flag is set even if a count failed to parse, and the
							// waiting text stays empty in this form.
							hasNumericVal = true;	/* we have count of voice messages */
							voiceMail.setAccountID(accountID);
							voiceMail.setAccountNickname(accountNickname);
							voiceMail.setIsNumericValue(hasNumericVal);
							voiceMail.setMwiWaitingMsg(newMwiWaitingMsg);
							voiceMail.setNewMessageCount(newMsgCount);
							voiceMail.setSavedMessageCount(newSavedMsgCount);
							fireOnMwiChange(voiceMail);
							// Leaving the switch here keeps the later formats from being tried.
							break;
						}
						
						/* Check the MWI format: "Voicemail:" counts */
						ix = msgWaiting.indexOf("Voicemail:" );
						// Same parsing as above, skipping past this label by its own length.
						if( ix > 0 ) 
						{
							ix += "Voicemail:".length();	// move behind "Voicemail:"

							/* check new messages count */
							int ix2 = msgWaiting.indexOf("/", ix);
							ix2++;	/* move behind slash */
							int ix3 = msgWaiting.indexOf("(", ix2);
							int eol = msgWaiting.indexOf("\n", ix2);
							if( eol < 0 ) eol = msgWaiting.length();
							if( ix3 < 0 || ix3 > eol ) ix3 = eol;
							if( ( ix2 > (ix+1) ) )
							{
								/* check from ix (after "Voicemail:") to the slash */
								String tmpTNew = msgWaiting.substring(ix, ix2-1).trim();
								Log.d(LOG_TAG, "Voice message count " + tmpTNew );
								try
								{
									newMsgCount = Integer.parseInt(tmpTNew);
								}
								catch( Exception e )
								{
									Log.e(LOG_TAG, "mwi exception " + e.getMessage() );
								}
							}

							/* check old messages count */
							if( ix3 > (ix2) )
							{
								/* check from ix2 (after slash) to ix3 (before "(" or line end) */
								String tmpTOld = msgWaiting.substring(ix2, ix3).trim();
								Log.d(LOG_TAG, "Voice message count " + tmpTOld );
								try
								{
									newSavedMsgCount = Integer.parseInt(tmpTOld);
								}
								catch( Exception e )
								{
									Log.e(LOG_TAG, "mwi exception " + e.getMessage() );
								}
							}
							hasNumericVal = true;	/* we have count of voice mails */
							voiceMail.setAccountID(accountID);
							voiceMail.setAccountNickname(accountNickname);
							voiceMail.setIsNumericValue(hasNumericVal);
							voiceMail.setMwiWaitingMsg(newMwiWaitingMsg);
							voiceMail.setNewMessageCount(newMsgCount);
							voiceMail.setSavedMessageCount(newSavedMsgCount);
							fireOnMwiChange(voiceMail);
							break;
						}
						
						ix = msgWaiting.indexOf("Messages-Waiting:");
						// Only matches when the text starts with the label. Up to four characters
						// after the 17-character label are trimmed and passed on as the waiting
						// text. Example: "Messages-Waiting: yes" gives text "yes" and both counts
						// -1; any value other than yes or no gives counts of 0.
						if( ix == 0 ) 
						{
							String s = msgWaiting.length() > 21 ? msgWaiting.substring(17, (21) ).trim() : msgWaiting.substring(17).trim();
							int countMessages = 0;
							
							if (s.equalsIgnoreCase("Yes") || s.equalsIgnoreCase("No")) {
								countMessages = -1;
							}

							/* the waiting indicator is passed on as text, without counts */
							hasNumericVal = false;
							
							voiceMail.setAccountID(accountID);
							voiceMail.setAccountNickname(accountNickname);
							voiceMail.setIsNumericValue(hasNumericVal);
							voiceMail.setMwiWaitingMsg(s.trim());
							voiceMail.setNewMessageCount(countMessages);
							voiceMail.setSavedMessageCount(countMessages);
							
							fireOnMwiChange(voiceMail);
						}

						break;
			default:
				Log.e(LOG_TAG, "Unexpected message");
			}
		}
	}; 
	
	static {
		// Native libraries load when the class initialises, before the constructor calls into
		// them.
		Utils.loadCPLibraries();
	}

	public static MwiManager getInstance() {
		Log.i(LOG_TAG, "getInstance");
		if(mInstance == null) {
			mInstance = new MwiManager();
		}
		
		return mInstance;
	}

	/**
	 * Only drops the Java reference; the next getInstance builds and registers a new object.
	 */
	public static void destroy() {
		Log.i(LOG_TAG, "destroy");
		if(mInstance != null) {
			mInstance = null;
		}
	}
	
	public MwiManager() {
		Log.i(LOG_TAG, "MwiManager Constructor");
		
		// Every construction, including a direct one, registers the new object with the native
		// layer.
		SipMain_swig.MwiManager_setGlobalReference(this);
	}
	
	/**
	 * Called from native code. The status argument is only logged, and all parsing is queued to
	 * the handler rather than done in this call.
	 */
	public void OnMwi(int accountID, String accountNickname, String arg2, String msgString) {
		Log.i(LOG_TAG, "OnMwi() " + accountNickname + " status: " + arg2 + " " + msgString);

		Bundle data = new Bundle();
		data.putString("nickname", accountNickname);
		
		Message msg = mMwiHandler.obtainMessage(MSG_MWI, accountID, 0, msgString);
		msg.setData(data);
		mMwiHandler.sendMessage(msg);

		Log.i(LOG_TAG, "OnMwi - exit");
	}

	@Override
	public void attachObserver(IMwiObserver observer) {
		Log.d(LOG_TAG, "attachObserver Mwi");
		m_observableAdapter.attachObserver(observer);
	}

	@Override
	public void detachObserver(IMwiObserver observer) {
		Log.d(LOG_TAG, "detachObserver Mwi");
		m_observableAdapter.detachObserver(observer);
	}

	public void notifyObserver(INotificationAction<IMwiObserver> action) {
		m_observableAdapter.notifyObserver(action);
	}

	/**
	 * Wraps the onMwiChange call in an action that the delegate applies to the attached observers.
	 */
	void fireOnMwiChange(final VoiceMail voiceMail) {
		notifyObserver( new INotificationAction<IMwiObserver>() {
			@Override
			public void execute(IMwiObserver observer) {
				observer.onMwiChange(voiceMail);
			}
		});

	}
}
