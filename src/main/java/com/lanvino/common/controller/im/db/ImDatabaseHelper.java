package com.lanvino.common.controller.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ImDatabaseHelper extends SQLiteOpenHelper{

	private static final String TAG = "ImDatabaseHelper";
	
	/**
	 * Keyed by owner. The default instance uses the null key, which HashMap allows. Each owner
	 * gets its own database file.
	 */
	private static HashMap<String, ImDatabaseHelper> sInstances = new HashMap<String, ImDatabaseHelper>();
	private IController mCtrl; 
	private String mOwner = null;
	private boolean mFeatureImapSync;
	
	private ImDatabaseHelper(Context context, IController ctrl, String owner){
		// Schema version 1. onUpgrade runs only when this number is raised above the version
		// stored in an existing file.
		super(context, getDbName(owner), null, 1);
		mCtrl = ctrl;
		mOwner = owner;
		
		ISettingsCtrlActions settings = (ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents();
		// The flag is read once, so changing the setting later has no effect on an instance that
		// has already been created.
		mFeatureImapSync = settings.getBool(ESetting.FeatureIMAPSync);
	}
	
	public static ImDatabaseHelper getInstance(IController ctrl){
		return getInstance(ctrl, null);
	}
	
	public static ImDatabaseHelper getInstance(IController ctrl, String owner){
		ImDatabaseHelper instance = sInstances.get(owner);
		
		if(instance == null){
			instance = new ImDatabaseHelper(ctrl.getContext(),ctrl, owner);
			sInstances.put(owner, instance);
		}
		
		return instance;
	}
	
	public static void destroyInstance(){
		destroyInstance(null);
	}
	
	public static void destroyInstance(String owner){
		ImDatabaseHelper instance = sInstances.get(owner);
		if(instance != null){
			// The connection is closed before the map entry is removed, so a later getInstance for
			// this owner builds a new helper.
			instance.closeDB();
			sInstances.remove(owner);
		}
	}
	
	/**
	 * Distinct owners map to distinct files. A null or empty owner always maps to the same single
	 * fixed name.
	 */
	private static String getDbName(String owner){
		return TextUtils.isEmpty(owner)
			? "IM{%s}.db"
			: String.format("IM{%s}.db", owner);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		ImMetadataTable.onCreate(db);
		ImConversationsTable.onCreate(db);
		ImMessagesTable.onCreate(db);
		
		// The sync table receives the feature flag, so its creation depends on whether IMAP sync
		// was enabled when this instance was built.
		ImSyncTable.onCreate(db, mFeatureImapSync);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

		ImMetadataTable.onUpgrade(db, oldVersion, newVersion);
		ImConversationsTable.onUpgrade(db, oldVersion, newVersion);
		ImMessagesTable.onUpgrade(db, oldVersion, newVersion);

		// The sync table is upgraded only when the feature is on, which matches the flag given to
		// ImSyncTable.onCreate.
		if(mFeatureImapSync){
			ImSyncTable.onUpgrade(db, oldVersion, newVersion);
		}
	}
	
	private void closeDB(){
		SQLiteDatabase db = getReadableDatabase();
		if(db != null && db.isOpen()){
			db.close();
		}
	}
	
	// request for elements
	
	/**
	 * Creates a conversation in DB
	 * @param imConversation - conversation to be added
	 * @return long value =>
	 * 		ImConversation id - when success or when imConversation already exists
	 * 		0 - when imConversation is null
	 */
	public long createImConversation(ImSession imConversation){
		long result = 0;
		Log.d(TAG, "createImConversation " + getImSessionBasicInfo(imConversation)); 
		
		if(imConversation == null){
			Log.e(TAG, "createImConversation - error, imConversation is null!");
		
		}else if(imConversation.getId() > 0){
			result = imConversation.getId();
			
		}else{
			// Reuses an existing row with the same account, address and type so the same
			// conversation is not inserted twice.
			ImSession existingImConversation = getImConversation(imConversation.getAccountId(), 
					imConversation.getRemoteAddress(), imConversation.getSessionType());
			if(existingImConversation != null && existingImConversation.getId() > 0){
				imConversation.setId(existingImConversation.getId());
				
				result = existingImConversation.getId();
				return result;
			}
			
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("Type", imConversation.getSessionType().ordinal());
			values.put("ImAddress", imConversation.getRemoteAddress());
			values.put("DisplayName", imConversation.getRemoteName());
			values.put("ContactId", imConversation.getContactId());
			values.put("AccountId", imConversation.getAccountId());
			values.put("ModTime", imConversation.getLastMessageDate() != null 
					? imConversation.getLastMessageDate().getTime() 
					: new Date().getTime());
			
			values.put("ExternalId", imConversation.getExternalId());
			
			// For a group chat the room replaces the remote address in ImAddress, and the
			// participant list goes into the MUCRoom column. getImConversationFromCursor reverses
			// this mapping.
			if(imConversation.getMUCRoom() != null && !imConversation.getMUCRoom().equals("")){
				values.put("ImAddress", imConversation.getMUCRoom());
				values.put("MUCRoom" , imConversation.getParticipants());
			}
			
			// insert returns -1 on failure. That value becomes the session id, and later checks
			// (id <= 0) treat it as invalid.
			result = db.insert("ImConversations", null, values);
			
			imConversation.setId(result);
		}	
		return result;
	}
	
	/**
	 * Update modification time of the conversation
	 * @param imConversation - 
	 * @return int value => 
	 * 		1 - update success
	 * 		0 - update fail
	 */
	public int updateImConversationModTime(ImSession imConversation){
		Log.d(TAG, "updateImConversationModTime from DB " + getImSessionBasicInfo(imConversation));
		
		int updatedConversations = 0;
		if(printImConversationError(imConversation, "updateImConversationModTime")){
		}else{
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			// Uses the current time, not the last message date. Because getAllImConversations
			// sorts by ModTime DESC, this moves the conversation to the top.
			values.put("ModTime", new Date().getTime());
			
			updatedConversations = db.update("ImConversations", values, "Id= ?", new String[]{String.valueOf(imConversation.getId())});
		}
		
		return updatedConversations;
	}
	
	/**
	 * Deleting a conversation from DB, and all messages from the conversation
	 * @param imConversation
	 * @return int value =>
	 * 		1 - deleting success
	 * 		0 - deleting fail 
	 */
	public int deleteImConversation(ImSession imConversation){
		Log.d(TAG, "deleteImConversation " + getImSessionBasicInfo(imConversation));
		
		int result = 0;
		if(imConversation == null){
			Log.e(TAG, "deleteImConversation - error, imConversation is null!");
			
		}else{
			long id = imConversation.getId();	
			if(id <= 0){
				// An unsaved session (id <= 0) is resolved through its account, address and type.
				// If no row is found, nothing is deleted and 0 is returned.
				ImSession imConversationFromDb = getImConversation(imConversation.getAccountId(), imConversation.getRemoteAddress(), imConversation.getSessionType());
				id = imConversationFromDb != null ? imConversationFromDb.getId() : 0;
				if(id <= 0){
					Log.e(TAG, "deleteImConversation - error, no such imConversation in DB "
							+ "acc=" + imConversation.getAccountId() + " address=" + imConversation.getRemoteAddress() + " type=" + imConversation.getSessionType());
					return result;
				}
			}
			
			SQLiteDatabase db = getWritableDatabase();
			// Messages are removed before their conversation, so no message row is left pointing
			// at a deleted conversation id.
			db.delete("ImMessages", 
					"ConversationId = ?", new String[]{String.valueOf(id)});
			
			result = db.delete("ImConversations", 
					"Id = ?", new String[]{String.valueOf(id)});
		}
		
		return result;
	}
	
	/**
	 * Return the conversation from DB 
	 * @param accountId
	 * @param remoteAddress - address of the remote party
	 * @param messageType - specify message type
	 * @return the conversation, or null if there is none
	 */
	private ImSession getImConversation(String accountId, String remoteAddress, ImSession.ESessionType messageType){
		Log.d(TAG, "getImConversation " + getImSessionBasicInfo(accountId, remoteAddress, messageType));
		ImSession imConversation = null;
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("ImConversations", 
                null, 
                "AccountId = ? AND " +
                		"ImAddress = ? AND " + 
                		"Type = ? ", 
                new String[]{accountId, remoteAddress, String.valueOf(messageType.ordinal())}, 
                null, 
                null, 
                null);
		
		imConversation = getImConversationFromCursor(cursor);
		closeCursor(cursor);
		
		return imConversation;
	}
	
	/**
	 * Get all conversations from DB
	 */
	public List<ImSession> getAllImConversations(){
		Log.d(TAG, "getAllImConversations start");
		Date start = new Date();
		
		List<ImSession> listOfConversations = new ArrayList<ImSession>();
		Cursor cursor;
		ImSession conversation;
		
		SQLiteDatabase db = getReadableDatabase();
		
		// Newest conversations come first, and the returned list keeps this order.
		cursor = db.query("ImConversations", 
                null, 
                null, 
                null, 
                null, 
                null, 
                "ModTime DESC");
	
		if(cursor != null && cursor.moveToFirst()){
			
			// Caches accounts for this single pass so that rows of the same account do not repeat
			// the controller lookup.
			HashMap<String, Account> accountOnlyCache = new HashMap<String, Account>();
			
			while(true){
			
				conversation = getImConversationFromCursor(cursor, accountOnlyCache);
				if(conversation != null){
					listOfConversations.add(conversation);
				}
				
				if(!cursor.moveToNext()){
					break;
				}
			}
		}
		closeCursor(cursor);
		
		// Maps ids to sessions so the two follow-up queries can attach counts and last messages
		// without another scan of the list.
		HashMap<Long, ImSession> conversationsMap = new HashMap<Long, ImSession>();
		for (ImSession imSession : listOfConversations) {
			conversationsMap.put(imSession.getId(), imSession);
		}
		
		// get numbers of unread messages for each conversation
		cursor = db.rawQuery("SELECT COUNT(m.Id), c.Id FROM ImConversations c LEFT JOIN ImMessages m on m.ConversationId = c.Id WHERE m.Read = 0 GROUP BY c.Id", new String[0]);
		if(cursor != null && cursor.moveToFirst()){
			while(true){
				conversation = conversationsMap.get(cursor.getLong(cursor.getColumnIndex("Id")));
				if(conversation != null){
					conversation.setNumberOfUnreadMessages(cursor.getInt(0));
				}
				if(!cursor.moveToNext()){
					break;
				}
			}
		}
		closeCursor(cursor);
		
		// get last message for each conversation
		cursor = db.rawQuery("SELECT *, MAX(Time) FROM ImMessages GROUP BY ConversationId", new String[0]);
		if(cursor != null && cursor.moveToFirst()){
			while(true){
				conversation = conversationsMap.get(cursor.getLong(cursor.getColumnIndex("ConversationId")));
				if(conversation != null){
					conversation.addInstantMessageToSession(getImMessageFromCursor(cursor, conversation));
				}
				if(!cursor.moveToNext()){
					break;
				}
			}
		}
		closeCursor(cursor);
		
		String requiredTime = String.valueOf(new Date().getTime() - start.getTime());
		Log.d(TAG, "getAllImConversations end; total conversations: " + listOfConversations.size() + " required time: " + requiredTime + "ms");
		return listOfConversations;
	}
	
	/**
	 * Get a single conversation from a provided cursor, fetching its account
	 * @param cursor to be passed
	 * @return Conversation object when success<br/>
	 * 		null when cursor is null or empty, or the account is unknown
	 */
	private ImSession getImConversationFromCursor(Cursor cursor){
		return getImConversationFromCursor(cursor, null);
	}
	
	/**
	 * Get a single conversation from a provided cursor, fetching its account through the given cache
	 * @param cursor to be passed
	 * @return Conversation object when success<br/>
	 * 		null when cursor is null or empty, or the account is unknown
	 */
	private ImSession getImConversationFromCursor(Cursor cursor, HashMap<String, Account> accountOnlyCache){
		
		ImSession newImConversation = null;
		
		if(cursor == null){
			Log.e(TAG, "getImConversationFromCursor - error, cursor is null");
			
		}else if(cursor.getPosition() != -1 || cursor.moveToFirst()){
			if(accountOnlyCache == null) accountOnlyCache = new HashMap<String, Account>();
			
			long id = cursor.getLong(cursor.getColumnIndex("Id"));
			int type = cursor.getInt(cursor.getColumnIndex("Type"));
			String imAddress = cursor.getString(cursor.getColumnIndex("ImAddress"));
			String displayName = cursor.getString(cursor.getColumnIndex("DisplayName"));
			int contactId = cursor.getInt(cursor.getColumnIndex("ContactId"));
			String accountId = cursor.getString(cursor.getColumnIndex("AccountId"));
			long modTime = cursor.getLong(cursor.getColumnIndex("ModTime"));
			String externalId = cursor.getString(cursor.getColumnIndex("ExternalId"));
			String participants = cursor.getString(cursor.getColumnIndex("MUCRoom"));
					
			Account account = null;
			// Only non-null accounts are cached, so an unknown account id is looked up again for
			// each of its rows. Conversations whose account cannot be found are dropped from the
			// result.
			if(accountOnlyCache.containsKey(accountId)){
				account = accountOnlyCache.get(accountId);
			}else{
				account = ((IAccountsCtrlActions)mCtrl.getAccountsCtrl().getEvents()).getAccount(accountId);
				if(account != null){
					accountOnlyCache.put(accountId, account);
				}
			}
			if(account == null){
				Log.e(TAG, "getImConversationFromCursor - invalid Account " + accountId);
			}else{
				// Type is stored as the enum ordinal. Reordering ESessionType changes the meaning
				// of stored rows, and an ordinal outside the enum throws
				// ArrayIndexOutOfBoundsException.
				newImConversation = new ImSession(account, imAddress, ImSession.ESessionType.values()[type]);
				newImConversation.setId(id);
				newImConversation.setRemoteName(displayName);
				newImConversation.setContactId(contactId);
				newImConversation.setLastMessageDate(new Date(modTime));
				newImConversation.setExternalId(externalId);
				
				if(participants != null && !participants.equals("")){
					// createImConversation stores the room in ImAddress for group chats, so the
					// address is reused as the room here.
					newImConversation.setMUCRoom(imAddress);
					// The participants string is split on commas and each piece is trimmed, with
					// empty pieces skipped. For example, " a, ,b " adds "a" and "b".
					int posOfComma = participants.indexOf(",");
					while (posOfComma > -1) {
						String itParticipant = participants.substring(0, posOfComma).trim();
						if(!itParticipant.equals("")){
							newImConversation.addRemoveParticipant(itParticipant, true);
						}
						
						participants = participants.substring(posOfComma + 1).trim();
						posOfComma = participants.indexOf(",");
					}
					
					participants = participants.trim();
					if(!participants.equals("")){
						newImConversation.addRemoveParticipant(participants, true);
					}
				}
			}
		}
		
		return newImConversation;
	}
	
	/**
	 * Returns true when the session is null or unsaved (id <= 0). Callers do their work only when
	 * this returns false.
	 */
	private boolean printImConversationError(ImSession imConversation, String methodName){
		boolean invalidConversation = false;
		if(imConversation == null){
			Log.e(TAG, methodName + " - error, imConversation is null!");
			invalidConversation = true;
		
		}else if(imConversation.getId() <= 0){
			Log.e(TAG, methodName + " - error, imConversation id is invalid! id=" + imConversation.getId());
			invalidConversation = true;
		}
		
		return invalidConversation;
	}
	
	private String getImSessionBasicInfo(ImSession imConversation){
		if(imConversation == null){
			return "imSession is null";
		}else{
			return "acc:" + imConversation.getAccountId() + " addr:" + imConversation.getRemoteAddress() +  " type:" + imConversation.getSessionType() + " chatroom:" + imConversation.getMUCRoom();
		}
	}
	
	private String getImSessionBasicInfo(String accountId, String remoteAddress, ImSession.ESessionType type){
		return "acc:" + accountId + " addr:" + remoteAddress + " type:" + type;
	}
	
	/**
	 * Create an im message in DB
	 * @param imMessage - message attributes which will be inserted into DB <br/>
	 * 		every message can only be assigned to one conversation, which must already
	 * 		be in DB and have an id.
	 * @return long value - newly inserted id of the message => when success<br/>
	 * 		0 - when imMessage is null or its conversation is null or has no id
	 */ 
	public long createImMessage(InstantMessage imMessage){
		return createImMessage(imMessage, false);
	}
	
	/**
	 * Create an im message in DB
	 * @param imMessage - message attributes which will be inserted into DB <br/>
	 * 		every message can only be assigned to one conversation, which must already
	 * 		be in DB and have an id.
	 * @param onlyIfNotExist - insert this message only if it does not exist in DB
	 * @return long value - newly inserted id of the message => when success<br/>
	 * 		id of the existing message - when onlyIfNotExist is set and it already exists<br/>
	 * 		0 - when imMessage is null or its conversation is null or has no id
	 */
	public long createImMessage(InstantMessage imMessage, boolean onlyIfNotExist){
		long result = 0;
		
		if(imMessage == null){
			Log.e(TAG, "createImMessage - error, imMessage is null!");
			
		}else if(imMessage.getImSession() == null || imMessage.getImSession().getId() <= 0){
			Log.e(TAG, "createImMessage - error, imConversation is null or imConversation has no id!");
			
		}else{
			String body = imMessage.getMessage();
			// Logs at most the first 20 characters. For example, a 25-character body logs 20
			// characters. The body must be non-null or this line throws.
			String messageStart = body.substring(0,body.length() <= 20 ? body.length() : 20);
			
			Log.d(TAG, "createImMessage type:" + imMessage.getMessageType() + " extId:" + imMessage.getExternalId() + " skip if exist:" + onlyIfNotExist + " " + getImSessionBasicInfo(imMessage.getImSession()) +" msg: "+messageStart+"..."); 

			// A duplicate is any stored message with the same external id in any conversation of
			// the account. Its id is copied to imMessage so the caller sees the existing row.
			if(onlyIfNotExist && (imMessage.getImSession() != null)){
				long existingMessageId = getMessageIdWithExternalId(imMessage.getExternalId(), imMessage.getImSession().getAccountId());
				if(existingMessageId > 0){
					Log.d(TAG, "createImMessage - message with extId " + imMessage.getExternalId() + " for conversation: " + imMessage.getImSession().getRemoteAddress() + " already exist");
					imMessage.setId(existingMessageId);
					return existingMessageId;
				}
			}
			
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("ConversationId", imMessage.getImSession().getId());
			// The message type is stored as an enum ordinal in the Incoming column, and
			// getImMessageFromCursor indexes EInstantMessageType.values() with it.
			values.put("Incoming", imMessage.getMessageType().ordinal());
			values.put("Read", imMessage.isRead() ? 1 : 0);
			// getMessageDate() must not be null.
			values.put("Time", imMessage.getMessageDate().getTime());
			values.put("Message", imMessage.getMessage()); 
			values.put("SyncUid", imMessage.getSyncUid());
			values.put("Pending", imMessage.isPending() ? 1 : 0);
			values.put("Delivery", imMessage.isDelivered() ? 1 : 0);
			values.put("ExternalId", imMessage.getExternalId());
			
			result = db.insert("ImMessages", null, values);
			
			imMessage.setId(result);
		}
		
		return result;
}
	/**
	 * Delete an IM message from DB
	 * @param instantMessage
	 * @return true if at least one message was deleted <br/>
	 * 		false otherwise
	 */
	public boolean deleteImMessage(InstantMessage instantMessage){
		boolean successful = true;
		
		if(instantMessage == null || instantMessage.getImSession() == null){
			Log.e(TAG, "deleteImMessage error message or session is null");
			successful = false;
			
		}else{
			SQLiteDatabase db = getWritableDatabase();
			
			// Matching on ConversationId as well as Id means a message attached to a different
			// session deletes nothing and returns false.
			int deletedMessages = db.delete("ImMessages",
			          "Id = ? AND ConversationId = ?",
			          new String[] { String.valueOf(instantMessage.getId()), String.valueOf(instantMessage.getImSession().getId()) });
			
			if(deletedMessages > 0){
				successful = true;
			}else{
				successful = false;
			}
		}
		
		return successful;
}
	/**
	 * Update the read flag for all unread messages within the conversation
	 * @param imConversation
	 * @return int value => number of messages which have been marked as read
	 */
	public int markConversationAsRead(ImSession imConversation){
		
		Log.d(TAG, "markConversationAsRead " + getImSessionBasicInfo(imConversation));
		
		// update messages
		int updatedMessages = 0;
		if(printImConversationError(imConversation, "updateReadForConversation")){
		}else{
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues valuesForMessages = new ContentValues();
			valuesForMessages.put("Read", 1);
			
			// Only rows still unread are updated, so the result counts just the messages newly
			// marked read.
			updatedMessages = db.update("ImMessages", valuesForMessages, 
												"ConversationId= ? AND Read = ?", 
												new String[]{String.valueOf(imConversation.getId()), "0"});
		}
		
		return updatedMessages;
	}
	
	/**
	 * Update the read status of an IM message
	 * @param instantMessage
	 * @return int value => 
	 * 		1 - update successful
	 * 		0 - update fail 
	 */
	public int updateReadForInstantMessage(InstantMessage instantMessage){
		if(instantMessage != null){
			Log.d(TAG, "updateReadForInstantMessage type:" + instantMessage.getMessageType() + " " + getImSessionBasicInfo(instantMessage.getImSession()));
		}
		
		int updatedMessages = 0;
		if(instantMessage == null || instantMessage.getId() <= 0){
			Log.e(TAG, "updateReadForInstantMessage - error, instantMessage is null or instantMessage has no id!");
		}else{
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("Read", instantMessage.isRead() ? 1 : 0);

			updatedMessages = db.update("ImMessages", contentValues, "Id= ?", new String[]{String.valueOf(instantMessage.getId())});
		}
		
		return updatedMessages;
	}

	/**
	 * Update the delivered status of an IM message
	 * @param instantMessage
	 * @return int value => 
	 * 		1 - update successful
	 * 		0 - update fail 
	 */
	public int updateImMessageDeliveryState(InstantMessage instantMessage){
		if(instantMessage != null){
			Log.d(TAG, "updateImMessageDeliveryState type:" + instantMessage.getMessageType() + " " + getImSessionBasicInfo(instantMessage.getImSession()));
		}
		
		int updatedMessages = 0;
		if(instantMessage == null || instantMessage.getId() <= 0){
			Log.e(TAG, "updateImMessageNotDelivered - error, instantMessage is null or instantMessage has no id!");
		}else{
			SQLiteDatabase db = getWritableDatabase();

			ContentValues contentValues = new ContentValues();
			contentValues.put("Delivery", instantMessage.isDelivered() ? 1 : 0);
			
			updatedMessages = db.update("ImMessages", contentValues, "Id= ?", new String[]{String.valueOf(instantMessage.getId())});
		}
		
		return updatedMessages;
	}
	
	/**
	 * Get number of unread messages from DB
	 * @return number of unread messages
	 */
	private int getNoOfUnreadMessages(){

		int numberOfUnreadMessages = 0;
		
		SQLiteDatabase db = getReadableDatabase();
		
		// this query return total number of unread messages
		String query = "SELECT COUNT(*) FROM ImMessages WHERE Read = 0"; 
		
		Cursor cursor = db.rawQuery(query, null);
		
		if(cursor != null && cursor.moveToFirst()){
			numberOfUnreadMessages = cursor.getInt(0);
		}
		
		closeCursor(cursor);
		
		return numberOfUnreadMessages;
	}
	
	/**
	 * Get number of unread messages from DB
	 * @param messageType - conversation type to count, or null for all
	 * @return number of unread messages
	 */
	public int getNoOfUnreadMessages(ImSession.ESessionType messageType){
		
		if(messageType == null){
			return getNoOfUnreadMessages();
		}else{
			int numberOfUnreadMessages = 0;
			
			SQLiteDatabase db = getReadableDatabase();
			
			// this query return number of unread messages in conversations of the given type
			String query = "SELECT COUNT(*) FROM ImMessages m " + 
													"LEFT JOIN ImConversations c " +
													"on c.Id = m.ConversationId" + 
			" WHERE m.Read = 0 AND c.Type = " + String.valueOf(messageType.ordinal()); 
			
			Cursor cursor = db.rawQuery(query, null);
			
			if(cursor != null && cursor.moveToFirst()){
				numberOfUnreadMessages = cursor.getInt(0);
			}
			
			closeCursor(cursor);
			
			return numberOfUnreadMessages;
		}
	}
	
	/**
	 * Get all messages of a conversation<br/>
	 * the method will insert all messages into conversation which is passed to the method
	 * @param imConversation - conversation containing the messages 
	 */
	public void getAllConversationMessages(ImSession imConversation){
		Log.d(TAG, "getAllConversationMessages " + getImSessionBasicInfo(imConversation));
		if(printImConversationError(imConversation, "getNoOfUnreadMessages(imConversation)")){
			
		}else{
			ArrayList<InstantMessage> listOfMessages = new ArrayList<InstantMessage>();
			InstantMessage message;
			Cursor cursor;
			
			SQLiteDatabase db = getReadableDatabase();
			
			// Messages are loaded oldest first. setAllSessionMessages must run before
			// updateLastMsgInfo and recreateTimestamps, which derive their values from the
			// messages just set.
			cursor = db.query("ImMessages", 
	                null, 
	                "ConversationId = ?", 
	                new String[]{String.valueOf(imConversation.getId())}, 
	                null, 
	                null, 
	                "Time ASC");
		
			if(cursor != null && cursor.moveToFirst()){
				while(true){
					message = getImMessageFromCursor(cursor, imConversation);
					listOfMessages.add(message);
					
					if(!cursor.moveToNext()){
						break;
					}
				}
			}
			
			closeCursor(cursor);
			
			imConversation.setAllSessionMessages(listOfMessages);
			imConversation.updateLastMsgInfo();
			imConversation.recreateTimestamps();
		}
	}

	/**
	 * Message is stacked into one conversation, <br/>
	 * therefore conversation objects which is passed to the method need to contain message 
	 * @param cursor
	 * @param imConversation
	 * @return the message, or null when cursor is null or empty
	 */
	private InstantMessage getImMessageFromCursor(Cursor cursor, ImSession imConversation){
		
		InstantMessage newImMessage = null;
		
		if(cursor == null){
			Log.e(TAG, "getImMessageFromCursor - error, cursor is null");
			
		}else if(cursor.getPosition() != -1 || cursor.moveToFirst()){
			
			long id = cursor.getLong(cursor.getColumnIndex("Id"));
			int incoming = cursor.getInt(cursor.getColumnIndex("Incoming"));
			int read = cursor.getInt(cursor.getColumnIndex("Read"));
			long time = cursor.getLong(cursor.getColumnIndex("Time"));
			String message = cursor.getString(cursor.getColumnIndex("Message"));
			String extId = cursor.getString(cursor.getColumnIndex("ExternalId"));
			int syncUid = cursor.getInt(cursor.getColumnIndex("SyncUid"));
			int pending = cursor.getInt(cursor.getColumnIndex("Pending"));
			int delivered = cursor.getInt(cursor.getColumnIndex("Delivery"));
			
			// The stored Time fills both date arguments, because only one timestamp is kept per
			// message.
			Date messageDate = new Date(time);
			// Incoming holds the EInstantMessageType ordinal, so reordering that enum changes the
			// meaning of stored messages.
			newImMessage = new InstantMessage(imConversation, 
					InstantMessage.EInstantMessageType.values()[incoming], message, messageDate, messageDate);
			newImMessage.setId(id);
			newImMessage.setRead(read == 0 ? false : true);
			newImMessage.setExternalId(extId);
			newImMessage.setSyncUid(syncUid);
			newImMessage.setPending(pending == 0 ? false : true);
			newImMessage.setDelivered(delivered == 0 ? false : true);
		}		
		
		return newImMessage;
	}
	
	public int getMessageIdWithExternalId(String extId, String accountId){
		int messageId = 0;
		// Both the account id and the external id must be non-empty before the database is
		// queried.
		if(TextUtils.isEmpty(accountId) || TextUtils.isEmpty(extId)){
			Log.e(TAG, "getMessageIdWithExternalId - error, accountId is null or externalId is null");
			
		}else{
			SQLiteDatabase db = getReadableDatabase();
			
			Cursor cursor = db.rawQuery("SELECT Id FROM ImMessages WHERE ExternalId = ? AND ConversationId IN (SELECT c.Id FROM ImConversations c WHERE c.AccountId = ?)", new String[]{extId, accountId});

			// Invalid input returns 0 and a valid query with no match returns -1, so callers have
			// to test for a value greater than 0. The external id is matched across every
			// conversation of the account, not just one conversation.
			messageId = -1;
			if(cursor != null && cursor.moveToFirst()){
				messageId = cursor.getInt(cursor.getColumnIndex("Id"));
			}
			closeCursor(cursor);
		}
		return messageId;
	}
	
	/**
	 * Delete messages without an external id from the database which were sent before the passed date.<br/>
	 * Only delivered messages are deleted, or only undelivered ones when skipFailedMessages is set.
	 * @param lestOldDate - date to delete less old messages than
	 */
	public int deleteNonExternalMessagesOlderThan(Date lestOldDate, boolean skipFailedMessages){
		Log.d(TAG, "deleteNonExternalMessagesOlderThan keepFailedMessages=" + skipFailedMessages);
		
		SQLiteDatabase db = getWritableDatabase();
		// A null date becomes 0, so no message with a positive Time matches.
		long messagesTime = lestOldDate != null ? lestOldDate.getTime() : 0;
		int delivred = 1;
		if(skipFailedMessages){
			delivred = 0;
		}
		// Only messages without an external id are candidates, and Delivery must equal the chosen
		// flag: 1 by default, 0 when skipFailedMessages is set.
		return db.delete("ImMessages",
		          "ExternalId IS NULL AND Time < ? AND Delivery = ?",
		          new String[] { String.valueOf(messagesTime), String.valueOf(delivred) });
	}

	// sync request
	
	/**
	 * Update the next sync uid and valid uid for account into the databse during on client sync with the server
	 * @param nextSyncUid - the next sync uid for current account
	 * @param validSyncUid - the valid uid for current account
	 * @param accountId - account which is using the sync data
	 * @return int value =>
	 * 		1 - operation success
	 * 		0 - operation fail
	 * 		-1 -  when an error occurred (parameter is null, etc.)
	 */
	public int updateImNextSyncUid(long nextSyncUid, long validSyncUid, String accountId){
		Log.d(TAG, "updateImNextSyncUid - accountId: " + accountId + ", syncUid: " + nextSyncUid);

		// An empty account id returns -1 before getAccountId runs.
		if(check4Error(accountId, "updateImNextSyncUid")){
			return -1;
		}else{
			return updateSpecificSyncUid(nextSyncUid, validSyncUid, accountId, "NextSyncUid");
		}
	}
	
	/**
	 * Update a specific sync uid for an account ID
	 * @param syncUid - uid for the corresponding sync uid
	 * @param validUid - the valid uid if account
	 * @param accountId - account id 
	 * @param syncUidName - name of the sync uid 
	 * @return int value => 
	 * 		1 - operation success
	 * 		0 - operation fall
	 */
	private int updateSpecificSyncUid(long syncUid, long validUid, String accountId, String syncUidName){
		// Update first and insert only when no row exists, so each account keeps a single ImSync
		// row.
		SQLiteDatabase db = getWritableDatabase();
		
		int intAccountId = getAccountId(accountId);
		
		String[] whereArgs = {String.valueOf(intAccountId)};
		
		ContentValues values = new ContentValues();
		values.put(syncUidName, syncUid);
		
		// -1 means the caller is not supplying a valid uid. In that case ValidUid is left
		// unchanged on update, and on insert it is left to the column default.
		if(validUid != -1){
			values.put("ValidUid", validUid);
		}
		
		int rowsUpdated = db.update("ImSync", values, "AccountId = ?", whereArgs);
		
		if(rowsUpdated == 0){
			// The account's numeric id from getAccountId is stored, so lookups go through it too.
			values.put("AccountId", intAccountId);
			
			long resultOfInsert = db.insert("ImSync", null, values);
			if(resultOfInsert != -1){
				rowsUpdated = 1;
			}
		}
		return rowsUpdated;
	}
	
	/**
	 * Get next sync uid for an account
	 * @param accountId
	 * @return int value => 
	 * 		the next sync uid - when it exists in DB
	 * 		-1 - if no corresponding account exist in DB or when an error occurred (parameter is null, etc.)
	 */
	public int getImNextSyncUidForAccount(String accountId){
		Log.d(TAG, "getImNextSyncUidForAccount - accountId: " + accountId);
		
		if(check4Error(accountId, "getImNextSyncUidForAccount")){
			return -1;
		}else{
			return getSpecificSyncUidForAcc(accountId, "NextSyncUid");
		}
	}
	
	/**
	 * Get specific sync uid for an account ID
	 * @param accountId - account id 
	 * @param specificSyncUid - name of the sync uid 
	 * @return - int value => 
	 * 		the sync uid - when it exists in DB <br/>
	 * 		-1 - if no corresponding account exist in DB
	 */
	private int getSpecificSyncUidForAcc(String accountId, String specificSyncUid){
		SQLiteDatabase db = getReadableDatabase();
		
		int intAccountId = getAccountId(accountId);
		
		Cursor cursor = db.query("ImSync",
				new String[]{specificSyncUid},
				"AccountId = ?",
				new String[]{String.valueOf(intAccountId)},
				null,
				null,
				null);
		
		// Returns -1 when the account has no ImSync row.
		int uid = -1;
		
		if(cursor != null && cursor.moveToFirst()){
			uid = cursor.getInt(cursor.getColumnIndex(specificSyncUid));
		}
		
		closeCursor(cursor);
		return uid;
	}
	
	/**
	 * The numeric id of the account with this nickname, -1 when there is none.
	 */
	private int getAccountId(String accountId){
		Account account = ((IAccountsCtrlActions)mCtrl.getAccountsCtrl().getEvents()).getAccount(accountId);
		return account != null ? account.getId() : -1;
	}
	
	private boolean check4Error(String accountId, String method){
		boolean errorOccured = false;
		if(TextUtils.isEmpty(accountId)){
			Log.e(TAG, method + " - error accountId is null");
			errorOccured = true;
		}
		
		return errorOccured;
	}
	
	/**
	 * Get some value for var name out from metadata 
	 * @param name - name of the metadata
	 * @return string => 
	 * 		value of the metadata - if metadata exists<br/>
	 * 		null - if no corresponding metadata exists
	 */
	public String getMetaData(String name){
		Log.d(TAG, "getMetaData for name: " + name);
		
		String metaData = null;
		if(TextUtils.isEmpty(name)){
			Log.w(TAG, "getMetaData name is null");
		}else{
			SQLiteDatabase db = getReadableDatabase();
			
			Cursor cursor = db.query("ImMetadata",
					null,
					"Name = ?",
					new String[]{String.valueOf(name)},
					null,
					null,
					null);
			
			metaData = getImMetadataFromCursor(cursor);
			
			closeCursor(cursor);
		}
		return metaData;
	}
	
	/**
	 *  Update a corresponding value for metadata name
	 * @param name - name of the metadata
	 * @param value - value for the corresponding metadata
	 * @return - boolean value => 
	 * 		true - update success<br/>
	 * 		false - update fail
	 */
	public boolean updateImMetadata(String name, String value){
		Log.d(TAG, "updateImMetadata, name: " + name + " value: " + value);
		
		boolean success = false;
		
		if(TextUtils.isEmpty(name)){
			Log.w(TAG, "updateImMetadata name is null");
		}else{
			SQLiteDatabase db = getWritableDatabase();
			
			String[] whereArgs = {String.valueOf(name)};
			
			ContentValues values = new ContentValues();
			// A null value is stored as an empty string, so getMetaData returns "" rather than
			// null after such an update.
			values.put("Value", value != null ? value : "");
			
			// Updates first and inserts only when no row has the name, so each name keeps a single
			// row.
			int rowsUpdated = db.update("ImMetadata", values, "Name = ?", whereArgs);
			
			if(rowsUpdated > 0){
				success = true;
			}else if(rowsUpdated == 0){
				values.put("Name", name);
				
				long resultOfInsert = db.insert("ImMetadata", null, values);
				success = resultOfInsert != -1 ? true : false;
			}else{
				success = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Get metadata value from cursor
	 * @param cursor
	 * @return 
	 * 		null - when cursor is null or the are no corresponding result for the cursor
	 * 		value as string - when success 
	 */
	private String getImMetadataFromCursor(Cursor cursor){
		
		String value = null;
		
		if(cursor == null){
			Log.e(TAG, "getImMetadataFromCursor - error, cursor is null");
			
		}else if(cursor.getPosition() != -1 || cursor.moveToFirst()){
			
			value = cursor.getString(cursor.getColumnIndex("Value"));
		}
		
		return value;
	}

	/**
	 * Accepts null and cursors that are already closed, so every query path can call it
	 * unconditionally.
	 */
	private void closeCursor(Cursor cursor){
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
	}
	
	public ArrayList<Pair<String, String>> getRogersExtIdsPairs() {
		Log.d(TAG, "getExtIdsPairs called");
		ArrayList<Pair<String, String>> realExtIdArray = new ArrayList<Pair<String, String>>();

		Cursor cursor;
		
		SQLiteDatabase db = getReadableDatabase();
		
		// this query returns, per conversation, its external id and the external id of its latest matching message
		String query = "SELECT m.ExternalId as msgExtId, c.ExternalId convExtId, " +
		"MAX(m.Time)" + 
																	" FROM ImMessages" + 
																	" m LEFT JOIN ImConversations c" +
																	" on c.Id = m.ConversationId" +
																	" WHERE m.ExternalId LIKE ?" +
																	
														  " GROUP BY c.Id";
		
		cursor = db.rawQuery(query, new String[] {"VAS-SMS-%"});
	
		if(cursor != null && cursor.moveToFirst()){
			String msgExtId;
			String convExtId;
			
			while(true){
				
				convExtId = cursor.getString(cursor.getColumnIndex("convExtId"));
				msgExtId = cursor.getString(cursor.getColumnIndex("msgExtId"));

				realExtIdArray.add(new Pair<String, String>(convExtId, msgExtId));
				
				if(!cursor.moveToNext()){
					break;
				}
			}
		}
		
		closeCursor(cursor);

		return realExtIdArray;
	}
	
	public int deleteNonRogersExtMsgsFromConversation(ImSession imConversation){
		Log.d(TAG, "deleteNonRogersExtMsgsFromConversation");
		if(printImConversationError(imConversation, "deleteNonRogersExtMsgsFromConversation")){
			return 0;
		}else{	
			SQLiteDatabase db = getWritableDatabase();
			// Within the conversation this keeps messages without an external id and those whose
			// external id starts with "VAS-SMS-". All others are deleted.
			int updatedMessages = db.delete("ImMessages",
					"ExternalId IS NOT NULL AND ConversationId = ? AND ExternalId NOT LIKE ?",
					new String[]{String.valueOf(imConversation.getId()), "VAS-SMS-%"});
			return updatedMessages;
		}
	}
	
	public String getRogersLastExtId(ImSession imConversation) {		
		if(printImConversationError(imConversation, "getLastExternalId(imConversation)")){
			return null;
		}
		else {
			// Passes true, so the query takes the message with the latest Time.
			return getRogersExtId(imConversation, true);
		}
	}
	
	public String getRogersNewestExtId(ImSession imConversation) {
	
		if(printImConversationError(imConversation, "getNewestExternalId(imConversation)")){
			return null;
		}
		else {
			// Passes false, so the query takes the message with the earliest Time.
			return getRogersExtId(imConversation, false);
		}

	}
	
	private String getRogersExtId(ImSession imConversation, boolean bMaxFunction) {
		String newestExtId = null;
		Cursor cursor = null;
		
		SQLiteDatabase db = getReadableDatabase();
		// This is an aggregate query without GROUP BY, so it always yields one row. With no
		// matching message, ExternalId is null and null is returned. With bMaxFunction true the
		// row is the latest message by Time, and with false the earliest.
		String query = "SELECT ExternalId, " +
		(bMaxFunction ? "MAX" : "MIN") + "(Time)" +  
		" FROM ImMessages" +
		" WHERE ConversationId = ? " +
		" AND ExternalId LIKE ?";
		
		cursor = db.rawQuery(query, new String[] {String.valueOf(imConversation.getId()), "VAS-SMS-%"});
		if(cursor != null && cursor.moveToFirst()){
			newestExtId = cursor.getString(cursor.getColumnIndex("ExternalId"));
			
		}
		
		closeCursor(cursor);
			
		return newestExtId;
	}
	
}
