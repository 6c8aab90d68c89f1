/*
 * Keeps the device's call log in its own SQLite table and serves it to screens as an in-memory
 * list. Writes go straight to the table. Every write except markAllRead then reloads mData for the
 * current filter through loadData and query and tells observers, so getCommLogItem and getListSize
 * read the list as of the last reload. New missed calls, and deletions that can remove missed
 * calls, also report the count of unread missed calls. All of this runs on the calling thread.
 */
package com.lanvino.common.controller.commlog.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Call log kept on the device. Each call the phone controller reports becomes one row of the
 * controller's own SQLite table, shaped like CommLogDataObject: call status 0 in, 1 out, 2 missed,
 * and a "new" flag on missed calls until they are marked read. The list of the current filter is
 * read from the table, newest first, whenever the table or the filter changes.
 */
public class LocalCommLogController extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> implements ICommLogCtrlEvents
{
    /**
     * eIn, eOut and eMissed keep the entries of call status 0, 1 and 2 (ordinal - 1).
     */
    public enum ECallLogFilterType {
        /**
         * Reordering these constants, or ICommLog.ECallStatus, breaks filtering, since
         * createNewLog stores the status ordinal and loadData compares it with this ordinal minus
         * one.
         */
        eAll,
        eIn,
        eOut,
        eMissed
    }

    private static final String TAG = "LocalCommLogController";
    private static final String TABLE = "CommLog";
    /**
     * query reads these by index, so their order must match its constructor call; the "new" flag
     * is never read into the list.
     */
    private static final String[] COLUMNS = { "_id", "number", "contactId", "name", "account", "numberType", "time", "action",
            "callStatus", "duration", "recordingFile", "forwardedTo", "accountDomain", "accountUsername", "remoteHost", "remoteName" };
    /**
     * createNewLog sets new = 1 only on missed calls and markAllRead clears it, so missed calls
     * that have been read stay in the log but leave this count.
     */
    private static final String NEW_MISSED_CALLS = "callStatus = 2 AND new = 1";

    private final IController mController;
    private final SQLiteOpenHelper mDbHelper;
    private ECallLogFilterType mCallLogFilterType = ECallLogFilterType.eAll;
    /**
     * Snapshot of the current filter's rows, newest first; loadData replaces it whole and never
     * edits it in place.
     */
    private List<CommLogDataObject> mData = new ArrayList<CommLogDataObject>();
    /**
     * Held for screens only; reloads and deletions leave it alone, so it may describe a row that
     * has already been deleted.
     */
    private CommLogDataObject mCommLogDataObject;
    private int mPositionForScreen;

    public LocalCommLogController(IController controller)
    {
        mController = controller;
        Context context = controller.getContext();
        // Version 1 schema; onCreate runs on the first database open, which loadData below
        // triggers.
        mDbHelper = new SQLiteOpenHelper(context, "CommLog.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, contactId INTEGER, "
                        + "name TEXT, account TEXT, numberType TEXT, time INTEGER, action INTEGER, callStatus INTEGER, duration INTEGER, "
                        + "recordingFile TEXT, forwardedTo TEXT, accountDomain TEXT, accountUsername TEXT, remoteHost TEXT, "
                        + "remoteName TEXT, new INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };
        // Opens the database, creating the table on first run, on the constructor's thread and
        // fills mData before any screen asks for it.
        loadData();
    }

    @Override
    public ICommLogCtrlEvents getEvents()
    {
        return this;
    }

    @Override
    public void shutDown()
    {
        mDbHelper.close();
    }

    @Override
    public void createNewLog(ICommLog aCommLog)
    {
        // Rejected records are neither stored nor announced to observers.
        if (!aCommLog.validateCallLog()) {
            Log.w(TAG, "createNewLog: no remote number, the call is not logged");
            return;
        }
        boolean missed = aCommLog.getCallStatus() == ICommLog.ECallStatus.CALL_STATUS_MISSED;
        ContentValues values = new ContentValues();
        values.put("number", aCommLog.getRemoteExtension());
        values.put("contactId", aCommLog.getContactID());
        values.put("name", aCommLog.getDisplayName());
        values.put("account", aCommLog.getAccountNickname());
        // Stored as epoch milliseconds, which is the key the list is sorted by.
        values.put("time", aCommLog.getTime().getTime());
        values.put("action", aCommLog.getDirection());
        // Ordinal: IN 0, OUT 1, MISSED 2.
        values.put("callStatus", aCommLog.getCallStatus().ordinal());
        values.put("duration", aCommLog.getCallDuration());
        values.put("recordingFile", aCommLog.getRecordingFile());
        values.put("forwardedTo", aCommLog.getForwardTo());
        values.put("accountDomain", aCommLog.getAccountDomain());
        values.put("accountUsername", aCommLog.getAccountUsername());
        values.put("remoteHost", aCommLog.getRemoteDomain());
        values.put("remoteName", aCommLog.getRemoteName());
        // numberType is left out, so a new row holds null there until updateNumberType sets it.
        values.put("new", missed ? 1 : 0);
        mDbHelper.getWritableDatabase().insert(TABLE, null, values);
        // The missed count is reported only when a missed call was added; other calls cannot
        // change it.
        logListChanged(missed);
    }

    @Override
    public void deleteIncomingCallsLog()
    {
        // Incoming and outgoing rows never carry the new flag, so their deletion reports no missed
        // count.
        delete(false, "callStatus = 0");
    }

    @Override
    public void deleteOutgoingCallsLog()
    {
        delete(false, "callStatus = 1");
    }

    @Override
    public void deleteMissedCallsLog()
    {
        delete(true, "callStatus = 2");
    }

    @Override
    public void deleteAllLog()
    {
        delete(true, null);
    }

    @Override
    public void deleteLog(int id, String number, int contactId)
    {
        // Only the row id selects the row; number and contactId are not used.
        delete(true, "_id = ?", String.valueOf(id));
    }

    private void delete(boolean missedCallsChanged, String where, String... whereArgs)
    {
        // A null where deletes every row, which deleteAllLog relies on.
        mDbHelper.getWritableDatabase().delete(TABLE, where, whereArgs);
        logListChanged(missedCallsChanged);
    }

    private void logListChanged(boolean missedCallsChanged)
    {
        // Reloads before notifying, so observers that read the list in their callback see the
        // change.
        loadData();
        fireOnLogListUpdated();
        if (missedCallsChanged) {
            fireOnMissedCallListUpdated(getMissedCallCount());
        }
    }

    @Override
    public int markAllRead()
    {
        ContentValues values = new ContentValues();
        values.put("new", 0);
        // Only unread missed calls change, and count is the number marked.
        int count = mDbHelper.getWritableDatabase().update(TABLE, values, NEW_MISSED_CALLS, null);
        // mData is not reloaded: it holds no new flag, so its contents are unchanged.
        fireOnLogListUpdated();
        // Zero is certain here, since every row matching NEW_MISSED_CALLS was just updated.
        fireOnMissedCallListUpdated(0);
        return count;
    }

    @Override
    public int getMissedCallCount()
    {
        // Counts unread missed calls across the whole table, whatever the current filter.
        return (int) DatabaseUtils.queryNumEntries(mDbHelper.getReadableDatabase(), TABLE, NEW_MISSED_CALLS);
    }

    @Override
    public CommLogDataObject getLastMissedCall()
    {
        // Gives the newest missed call in the list's ordering, read or unread; the result is null
        // when there is none.
        List<CommLogDataObject> missed = query("callStatus = 2", "1");
        return missed.isEmpty() ? null : missed.get(0);
    }

    @Override
    public int updateContactNameById(String contactName, long contactId)
    {
        ContentValues values = new ContentValues();
        values.put("name", contactName);
        // Renames every entry linked to that contact.
        return update(values, "contactId = ?", String.valueOf(contactId));
    }

    @Override
    public int updateContactIdByPhoneNumberAndName(String aContactName, String phoneNumber, long contactId)
    {
        ContentValues values = new ContentValues();
        values.put("contactId", contactId);
        // Both number and name must match exactly; entries with the same number under another name
        // keep their contactId.
        return update(values, "number = ? AND name = ?", phoneNumber, aContactName);
    }

    @Override
    public int updateNumberType(String aNumber, int aType)
    {
        ContentValues values = new ContentValues();
        // The column is TEXT, so the type is stored as its decimal string, for example 2 as "2".
        values.put("numberType", String.valueOf(aType));
        return update(values, "number = ?", aNumber);
    }

    private int update(ContentValues values, String where, String... whereArgs)
    {
        int count = mDbHelper.getWritableDatabase().update(TABLE, values, where, whereArgs);
        // Updates announce through onCallLogCursorRefreshed rather than onLogListUpdated, and they
        // never report a missed count.
        refreshCallList();
        return count;
    }

    @Override
    public void reloadCommLogData()
    {
        loadData();
        fireOnLogListUpdated();
    }

    @Override
    public void refreshCallList()
    {
        loadData();
        fireOnCallLogCursorRefreshed();
    }

    private void loadData()
    {
        // Example: eMissed has ordinal 3, so the query selects callStatus = 2.
        mData = (mCallLogFilterType == ECallLogFilterType.eAll) ? query(null, null)
                : query("callStatus = ?", null, String.valueOf(mCallLogFilterType.ordinal() - 1));
    }

    private List<CommLogDataObject> query(String selection, String limit, String... selectionArgs)
    {
        List<CommLogDataObject> list = new ArrayList<CommLogDataObject>();
        // Rows with equal times fall back to the higher _id, so the later insert comes first; a
        // null limit means no limit.
        Cursor c = mDbHelper.getReadableDatabase().query(TABLE, COLUMNS, selection, selectionArgs, null, null, "time DESC, _id DESC", limit);
        try {
            while (c.moveToNext()) {
                // The literal 0 and null fill constructor parameters that have no column in the
                // table.
                list.add(new CommLogDataObject(c.getInt(0), c.getString(1), c.getInt(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getLong(6), c.getInt(7), c.getInt(8), 0, c.getInt(9), c.getString(10),
                        c.getString(11), c.getString(12), c.getString(13), c.getString(14), null, c.getString(15)));
            }
        } finally {
            // Closed in finally, so a row that fails to convert does not leak the cursor.
            c.close();
        }
        return list;
    }

    @Override
    public CommLogDataObject getCommLogItem(int position)
    {
        // Indexes the last loaded snapshot; a position taken before a reload may point at a
        // different entry or throw IndexOutOfBoundsException.
        return mData.get(position);
    }

    @Override
    public int getListSize()
    {
        return mData.size();
    }

    @Override
    public void setCallLogFilterType(ECallLogFilterType aCallLogFilterType)
    {
        mCallLogFilterType = aCallLogFilterType;
        // A filter change reloads at once and announces through onCallLogCursorRefreshed.
        refreshCallList();
    }

    @Override
    public ECallLogFilterType getCallLogFilterType()
    {
        return mCallLogFilterType;
    }

    @Override
    public void setPositionForScreen(int position)
    {
        mPositionForScreen = position;
    }

    @Override
    public int getPositionForScreen()
    {
        return mPositionForScreen;
    }

    @Override
    public CommLogDataObject getCommLogDataObject()
    {
        return mCommLogDataObject;
    }

    @Override
    public void setCommLogDataObject(CommLogDataObject commLogDataObject)
    {
        mCommLogDataObject = commLogDataObject;
    }

    @Override
    public String getNumberWithoutDomain(CommLogDataObject aCallLogEntry)
    {
        String number = aCallLogEntry.getNumber();
        int domainIndex = number.indexOf("@");
        // Example: "100@host" gives "100"; a number with no '@', or one starting with it, is
        // returned whole.
        return (domainIndex > 0) ? number.substring(0, domainIndex) : number;
    }

    @Override
    public String getNumberWithDomain(CommLogDataObject aCallLogEntry)
    {
        String number = aCallLogEntry.getNumber();
        if (number.contains("@")) {
            return number;
        }
        // Example: "100" with an empty remote host and account domain "d" gives "100@d"; the
        // remote host is used instead whenever it is present.
        return number + "@" + (TextUtils.isEmpty(aCallLogEntry.getRemoteHost()) ? aCallLogEntry.getAccountDomain() : aCallLogEntry.getRemoteHost());
    }

    // Genband contacts and XMPP buddies are matched by their own controllers.

    /**
     * The phone book contacts that hold the entry's number.
     */
    @Override
    public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CommLogDataObject aDataObject)
    {
        // Matches on the bare number, so a logged number that carries a domain still finds phone
        // book entries.
        return contacts().getListOfIdsByPhoneNumber(getNumberWithoutDomain(aDataObject));
    }

    /**
     * Gives the entry the first matching contact's id and name.
     */
    @Override
    public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> aList, CommLogDataObject aLogDataObj)
    {
        if (aList == null || aList.isEmpty()) {
            return 0;
        }
        // Only the first pair counts; the name is looked up afresh from the contacts controller.
        int contactId = aList.get(0).getContactId();
        ContentValues values = new ContentValues();
        values.put("contactId", contactId);
        values.put("name", contacts().getContactNameById(contactId));
        // Only this entry's row changes, even if other entries share the number.
        return update(values, "_id = ?", String.valueOf(aLogDataObj.getId()));
    }

    private IContactsCtrlEvents contacts()
    {
        return mController.getContactsCtrl().getEvents();
    }

    @Override
    public List<GenbandContactDataObject> checkGenbandOnly(CommLogDataObject aDataObject)
    {
        // Callers get null here, not an empty list.
        return null;
    }

    @Override
    public int updateGenband(List<GenbandContactDataObject> aGenbandContacts, CommLogDataObject aLogDataObj)
    {
        return 0;
    }

    @Override
    public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CommLogDataObject aDataObject)
    {
        return null;
    }

    @Override
    public int updateXMPPBuddies(ArrayList<XmppBuddy> aList, CommLogDataObject aLogDataObj)
    {
        return 0;
    }

    private void fireOnLogListUpdated()
    {
        notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
            @Override
            public void execute(ICommLogCtrlObserver observer)
            {
                observer.onLogListUpdated();
            }
        });
    }

    private void fireOnMissedCallListUpdated(final int missedCallCount)
    {
        notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
            @Override
            public void execute(ICommLogCtrlObserver observer)
            {
                observer.onMissedCallListUpdated(missedCallCount);
            }
        });
    }

    private void fireOnCallLogCursorRefreshed()
    {
        notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
            @Override
            public void execute(ICommLogCtrlObserver observer)
            {
                observer.onCallLogCursorRefreshed();
            }
        });
    }
}
