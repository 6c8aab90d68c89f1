/*
 * Loads stored IM conversations into a shared session map, keyed by the IM controller's session
 * key. If the SMS sync feature setting is on, or the database "Migration" metadata is non-empty,
 * it reads straight from the database. Otherwise it first loads sessions from the file-based
 * history, which calls back into this object, then reads the database, and finally writes the
 * file-loaded messages into the database and marks migration "done". The database read holds the
 * IM controller's update lock. loadConversations must run before either task, since both tasks use
 * mSessionList.
 */
package com.lanvino.common.controller.im.db;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSessionHistory;
import com.lanvino.common.controller.im.ImSessionHistoryCallback;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

public class ImConversationsHistory implements ImSessionHistoryCallback {
	private IController mController;
	private ImDatabaseHelper mImDbHelper;
	private ConcurrentHashMap<String, ImSession> mSessionList;
	private IImCtrlEvents mImCtrl;
	/**
	 * Set only when the file-based load is chosen; it makes the database load end by starting
	 * SaveToDBTask.
	 */
	private boolean mMigration = false;
	
	public ImConversationsHistory(IController controller, String accountId) {
		mController = controller;
		mImCtrl = (IImCtrlEvents) mController.getImCtrl().getEvents();
		mImDbHelper = ImDatabaseHelper.getInstance(mController, accountId);
	}

	public void loadConversations(ConcurrentHashMap<String, ImSession> sessionList)
	{
		mSessionList = sessionList;
		
		String migrationStatus = mImDbHelper.getMetaData("Migration");
		ISettingsCtrlActions settings = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();

		// With the setting on, the tested string is "done", so the database path is taken; with it
		// off, a null or empty migration status starts the file-based migration.
		if(!TextUtils.isEmpty(settings.getBool(ESetting.FeatureRogersSmsSync) ? "done" : migrationStatus)) { 
			new LoadFromDBTask().execute();
		} else {
			mMigration = true;
			
			Log.d(ImConversationsHistory.class.getSimpleName(), "Migration starting");
			ImSessionHistory.getInstance(mController).loadImSessionList(mSessionList, this);
		}
	}
	
	/*-- ImSessionHistoryCallback interface methods -- */
	@Override
	public void loadedSomeSessionsFromFile() {
		mImCtrl.loadedSomeSessions();
	}

	@Override
	public void finishedLoadSessionsFromFileTask() {
		mImCtrl.loadedSomeSessions();

		new LoadFromDBTask().execute();
	}
	
	@Override
	public void finishedLoadSessionsFromFileTask(int noAccount,	int totalAccountConversations) {
		finishedLoadSessionsFromFileTask();
	}
	
	class SaveToDBTask extends AsyncTask<Void, Void, Void> {

		protected Void doInBackground(Void... params) {			
		
			Log.d(ImConversationsHistory.class.getSimpleName(), "SaveToDBTask start. Save sessions to DB");
			
			for(ImSession session: mSessionList.values()) {				
				for(Iterator<InstantMessage> iterator = session.getInstantMessageIterator(); iterator.hasNext();) {
					InstantMessage instantMessage = iterator.next();

					// Only messages whose id is zero or negative are written; the rest are
					// skipped.
					if (instantMessage.getId() <= 0) { 
						mImDbHelper.createImMessage(instantMessage);
					}
				}
			}
			
			return null;
		}

		protected void onPostExecute(Void result) {
			Log.d(ImConversationsHistory.class.getSimpleName(), "SaveToDBTask end. Sassions saved to DB");
			
			// Recorded only after every session has been walked, so the next loadConversations
			// goes straight to the database path.
			mImDbHelper.updateImMetadata("Migration", "done");
		}
	}
	
	class LoadFromDBTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void...params) {
			Log.d(ImConversationsHistory.class.getSimpleName(), "Acquiring IM update lock.");
			Lock updateLock = mImCtrl.getImUpdateLock();
			
            try
            {
                // If interrupted while waiting, nothing is loaded, but onPostExecute still reports
                // finishedLoadSessions.
                updateLock.lockInterruptibly();
            } catch (InterruptedException e)
            {
                return null;
            }
			Log.d(ImConversationsHistory.class.getSimpleName(), "Acquired IM update lock.");

            // The lock is released in finally, so an exception while loading cannot leave it held.
            try {
                Log.d(ImConversationsHistory.class.getSimpleName(), "Starting load IM conversation task from DB.");

			    List<ImSession> imSessions = mImDbHelper.getAllImConversations();
			    publishProgress(params);
			
			    for (ImSession session : imSessions) {
				    populateImSession(session);
				    String sesionKey = mImCtrl.getImSessionKey(session);
				    // putIfAbsent keeps a session already in the map under the same key, such as
				    // one from the file load, and drops the database copy.
				    mSessionList.putIfAbsent(sesionKey, session);
			    }

            } finally {
                Log.d(ImConversationsHistory.class.getSimpleName(), "Releasing IM update lock.");
                updateLock.unlock();
            }
			return null;
		}
		
		 /**
		  * Runs on the UI thread after the background load, so the IM controller is told only once
		  * the map is filled.
		  */
		 protected void onPostExecute(Void result) {
			 Log.d(ImConversationsHistory.class.getSimpleName(), "Finished loading IM conversation task from DB.");
			 mImCtrl.finishedLoadSessions();
			 
			 if (mMigration) {
				 new SaveToDBTask().execute();
			 }
		 }
		
		/**
		 * XMPP sessions take presence, display name and avatar from the buddy. SIP sessions take
		 * presence and contact id, or fall back to the remote name as nickname when no buddy is
		 * found. The casts rely on getBuddy returning the buddy type that matches the account
		 * type.
		 */
		private void populateImSession(ImSession session) {
			 IBuddyCtrlEvents buddyEvents = (IBuddyCtrlEvents) mController.getBuddyCtrl().getEvents();
			 if (session.getAccount().getType() == EAccountType.Xmpp) {
				 XmppBuddy buddy = (XmppBuddy) buddyEvents.getBuddy(session.getRemoteAddress(), session.getAccountId());
				 
				 if (buddy != null) {
					 session.setPresence(buddy.getPresence());
					 session.setNickname(buddy.getDisplayName());	 

					 VCard vcard = buddy.getVCard();
					 if (vcard != null) {
						 session.setContactPhoto(vcard.getAvatar());
					 }
				 }
			 } else {
				 SipBuddy buddy = (SipBuddy) buddyEvents.getBuddy(session.getRemoteAddress(), session.getAccountId());
				 
				 if (buddy != null) {
					 session.setPresence(buddy.getPresence());
					 session.setContactId(buddy.getContactId());
				 } else {
					 session.setNickname(session.getRemoteName());
				 }
			 }
		 }
	}
}
