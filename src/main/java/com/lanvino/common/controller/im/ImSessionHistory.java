package com.lanvino.common.controller.im;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

/**
 * ImSessionHistory.java
 * 
 * Handles the load and the save of a list of IM Sessions
 * Thread/Task aware and use a data file for persistence of data 
 * 
 */
public class ImSessionHistory implements IImSessionHistory{

	/* Singleton Instance */
	private static ImSessionHistory mSingletonInstance = null;
	
	/* Fields */
	private final String LOG_TAG = "ImHistory";
	/**
	 * Only the name of the oldest history format, removed on every save. TMP_FILENAME fills the
	 * two slots with "_" and a user name, or with two empty strings.
	 */
	private final String TMP_FILENAME_OLD = "ImHistory.dat";
	private final String TMP_FILENAME = "ImHistory{%s%s}.dat";
	private final String TAG_BEGIN 				= "#B#";
	private final String TAG_SESSION 			= "#S#";
	private final String TAG_INSTANT_MESSAGE 	= "#M#";
	private final String TAG_SESSION_END 		= "#L#";
	private final String TAG_FILE_END 			= "#E#";
	private final String FIELD_SEPARATOR = "#!#!#";
	private final char LINE_SEPARATOR = 1;
	private final char FILE_NEW_LINE = '\n';
	
	private final int BUFFER_SIZE = 8192;
	
	private boolean mMultipleNamingSessions = false;
	public SaveImSessionsTask mSaveImSessionsTask = null;
	public LoadImSessionsTask mLoadImSessionsTask = null;
	
	private boolean saveQueued = false;
	private boolean hasLoaded = false;
	private IController mController;
	private Context mContext;
	
	/*
	 * Private constructor
	 * 
	 * Call the singleton getInstance to instantiate the class
	 */
	private ImSessionHistory(IController controller) 
	{
		mController = controller;
		mContext = mController.getContext();
		
		// Read once, so a change to this setting applies only to a new instance.
		mMultipleNamingSessions = ((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.MultipleImSessionSave);
		
	}
	
	/*
	 * getInstance()
	 * 
	 * - Instance instantiation of the class 
	 * 
	 * Returns the instance of the class 
	 */
	public static ImSessionHistory getInstance(IController controller)
	{
		// Not synchronized. Only the first call uses the controller; later calls ignore their
		// argument.
		if(mSingletonInstance == null)
		{
			mSingletonInstance = new ImSessionHistory(controller);
		}
		return mSingletonInstance;
	}
	
	/*
	 * loadImSessionList()
	 * 
	 * - Launches a async task for loading the IM Session List from a data file 
	 * 
	 * @sessionList - Pointer to the master list where the IM Sessions will be written
	 * @callback - Notified about the progress and the end of the load
	 */
	public void loadImSessionList(ConcurrentHashMap<String, ImSession> sessionList, ImSessionHistoryCallback callback) 
	{
		if( mLoadImSessionsTask == null )
		{
			mLoadImSessionsTask = new LoadImSessionsTask(sessionList, (IImCtrlEvents)mController.getImCtrl().getEvents(), callback);
			
			// A load requested while a save task exists is only created here.
			// SaveImSessionsTask.onPostExecute starts it, so the file is never read and written at
			// once.
			if( mSaveImSessionsTask == null)
				mLoadImSessionsTask.execute();
			
			// Set when the load is requested, not when it finishes, so a save asked for during the
			// load is created and waits instead of being queued.
			hasLoaded = true;
		}
	}
	
	/*
	 * cancelLoadTask()
	 * 
	 * - Request for canceling the load task thread
	 */
	public void cancelLoadTask() 
	{
		if( mLoadImSessionsTask != null )
			mLoadImSessionsTask.cancel(true);
	}
	
	/*
	 * saveImSessionList()
	 * 
	 * - Launches a async task for saving the IM Session List in a data file
	 */
	public void saveImSessionList() 
	{
		// Before any load request, or while a save task exists, the save is only flagged.
		// SaveImSessionsTask.onPostExecute re-runs it when the current save ends.
		if( hasLoaded  == false || mSaveImSessionsTask != null )
		{
			saveQueued = true;
		}
		else
		{
			mSaveImSessionsTask = new SaveImSessionsTask((IImCtrlEvents)mController.getImCtrl().getEvents());
			
			// While a load task exists the save is only created. LoadImSessionsTask.onPostExecute
			// starts it.
			if( mLoadImSessionsTask == null)
				mSaveImSessionsTask.execute();
		}
	}
	
	/*
	 * getfileName()
	 * - Retrieves the name of the file to open, if the option is set to retrieve a history file based on the
	 *   primary account, the name of the file will be ImHistory{_USERNAME}.dat
	 * 
	 */
	private String getFileName(EFileAction action)
	{
		// The default name is "ImHistory{}.dat". With per-account naming and primary user name
		// "user1" it becomes "ImHistory{_user1}.dat".
		String fileName = String.format(TMP_FILENAME, "", "");
		if( mMultipleNamingSessions )
		{
			Account primaryAccount = ((IAccountsCtrlActions)mController.getAccountsCtrl().getEvents()).getPrimaryAccount();
			
			if( primaryAccount != null)
			{
				fileName = String.format(TMP_FILENAME, "_", primaryAccount.getUserName());
				// Loading falls back to the shared default file when no per-account file exists,
				// so history saved before per-account naming is still read.
				if( action == IImSessionHistory.EFileAction.Load )
				{
					//if the new named file doesn't exists we go back to see if there is an old default file
					if( fileExists(fileName) == false )
						fileName = String.format(TMP_FILENAME, "", "");
				}
				else
				{
					//delete default old file if it exists
					String oldFileName = String.format(TMP_FILENAME, "", "");
					// Saving has side effects. Once a per-account file is used, the shared default
					// file is deleted.
					if( fileExists(oldFileName))
						deleteFile( oldFileName);
				} 
			}
		}
		
		//delete very old format file
		if( action == IImSessionHistory.EFileAction.Save)
		{
			// Runs on every save, whatever the naming setting.
			if( fileExists(TMP_FILENAME_OLD))
				deleteFile(TMP_FILENAME_OLD);
		}
		
		return fileName;
	}
	
	/*
	 * getFilePath()
	 * - Builds the full path of a file in the application files directory
	 * 
	 * @fileName - name of the file
	 */
	private String getFilePath(String fileName)
	{
		String path = null;
		
		// With no context the path stays null.
		if( mContext != null)
			path = String.format("%s%s%s",  mContext.getFilesDir().getAbsolutePath(), File.separatorChar, fileName);
		
		return path;
	}

	/*
	 * fileExists()
	 * - Check if the file exists
	 * 
	 * @fileName - name of the file checked
	 */
	private boolean fileExists(String fileName)
	{
		File tmpFile = MdmUtils.getAppropriateFileUtils().newFile(getFilePath(fileName));
		return tmpFile.exists();
	}
	
	private boolean deleteFile(String fileName)
	{
		File tmpFile = MdmUtils.getAppropriateFileUtils().newFile(getFilePath(fileName));
		return tmpFile.delete();
	}
	
	/*
	 * parseLine()
	 * 
	 * - Parse a line extracting the field information
	 * 
	 * @line - line to parse
	 */
	private String[] parseLine(String line) 
	{
		// String.split drops trailing empty strings, so optional fields are guarded by
		// fields.length. A line with fewer than five fields throws into readFile's catch, which
		// stops the whole read.
		return line.split(FIELD_SEPARATOR);
	}
	
	/*
	 * getAccount()
	 * 
	 * - Find in the account List a match in the account nickname
	 * 
	 * @nickname - nickname of the account to find
	 */
	private Account getAccount(String nickname) 
	{
		Account account = null;
		
		Iterator<Account> accountIterator = ((IAccountsCtrlActions) mController.getAccountsCtrl().getEvents()).getAccounts().iterator();
		while(accountIterator.hasNext())
		{
			Account tempAccount = accountIterator.next();
			// The stored account field is compared with each account's nickname. The first match
			// wins, and no match returns null.
			if( tempAccount.getNickname().equals(nickname))
			{
				account = tempAccount;
				break;
			}
		}
		
		return account;
	}
	
	/*
	 * getSessionType()
	 * 
	 * - Converts a string code to a session type 
	 * 
	 * @type - code for the type of IM session
	 */
	private ImSession.ESessionType getSessionType(String type)
	{
		ImSession.ESessionType sessionType = ImSession.ESessionType.eIM;
		
		int sessionTypeInt = 1;
		// Only the code 0 gives eSMS. Any other number, or a non-numeric code, gives eIM.
		if( TextUtils.isDigitsOnly(type))
			sessionTypeInt = Integer.parseInt(type);
		
		if( sessionTypeInt == 0 )
			sessionType = ImSession.ESessionType.eSMS;
		
		return sessionType;
	}
	
	/*
	 * getInstantMessageType()
	 * 
	 * - Return the message type based on the value corresponding to the IM message type
	 * 
	 * @type - integer value corresponding to a type of IM message  
	 */
	private InstantMessage.EInstantMessageType getInstantMessageType(int type)
	{
		InstantMessage.EInstantMessageType messageType = InstantMessage.EInstantMessageType.Incoming;
		
		// Codes above 0 load as Outgoing, so a stored Local (ordinal 3) also comes back as
		// Outgoing. The -1 used for a non-numeric code gives Incoming.
		if( type > 0 )
			messageType = InstantMessage.EInstantMessageType.Outgoing;
		
		return messageType;
	}
	
	/*
	 * getErrorType()
	 * 
	 * - Returns the Error Type. The type comes from IImManager  
	 * 
	 * @errorType - integer value corresponding to a type of IM error type
	 */
	private IImManager.EImErrorType getErrorType(int errorType)
	{
		// Every stored code maps to eNoError.
		return IImManager.EImErrorType.eNoError;
	}
	
	/*
	 * LoadImSessionsTask
	 * 
	 * - Inner class to manage a thread based in a Async Task to load IM sessions
	 */
	class LoadImSessionsTask extends AsyncTask<Void, Integer, Pair<Integer, Integer>> 
	{
		ConcurrentHashMap<String, ImSession> mSessionList = null;
		IImCtrlEvents mImCtrlEvents = null;
		ImSessionHistoryCallback mImSHCallback = null;
		
		public LoadImSessionsTask(ConcurrentHashMap<String, ImSession> sessionList, IImCtrlEvents imCtrlEvents, ImSessionHistoryCallback callback)
		{
			mSessionList = sessionList;
			mImCtrlEvents = imCtrlEvents;
			mImSHCallback = callback;
		}
			
		/*
		 * Overridden Functions
		 */
		@Override
		protected Pair<Integer, Integer> doInBackground(Void... params) 
		{
			Log.d(LOG_TAG, "Starting load IM sessions task.");
			
			// validate sessionList
			if( mSessionList == null )
				return null;

			Log.d(LOG_TAG, "Acquiring IM update lock.");
			// Both tasks hold the IM update lock for the whole file access. An interrupted wait
			// returns null, which onPostExecute reports through the callback variant without
			// counts.
			Lock imUpdateLock = mImCtrlEvents.getImUpdateLock();
			try
			{
				imUpdateLock.lockInterruptibly();
			}
			catch(InterruptedException e)
			{
				return null;
			}
			Log.d(LOG_TAG, "Acquired IM update lock.");
			
			try
			{
				readFile();
			} 
			finally
			{
				Log.d(LOG_TAG, "Releasing IM update lock.");
				imUpdateLock.unlock();
			}
			
			int numberOfImMsgUnread = 0;
			int numberOfSmsMsgUnread = 0;
			
			// Counts cover every session in the map, including ones that were there before this
			// load.
			Iterator<ImSession> sessionIterator = mSessionList.values().iterator();
			while(sessionIterator.hasNext())
			{
				ImSession tmpSession = sessionIterator.next();
				if( tmpSession.getSessionType() == ImSession.ESessionType.eIM )
					numberOfImMsgUnread += tmpSession.getNumberOfUnreadMessages();
				else
					numberOfSmsMsgUnread += tmpSession.getNumberOfUnreadMessages();
			}
			
			return new Pair<Integer,Integer>(numberOfImMsgUnread, numberOfSmsMsgUnread);
		}

		private void readFile()
		{
			ArrayList<InstantMessage> imList = new ArrayList<InstantMessage>(); 
			String fileName = getFileName(EFileAction.Load);
			
			//if the new named file doesn't exists we go back to the old default file
			if( fileExists(fileName) == false )
			{
				if( fileExists(TMP_FILENAME_OLD))
					fileName = TMP_FILENAME_OLD;
				else
					fileName = null;
			}
			
			//not reading if we don't have a file to use
			if( fileName == null)
				return ;
			
			try
			{
				// open stream for loading sessions from file
				InputStream is = MdmUtils.getAppropriateFileUtils().openInputStream(mContext, fileName);
				InputStreamReader isReader = new InputStreamReader(is);
				BufferedReader bufferedReader = new BufferedReader(isReader, BUFFER_SIZE);
				
				String line = bufferedReader.readLine();
				// A file that does not start with the begin tag adds no sessions.
				if( line != null && line.equals(TAG_BEGIN))
				{
					//Initialize variables for session parsing
					boolean continueReading = true;
					
					String remoteAddrCur = "";
					ImSession.ESessionType sessionTypeCur = null;
					Account accountCur = null;
					ImSession imSessionCur = null;
					
					while( continueReading )
					{
						line = bufferedReader.readLine();
						if( line == null )
						{
							// end of stream reached without the file end tag
							continueReading = false;
							continue;
						}
						
						if( line.startsWith(TAG_SESSION) )
						{
							// Messages of a session that was not put into the map are dropped.
							imList.clear();
							String[] fields = parseLine(line);
							// A malformed session line stops reading altogether, while a malformed
							// message line is only skipped. Sessions already put in the map stay.
							if( fields == null ||
								TextUtils.isEmpty(fields[1]) || 
								TextUtils.isEmpty(fields[2]) ||
								TextUtils.isEmpty(fields[3]) ||
								TextUtils.isEmpty(fields[4]))
							{
								continueReading = false;
								continue;
							}
							
							String accountID = fields[1].trim();
							// With no matching nickname, accountCur is null, no session is made
							// below and the lines up to the next session are skipped.
							accountCur = getAccount(accountID);
							
							String sessionID = fields[1].trim();
							sessionTypeCur = getSessionType(fields[2].trim());
							remoteAddrCur = fields[3].trim();
							int numberOfUnreadMessages = Integer.parseInt(fields[4].trim());
							String mucRoom = null;
							
							// Fields 7 and 8 exist only for sessions written with a MUC room.
							if( fields.length > 7 )
							{
								mucRoom = fields[7].trim();
								if( mucRoom.equals(""))
									mucRoom = null;
							}
							
							imSessionCur = mImCtrlEvents.getImSessionOrCreateNew(sessionID, remoteAddrCur, sessionTypeCur, numberOfUnreadMessages, mucRoom);
							if( imSessionCur == null )
								continue;
							
							if( mucRoom != null) 
							{
								imSessionCur.setMUCRoom(mucRoom);
								
								if( fields.length > 8 && fields[8].trim().equals(""))
								{
									
								}
							}
							
							// Fields 5 and 6 are optional, so lines with only five fields still
							// load.
							if( fields.length >= 6 && TextUtils.isEmpty(fields[5]) == false )
								imSessionCur.setExternalId( fields[5].trim().equals(" ") ? null : fields[5].trim()); 
							
							if( fields.length >= 7 && TextUtils.isEmpty(fields[6]) == false )
								imSessionCur.setRemoteName( fields[6].trim().equals(" ") ? null : fields[6].trim());
							
						}
						else if( line.startsWith(TAG_INSTANT_MESSAGE))
						{
							String[] fields = parseLine(line);
							// Message lines seen before any session line are dropped.
							if( imSessionCur == null || 
								fields == null ||
								TextUtils.isEmpty(fields[1]) || 
								TextUtils.isEmpty(fields[2]) ||
								TextUtils.isEmpty(fields[3]) ||
								TextUtils.isEmpty(fields[4]) ||
								TextUtils.isEmpty(fields[5]))
								continue;
							
							String messageType = fields[1].trim();
							String message = fields[2].trim().replace(LINE_SEPARATOR, FILE_NEW_LINE);
							String messageDate = fields[3].trim();
							String deliveredDate = fields[4].trim();
							String errorType = fields[5].trim();
							
							int messageTypeInt = -1;
							if( TextUtils.isDigitsOnly(messageType))
								messageTypeInt = Integer.parseInt(messageType);
							
							InstantMessage.EInstantMessageType instantMessageType = getInstantMessageType(messageTypeInt);
							
							int errorTypeInt = -1;
							if( TextUtils.isDigitsOnly(errorType))
								errorTypeInt = Integer.parseInt(errorType);
							
							IImManager.EImErrorType imErrorType = getErrorType(errorTypeInt);

							// If the message date does not parse, both dates keep the load time. A
							// null delivered date is written by %tQ as "null"; then only the
							// delivered date keeps the load time, because the message date is
							// parsed first.
							Date messageDateFromNumber = new Date();
							Date deliveredDateFromNumber = new Date();
							
							try
							{
								messageDateFromNumber = new Date(Long.parseLong(messageDate));
								deliveredDateFromNumber = new Date(Long.parseLong(deliveredDate));
							}
							catch( Exception e)
							{
								// dates that could not be parsed keep the current time
								Log.e(LOG_TAG, "Error date converting, date: " + messageDate + "/" + deliveredDate + ", error: " + e.getMessage());
							}
							
							InstantMessage instantMessage = new InstantMessage(	imSessionCur, 
																				instantMessageType, 
																				message, 
																				messageDateFromNumber, 
																				deliveredDateFromNumber);
							
							instantMessage.setErrorType(imErrorType);
							
							if( fields.length >= 7 && TextUtils.isEmpty(fields[6]) == false )
								instantMessage.setExternalId( fields[6].trim().equals(" ") ? null : fields[6].trim());
							
							imList.add(instantMessage);
						}
						else if ( line.startsWith(TAG_SESSION_END)) 
						{
							// validate session variables
							if( TextUtils.isEmpty(remoteAddrCur) || imSessionCur == null || accountCur == null)
								continue;
							
							// Messages gathered since the previous session line are attached here,
							// and the buffer is cleared for the next session.
							imSessionCur.setAllSessionMessages(imList);
							imList.clear();
							imSessionCur.sortMessageList();
							imSessionCur.updateLastMsgInfo();
							
							String sessionKey = mImCtrlEvents.getImSessionKey(accountCur.getNickname(), remoteAddrCur, sessionTypeCur, imSessionCur.getMUCRoom());
							mSessionList.put(sessionKey, imSessionCur);
							
							//start publishing when we have added and updated the first session so there are already sessions for display
							publishProgress(0);
						}
						else if ( line.startsWith(TAG_FILE_END)) 
						{
							continueReading = false;
						}
					}
				}
				
				bufferedReader.close();
				isReader.close();
				is.close();
			}
			catch (Exception e) 
			{
				// log error
				Log.e(LOG_TAG, "Error reading from history file: " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		@Override
	    protected void onProgressUpdate(Integer... progress) 
	    {
			// Runs on the UI thread, once per session put into the map.
			mImSHCallback.loadedSomeSessionsFromFile();
	    }
		
        @Override
        protected void onPostExecute(Pair<Integer, Integer> result) 
        {
			Log.d(LOG_TAG, "Finished loading IM sessions task.");
			
        	// Cleared before the waiting save starts, so that save's onPostExecute and later
        	// saveImSessionList calls see no load pending.
        	mLoadImSessionsTask = null; // allows new task to be created
        	
        	if( mSaveImSessionsTask != null )
        		mSaveImSessionsTask.execute();
    		
        	if( mImSHCallback != null )
        	{
        		if( result == null )
        			mImSHCallback.finishedLoadSessionsFromFileTask();
        		else
        			mImSHCallback.finishedLoadSessionsFromFileTask(result.first, result.second);
        	}
        }
        
        @Override
        protected void onCancelled(Pair<Integer, Integer> result) 
        {
        	// A cancelled task ends like a finished one, so a waiting save starts and a new load
        	// can be requested.
        	onPostExecute(result);
        }
	}
	
	/*
	 * SaveImSessionsTask
	 * 
	 * - Inner class to create a thread based in a Async Task to save IM sessions to a file
	 * - It writes lines line by line for each session and its IM messages
	 */
	class SaveImSessionsTask extends AsyncTask<Void, Void, Boolean> 
	{
		/* Fields */
		Collection<ImSession> mImSessionList = null;
		public boolean mSaveInProgress = false;
		IImCtrlEvents mImCtrlEvents = null;
		
		public SaveImSessionsTask(IImCtrlEvents imCtrlEvents)
		{
			// The session collection is taken when the task is built. That can be well before
			// doInBackground if the task waits for a load.
			mImSessionList = imCtrlEvents.getAllSessions();
			mImCtrlEvents = imCtrlEvents;
		}
		
		/*
		 * Overridden methods
		 */
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			Log.d(LOG_TAG, "Starting save IM sessions task.");
			
			// True from before the lock wait until the end of doInBackground.
			mSaveInProgress = true;
			
			Log.d(LOG_TAG, "Acquiring IM update lock.");
			Lock imUpdateLock = mImCtrlEvents.getImUpdateLock();
			try
			{
				imUpdateLock.lockInterruptibly();
			}
			catch(InterruptedException e)
			{
				// Returns null like the normal path. The Boolean result is not read by
				// onPostExecute.
				return null;
			}
			Log.d(LOG_TAG, "Acquired IM update lock.");
			
			try 
			{ 
				if( mImSessionList != null )
				{
					// open stream for saving sessions to file
					OutputStream os = MdmUtils.getAppropriateFileUtils().openOutputStream(mContext, getFileName(EFileAction.Save), Context.MODE_PRIVATE);
					BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(os), BUFFER_SIZE);
					
					// add header for file
					bufferedWriter.write(TAG_BEGIN);
					bufferedWriter.write(FILE_NEW_LINE);
					
					//add all sessions
					if( mImSessionList != null )
					{
						Iterator<ImSession> sessionIterator = mImSessionList.iterator();
						while(sessionIterator.hasNext())
						{
							ImSession imSessionToSave = sessionIterator.next();
							
							//we don't save sms sessions
							if( imSessionToSave.getRemoteAddress().equals("#SMS_SESSION#") == false )
								writeImSession(bufferedWriter, imSessionToSave);
						}
					}
					
					// add footer to file
					bufferedWriter.write(TAG_FILE_END);
					
					bufferedWriter.flush();
					bufferedWriter.close();
					os.close();
				}
			} 
			catch (Exception e) 
			{
				Log.e(LOG_TAG, "Error writing to history file: " + e.getMessage());
				e.printStackTrace();
			}
			finally
			{
				Log.d(LOG_TAG, "Releasing IM update lock.");
				imUpdateLock.unlock();
				
				mSaveInProgress = false;
			}
			
			return null;
		}
		
		private boolean writeImSession(BufferedWriter bufferedWriter, ImSession imSession)
		{
			boolean success = true;
			
			try
			{
				if( imSession.getMUCRoom() == null )
				{
					// Without a MUC room the line has seven fields. A missing external id or
					// remote name is written as a single space so the field keeps its position.
					bufferedWriter.write(String.format("%s%s%s%s%d%s%s%s%d%s%s%s%s", 
							TAG_SESSION, 
							FIELD_SEPARATOR, 
							imSession.getAccountId(),
							FIELD_SEPARATOR,
							imSession.getSessionType().ordinal(),
							FIELD_SEPARATOR,
							imSession.getRemoteAddress(),
							FIELD_SEPARATOR,
							imSession.getNumberOfUnreadMessages(),
							FIELD_SEPARATOR,
							(imSession.getExternalId() != null) ? imSession.getExternalId() : " ",
							FIELD_SEPARATOR,
							(imSession.getRemoteName() != null) ? imSession.getRemoteName() : " "));
				}
				else
				{
					// Two more fields follow: the room, then a single-space placeholder.
					bufferedWriter.write(String.format("%s%s%s%s%d%s%s%s%d%s%s%s%s%s%s%s%s", 
							TAG_SESSION, 
							FIELD_SEPARATOR, 
							imSession.getAccountId(),
							FIELD_SEPARATOR,
							imSession.getSessionType().ordinal(),
							FIELD_SEPARATOR,
							imSession.getRemoteAddress(),
							FIELD_SEPARATOR,
							imSession.getNumberOfUnreadMessages(),
							FIELD_SEPARATOR,
							(imSession.getExternalId() != null) ? imSession.getExternalId() : " ",
							FIELD_SEPARATOR,
							(imSession.getRemoteName() != null) ? imSession.getRemoteName() : " ",
							FIELD_SEPARATOR,
							imSession.getMUCRoom(),
							FIELD_SEPARATOR,
							" "));
				}
				bufferedWriter.write(FILE_NEW_LINE);
				
				Iterator<InstantMessage> iterator = imSession.getInstantMessageIterator();
				while(iterator.hasNext())
				{
					InstantMessage imMessage = iterator.next();
					
					// TimeStamp entries are not written, so they never come back on load.
					if( imMessage.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp )
					{
						IImManager.EImErrorType errorType = IImManager.EImErrorType.eNoError;
						if( imMessage.getErrorType() != null )
							errorType = imMessage.getErrorType(); 
						
						// Dates go out as %tQ milliseconds since the epoch, read back with
						// Long.parseLong. Newlines in the text become char 1, so each message
						// stays on one line.
						bufferedWriter.write(String.format("%s%s%d%s%s%s%tQ%s%tQ%s%d%s%s", 
							TAG_INSTANT_MESSAGE, 
							FIELD_SEPARATOR, 
							imMessage.getMessageType().ordinal(),
							FIELD_SEPARATOR,
							imMessage.getMessage().replace(FILE_NEW_LINE, LINE_SEPARATOR),
							FIELD_SEPARATOR,
							imMessage.getMessageDate(),
							FIELD_SEPARATOR,
							imMessage.getDeliveredDate(),
							FIELD_SEPARATOR,
							errorType.ordinal(),
							FIELD_SEPARATOR,
							(imMessage.getExternalId() != null) ? imMessage.getExternalId() : " "));
						bufferedWriter.write(FILE_NEW_LINE);
					}
				}
				
				// readFile adds a session to the map only on reaching this tag, so a block cut
				// short is not loaded.
				bufferedWriter.write(TAG_SESSION_END);
				bufferedWriter.write(FILE_NEW_LINE);
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG, "Error writing to history file: " + e.getMessage());
				e.printStackTrace();
				
				success = false;
			}
			
			return success;
		}
		
        @Override
        protected void onPostExecute(Boolean result) 
        {
			Log.d(LOG_TAG, "Finished save IM sessions task.");
			
        	mSaveImSessionsTask = null; // allows new task to be created
        	
        	// saveImSessionList builds a new task for a queued save, which reads the session list
        	// again. A waiting load runs first, and its onPostExecute starts that save.
        	if( saveQueued )
        	{
        		saveQueued = false;
        		saveImSessionList();
        	}
        	if( mLoadImSessionsTask != null )
	    	{
	    		mLoadImSessionsTask.execute();
	    	}
        }
	}
}
