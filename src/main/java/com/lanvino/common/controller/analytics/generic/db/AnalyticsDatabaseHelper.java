/*
 * Keeps analytics in a single-instance SQLite database with four tables: miscData holds name/value
 * counters, user holds user names, account rows are keyed by (accountId, userName) and hold IM and
 * registration counters as text, and call rows hold per-call details. Account nicks of the form
 * acc_<id> are mapped to numeric ids by getAccountId before account lookups. Whole-row reads go
 * through getDOFromCursor, which turns the current or first row into an AnalyticsDO of strings.
 * Increment helpers read a counter, parse it as digits or 0, and write it back through the
 * update-or-insert methods.
 */
package com.lanvino.common.controller.analytics.generic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.lanvino.common.controller.IController;

import java.util.ArrayList;

public class AnalyticsDatabaseHelper extends SQLiteOpenHelper
{
	private static AnalyticsDatabaseHelper mInstance;	
	private static final String LOG_TAG = "AnalyticsDatabaseHelper";
    private static final String DATABASE_NAME = "analytics_new.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; a higher value calls
     * onUpgrade, which here only logs and changes no tables.
     */
    private static final int DATABASE_VERSION = 1;
    
	/**
	 * These run right after the tables are created in onCreate; the name index serves the name = ?
	 * lookups on miscData.
	 */
	private static final String[] DB_INDEXES = new String[] {
		"create index if not exists idx_Misc_Name on miscData(name)",
	};

	/**
	 * The first call builds the helper from the controller's context; after that the controller
	 * argument is ignored and the same instance is returned.
	 */
	public static AnalyticsDatabaseHelper getInstance(IController controller) 
	{
		if (mInstance == null) 
		{
			mInstance = new AnalyticsDatabaseHelper(controller.getContext());
		}

		return mInstance;
	}
    
    private AnalyticsDatabaseHelper(Context context) 
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
    	// onCreate runs only when the database file is first created; counter columns are text, so
    	// numbers are stored and parsed as strings.
    	db.execSQL("create table if not exists miscData(id integer primary key autoincrement, name text not null, value text not null)");
		db.execSQL("create table if not exists user(userName text primary key not null)");
		// The composite key lets an account id appear once per user; the update, increment and
		// delete paths match both columns.
		db.execSQL("create table if not exists account(accountId integer not null, userName not null references user(userName), failedRegistrations text, outgoingIms text, incomingIms text, primary key(accountId, userName))");
		// Call rows carry accountId and userName so deleteUserAccount and deleteAllUserCalls can
		// remove them; the other columns are filled from AnalyticsDO field names in insertCall.
		db.execSQL("create table if not exists call(id integer primary key autoincrement, accountId integer references account(accountId), userName text references account(username), callId text, callStart text, callDuration text, incoming text, callSuccessful text, failedDialedCallReason text, numDigitsDialed text, callTransfer text, localConference text, maxConferenceParticipants text, videoConference text, audioInCodec text, audioOutCodec text, recordedCall text, usbDevice text, bluetoothDevice text, videoOutDevice text, videoOutCodec text, videoOutLayout text, videoOutWidth text, videoOutHeight text, videoInCodec text, videoInLayout text, videoInWidth text, videoInHeight text, oneWayAudio text, poorNetworkQualityIndicated text, dataNetworkType text, networkIpChange text, vqmReport text, mediaEncryption text)");
		
		for (String query: DB_INDEXES)
			db.execSQL(query);
    }

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) 
    {
		// No migration runs, so a version bump leaves existing tables as they are.
		Log.w(LOG_TAG, "Upgrading database from version " + oldVer + " to " + newVer);
	}

	/**
	 * Returns the first row's value of one column, or an empty string when nothing matches or the
	 * value is null; if the query throws, it returns text starting with error - and the exception
	 * message instead of rethrowing.
	 */
	public String getValueFromDB(String table, String columnName, String selection, String[] selectionArgs)
    {
        String res = null;
        SQLiteDatabase db = getReadableDatabase();
        String[] filter = new String[] {columnName};
        try
        {
	        Cursor cursor = db.query(table, filter, selection, selectionArgs, null, null, null);
	        
	        if (cursor != null && cursor.moveToFirst())
	        {
	            int valueIndex = cursor.getColumnIndex(columnName);
	            res = cursor.getString(valueIndex);
	        }
	        closeCursor(cursor);
        }
        catch (Exception e)
        {
        	res = "error - " + e.getMessage(); 
        	Log.e(LOG_TAG, "getValueFromDB error - table=" + table + " columnName=" + columnName + " selection=" + selection + " " + e.getMessage());
        }
        return res == null ? "" : res;
    }
	
	/****************** START 'GENERIC-DATA' API *******************/
    
    public String getMiscDataValue(String key)
    {
    	// Looks up a miscData value by name; a missing key or a null column yields an empty
    	// string, which incMiscDataValue treats as 0.
    	String res = null;
        SQLiteDatabase db = getReadableDatabase();
        String[] filter = new String[] {"value"};
        String selection = "name = ?";
        String[] selectionArgs = new String[] {key};
        Cursor cursor = db.query("miscData", filter, selection, selectionArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst())
        {
            int valueIndex = cursor.getColumnIndex("value");
            res = cursor.getString(valueIndex);
        }
        closeCursor(cursor);
        return res == null ? "" : res;
    }
    
    public boolean setMiscDataValue(String key, String val)
    {
    	// Works as update-then-insert: the result is true when an existing row changed or a new
    	// row was inserted, and false only when insert returns -1.
    	boolean res = true;
    	SQLiteDatabase db = getWritableDatabase();
    	ContentValues cv = new ContentValues();
    	cv.put("value", val);
		String clause = "name = ?";
		String[] args = new String[] {key};
		
		int affectedRows = db.update("miscData", cv, clause, args);
		if (affectedRows == 0)
		{
			// Row not found, create.
			cv.put("name", key);
			// The name column is added only here because an updated row already has it; the insert
			// needs it to meet the not null constraint.
			long rowId = db.insert("miscData", null, cv);
			res = (rowId != -1);
		}
		
    	return res;
    }

    public boolean incMiscDataValue(String key)
    {
    	String s = getMiscDataValue(key);
    	// Empty or non-digit values count as 0, so a new key gets "1" and a stored "7" becomes
    	// "8".
    	int i = !TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s) ? Integer.parseInt(s) : 0;
    	return setMiscDataValue(key, String.valueOf(++i));
    }
    
    /****************** END 'GENERIC-DATA' API *******************/

    /****************** START 'ACCOUNT' API *******************/

    public ArrayList<String> getAllAccountsNicks4User(String userName)
    {
    	// Returns nicks in the acc_<id> form that getAccountId parses back, so accountId 3 gives
    	// acc_3; an empty or null user gives an empty list after logging.
    	ArrayList<String> accounts;
    	
    	if (TextUtils.isEmpty(userName))
    	{
    		Log.e(LOG_TAG, "getAllAccountsNicks4User error - userName is null or empty");
    		accounts = new ArrayList<String>();
    	}
    	else
    	{
	        SQLiteDatabase db = getReadableDatabase();
	        String[] fields = new String[] {"accountId"};
			String selection = "userName = ?";
	        String[] selectionArgs = new String[] {userName};
	        Cursor cursor = db.query("account", fields, selection, selectionArgs, null, null, null);
	        accounts = new ArrayList<String>();
	        if (cursor != null && cursor.moveToFirst())
	        {
	            do {
	            	accounts.add("acc_" + cursor.getString(cursor.getColumnIndex(fields[0])));
	            	
	            } while (cursor.moveToNext());
	        }
	        closeCursor(cursor);
    	}
    	return accounts;
    }
    
	public AnalyticsDO getAccountDO(String accNick)
	{
		// Selects by accountId alone and returns the first matching row; an unparseable nick maps
		// to -1, which matches no row and yields null.
		AnalyticsDO accData = null;
		int accId = getAccountId(accNick);
        SQLiteDatabase db = getReadableDatabase();
		String clause = "accountId = ?";
        String[] args = new String[] {String.valueOf(accId)};
        
        Cursor cursor = db.query("account", null, clause, args, null, null, null);
        
        accData = getDOFromCursor(cursor);
        closeCursor(cursor);
        return accData;
	}	
	
	public boolean insertUserAccount(String accNick, String userName)
	{
		boolean res = false;
		// printAccountError returns true on empty input, so this block runs only when both values
		// are set.
		if (!printAccountError(accNick, userName, "insertUserAccount"))
		{
	    	SQLiteDatabase db = getWritableDatabase();
	        int accId = getAccountId(accNick);
		    String[] filter = new String[] {"accountId", "userName"};
	        String selection = "accountId = ? and userName = ?";
			String[] selectionArgs = new String[] {String.valueOf(accId), userName};
	        Cursor cursor = db.query("account", filter, selection, selectionArgs, null, null, null);
	        // An existing row is left untouched and counts as success, as does a null cursor; a
	        // new row starts all three counters at 0.
	        if (cursor != null && cursor.getCount() == 0)
	        {
	    		ContentValues cv = new ContentValues();
		    	cv.put("accountId", accId);
		    	cv.put("userName", userName);
		    	cv.put("failedRegistrations", 0);
		    	cv.put("outgoingIms", 0);
		    	cv.put("incomingIms", 0);
		    	res = db.insert("account", null, cv) > -1;
	        }
	        else
	        	res = true;
	        closeCursor(cursor);
		}
	    return res;
	}
	
	/**
	 * Only non-null counters are written, so callers such as incAccountSpecField pass null for the
	 * fields they keep.
	 */
	public boolean updateUserAccount(String accNick, String userName, String faildRegs, String outIms, String inIms)
	{
		boolean res = false;
		if (!printAccountError(accNick, userName, "updateUserAccount"))
		{
	    	SQLiteDatabase db = getWritableDatabase();
	    	ContentValues cv = new ContentValues();
	    	
	    	if (faildRegs != null)
	    		cv.put("failedRegistrations", faildRegs);
	    	if (outIms != null)
	    		cv.put("outgoingIms", outIms);
	    	if (inIms != null)
	    		cv.put("incomingIms", inIms);
			String clause = "accountId = ? and userName = ?";
			int accId = getAccountId(accNick);
			String[] args = new String[] {String.valueOf(accId), userName};
			
			int affectedRows = db.update("account", cv, clause, args);
			if (affectedRows == 0)
			{
				// Row not found, create.
				cv.put("accountId", accId);
				cv.put("userName", userName);
				long rowId = db.insert("account", null, cv);
				res = (rowId > -1);
			}
			else
				res = true;
		}
		return res;
	}

	public boolean deleteUserAccount(String accNick, String userName)
    {
    	boolean res = false;
    	
		if (!printAccountError(accNick, userName, "deleteUserAccount"))
		{
	    	SQLiteDatabase db = getWritableDatabase();
			int accId = getAccountId(accNick);
			String clause = "accountId = ? and userName = ?";
			String[] args = new String[] {String.valueOf(accId), userName};
			// Call rows for the account are removed first so none outlive it; the result reports
			// only whether an account row was deleted, so a user with calls but no account row
			// gives false.
			db.delete("call", clause, args);
			int deletedRows = db.delete("account", clause, args);
			res = deletedRows > 0;
		}
    	return res;
    }
	
	/**
	 * Each of these wrappers names one counter column for incAccountSpecField.
	 */
	public boolean incAccountFailedRegs(String accNick, String userName)
	{
		return incAccountSpecField(accNick, userName, "failedRegistrations");
	}
	
	public boolean incAccountOutgoingIMs(String accNick, String userName)
	{
		return incAccountSpecField(accNick, userName, "outgoingIms");
	}
	
	public boolean incAccountIncomingIMs(String accNick, String userName)
	{
		return incAccountSpecField(accNick, userName, "incomingIms");
	}
	
	/**
	 * Reads and writes the counter by accountId and userName; for example "3" is
	 * written back as "4". A field name other than the three handled gives false.
	 */
	private boolean incAccountSpecField(String accNick, String userName, String accountField)
	{
		boolean res = false;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("account", null, "accountId = ? and userName = ?",
				new String[] {String.valueOf(getAccountId(accNick)), userName}, null, null, null);
		AnalyticsDO accData = getDOFromCursor(cursor);
		closeCursor(cursor);
		// A missing account row gives false without inserting, so this path never creates an
		// account.
		if (accData == null)
			res = false;
		else
		{
			String fldValue = accData.getValue(accountField);
			// Empty or non-digit text counts as 0, so an empty counter is written back as 1.
			int i = !TextUtils.isEmpty(fldValue) && TextUtils.isDigitsOnly(fldValue) ? Integer.parseInt(fldValue) : 0;
			fldValue = String.valueOf(++i);
			if (TextUtils.equals(accountField, "failedRegistrations")) 
				res = updateUserAccount(accNick, userName, fldValue, null, null);
			else if (TextUtils.equals(accountField, "outgoingIms"))
				res = updateUserAccount(accNick, userName, null, fldValue, null);
			else if (TextUtils.equals(accountField, "incomingIms"))
				res = updateUserAccount(accNick, userName, null, null, fldValue);
		}
		return res;
	}

	// Accepts either a plain numeric id or an "acc_<id>" nick; returns -1 otherwise.
	private int getAccountId(String accNick) 
    {
    	// A nick such as acc_x passes the prefix test but makes Integer.parseInt throw
    	// NumberFormatException.
    	return TextUtils.isDigitsOnly(accNick) ? Integer.parseInt(accNick) :
    		   !accNick.startsWith("acc_") ? -1 :
    			   Integer.parseInt(accNick.substring("acc_".length()));
    }
    
	/****************** END 'ACCOUNT' API *******************/
	
	/****************** START 'CALL' API *******************/

	public ArrayList<AnalyticsDO> getCallsBasic4User(String userName, Integer numCalls4User)
    {
		// An empty user returns an empty list; otherwise numCalls4User becomes the SQL limit, with
		// null meaning all rows, and only the id, account, user, video codec and vqmReport columns
		// are read.
		ArrayList<AnalyticsDO> calls;
    	
    	if (TextUtils.isEmpty(userName))
    	{
    		Log.e(LOG_TAG, "getCallsBasic4User error, userName is null/empty");
    		calls = new ArrayList<AnalyticsDO>();    		
    	}
    	else 
    	{
			SQLiteDatabase db = getReadableDatabase();
            // SQLite column names are case-insensitive, so username matches the userName column.
            String userNameClause = "username = ?";
            String[] userNameClauseArgs = new String[] {userName};
            String[] selectedColumns = new String[] {"id", "accountId", "userName", 
            		"videoOutCodec", "videoInCodec", "vqmReport"};
            
            Cursor cursor = db.query("call", selectedColumns, userNameClause, userNameClauseArgs, 
            		null, null, null, numCalls4User != null ? String.valueOf(numCalls4User) : null);
            
            calls = new ArrayList<AnalyticsDO>();
            
            if (cursor != null && cursor.moveToFirst())
                do
                {
                	// The cursor already sits on a row here, so getDOFromCursor reads the current
                	// row instead of jumping back to the first.
                	AnalyticsDO callData  = getDOFromCursor(cursor);
                	calls.add(callData);
                } while (cursor.moveToNext());
            
            closeCursor(cursor);
		}
        
        return calls;
    }
	
	public AnalyticsDO getCallDO(String callId)
	{
		// Matches the autoincrement id column, not the callId text column, and returns null when
		// no row matches.
		AnalyticsDO callData = null;
        SQLiteDatabase db = getReadableDatabase();
		String selection = "id = ?";
        String[] selectionArgs = new String[] {callId};
        
        Cursor cursor = db.query("call", null, selection, selectionArgs, null, null, null);
        
        callData = getDOFromCursor(cursor);
        
		closeCursor(cursor);
        
        return callData;
	}	
	
	public boolean insertCall(AnalyticsDO callDO)
	{
		boolean res = false;
    	// accountId and userName are required because insertCall may create the parent account row
    	// from them.
    	if (callDO == null || TextUtils.isEmpty(callDO.getValue("accountId")) || TextUtils.isEmpty(callDO.getValue("userName")))
    	{
    		Log.e(LOG_TAG, "insertCall error - callDO is null or no accountId or userName in callDO");
    	}
    	else
		{
    		// Store the numeric account id rather than the "acc_" nick.
    		String accIdStr = callDO.getValue("accountId");
    		// A value such as acc_4 becomes 4 and is also written back into callDO, so the
    		// caller's object changes.
    		if (accIdStr.startsWith("acc_"))
    		{
    			int accId = getAccountId(accIdStr);
    			accIdStr = String.valueOf(accId);
    			callDO.setValue("accountId", accIdStr);
    		}
    		String userName = callDO.getValue("userName");
    		
        	SQLiteDatabase db = getWritableDatabase();
	        String[] fields = new String[] {"accountId", "userName"};
			String selection = "accountId = ? and userName = ?";
	        String[] selectionArgs = new String[] {accIdStr, userName};
	        // If the account row is missing, it is created with zero counters before the call row
	        // is inserted.
	        Cursor cursor = db.query("account", fields, selection, selectionArgs, null, null, null);
	        if (cursor != null && cursor.getCount() == 0)
	        {
	        	insertUserAccount(accIdStr, userName);
	        }
	        closeCursor(cursor);

			ContentValues cv = new ContentValues();
	        // Every field becomes a column value, so keys must be call table column names;
	        // SQLiteDatabase.insert returns -1 on failure, which gives false.
	        for (String fld: callDO.getFields())
	        {
	        	String value = callDO.getValue(fld);
				cv.put(fld, value);
			}
	        
	        res = db.insert("call", null, cv) > -1;
		}
        
        return res;
    }
	
	/****************** END 'CALL' API *******************/
	 
	/**
	 * Resets the account counters (failed registrations, IMs) of the given user.
	 * Generic data is retained.
	 * @param userName
	 */
	public void resetUserAccData(String userName)
	{
    	// Matches all account rows of the user; counters become the text 0, while call and
    	// miscData rows stay.
    	if (TextUtils.isEmpty(userName))
    		Log.e(LOG_TAG, "resetAllUserData error - invalid userName");
    	else
    	{
    		SQLiteDatabase db = getReadableDatabase();
	
    		ContentValues cv = new ContentValues();
        	cv.put("failedRegistrations", "0");
        	cv.put("incomingIms", "0");
        	cv.put("outgoingIms", "0");
        	
        	String whereClause = "userName = ?";
        	String[] args = new String[] {userName};
        	
        	db.update("account", cv, whereClause, args);
    	}
	}
	
	public void deleteAllUserCalls(String userName)
    {
    	// Removes only call rows; account rows and their counters stay.
    	if (TextUtils.isEmpty(userName))
    		Log.e(LOG_TAG, "deleteAllUserCalls error - invalid userName");
    	else
    	{
    		SQLiteDatabase db = getWritableDatabase();
    		String clause = "userName = ?";
			String[] args = new String[] {userName};
			db.delete("call", clause, args);
    	}
    }
	
	/**
	 * Returns true, after logging with the caller's method name, when either value is empty, so
	 * callers run their body only on false.
	 */
	private boolean printAccountError(String accNick, String userName, String methodName)
	{
		boolean res = true;
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(accNick))
			Log.e(LOG_TAG, methodName + " error, invalid userName or accNick");
		else
			res = false;
		
		return res;
	}
	
    /**
     * Reads the current row, or moves to the first row when the cursor is still before it; a null
     * or empty cursor gives null. Every column is copied as a string through getString.
     */
    private AnalyticsDO getDOFromCursor(Cursor cursor) 
    {
    	AnalyticsDO accData = null; 
		if (cursor != null && (cursor.getPosition() != -1 || cursor.moveToFirst())) 
		{
			accData = new AnalyticsDO();
			int colCount = cursor.getColumnCount();
			for (int i = 0; i < colCount; i++)
			{
				String fldName = cursor.getColumnName(i);
				String fldValue = cursor.getString(i);
				accData.setValue(fldName, fldValue);
			}
		}
		return accData;
	}
    
    private void closeCursor(Cursor cursor)
    {
        // Skips null and already closed cursors, so it can be called on any query result.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }
}
