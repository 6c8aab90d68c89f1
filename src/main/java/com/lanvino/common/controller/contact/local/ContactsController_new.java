/*
 * Loads the device's contacts from the Android contacts provider into a sorted in-memory list. It
 * builds in-memory tries over display-name tokens and over several normalised forms of every phone
 * number, which back contact search and caller lookup, and it keeps a small cache of contact
 * photos filled by a background thread. A change notification, resortList or
 * updateContactsInBackground starts ContactAsyncTask, which queries contact ids, builds the
 * contact cursor, converts it to a sorted list and builds the name trie and id map under
 * convertLock. Its completion then loads photos, publishes the cursor, notifies observers on the
 * main thread and starts PhoneNumberAsyncTask to rebuild the phone-number trie and its data-id
 * maps. mUpdateComplete and mContactChanged make sure a change that arrives during a load is
 * folded into a single rerun once the current load ends.
 */
package com.lanvino.common.controller.contact.local;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.nabsync.NabSyncAccountUtil;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.suainterface.TrieWrapperWrapper;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.suainterface.jni.c_vector_char;
import com.lanvino.common.suainterface.jni.c_vector_int;
import com.lanvino.common.suainterface.jni.c_vector_long;
import com.lanvino.common.suainterface.jni.c_vector_pair_long_char;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.util.phone.PhoneNumberUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Acts as its own events interface: getEvents returns this instance. It also receives provider
 * change callbacks, because the constructor registers it as the ContactsObserver listener.
 */
public class ContactsController_new extends RCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> implements
    ContactsObserver.ContactsChangeListener, IContactsCtrlEvents {

    /**
     * Holds the LoadTask started by requestContactsUpdate. A new one starts only when this is null
     * or finished, and ContactAsyncTask cancels one that is still running before it reloads the
     * cursor.
     */
    private AsyncTask<Void, Void, List<ContactData>> mTask;
    /**
     * Non-null while a phone-number trie rebuild is queued or running. handleContactsUpdated
     * starts a new rebuild only when this is null, and the task's onPostExecute sets it back to
     * null when it completes.
     */
    private AsyncTask<Void, Void, Void> mPhoneNumberAsyncTask;
    private final static String LOG_TAG = "ContactsController_new";
    /**
     * A value of -2 means no scroll position has been seen yet. loadPhotos compares each new
     * position with this value to tell whether the list moved down or up; -1 cannot be used
     * because loadPhotos treats it as "load from the top".
     */
    private int mLastPos = -2;
    /**
     * One-shot flag set by the two-argument loadPhotos. The next loadPhotos call rebuilds the
     * photo cache around the given position and then clears the flag.
     */
    private boolean mReloadPhotos = false;
    private LoadContactPhotoThread mLoadContactPhotoThread = null;
    /**
     * Cursor column that getSimpleContactDataFromBaseContactData reads as each entry's display
     * name. getCursorBriaContacts_new chooses it from the API level, phonetic mode and the
     * ContactDisplayOrder setting, so on newer APIs it may be a sort-key column rather than
     * DISPLAY_NAME.
     */
    private String mDisplayColumn = Contacts.DISPLAY_NAME;
    /**
     * False from the moment a ContactAsyncTask is started until handleContactsUpdated publishes
     * its result. While it is false, every reload entry point only sets mContactChanged instead of
     * starting a second task.
     */
    private boolean mUpdateComplete = true;
    /**
     * Records that a reload was requested while one was running. Several such requests collapse
     * into one rerun, which handleContactsUpdated starts before it clears the flag.
     */
    private boolean mContactChanged = false;

    // Variables for new contact lookup methods
    private TrieWrapperWrapper mContactDisplayNames = null;
    /**
     * Maps a position in the list handed to createDisplayNameTrie to that contact's id. The name
     * trie stores list positions rather than ids, and searchContacts translates its hits back
     * through this array.
     */
    private int[] mContactIds = new int[0];
    /**
     * Contact id to list entry, used by getCachedContactById and as a fast path that avoids
     * provider queries when phone results are paired with contacts. It is replaced as a whole in
     * getCursorBriaContacts and is cleared by requestContactsUpdate until LoadTask refills it.
     */
    private SparseArray<ContactData> mContactIdToContactData = new SparseArray<ContactData>();

    /**
     * Trie over every stored form of every phone number and softphone, keyed by data row id. It
     * stays null until the first PhoneNumberAsyncTask completes, so until then number lookups
     * return -1 or empty results.
     */
    private TrieWrapperWrapper mPhoneNumbers = null;
    /**
     * This map and the three below are all keyed by phone data row id, or by contact id in the
     * reverse map. getPhoneNumbers builds them together into temporaries and assigns them right
     * after the trie, so they describe the same rows as mPhoneNumbers.
     */
    private LongSparseArray<Integer> mPhoneDataIDToContactID = new LongSparseArray<Integer>();
    private SparseArray<ArrayList<Long>> mContactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
    private LongSparseArray<Integer> mPhoneDataIDToSubtype = new LongSparseArray<Integer>();
    private LongSparseArray<String> mPhoneDataIDToLabel = new LongSparseArray<String>();

    /**
     * Reports whether the contacts cursor has been loaded. updateContactsInBackground sets it
     * false; getCursorBriaContacts_new and handleContactsUpdated set it true again.
     */
    private boolean cursorLoaded = false;

    /**
     * True while ContactAsyncTask is loading. It is cleared on the main thread once photos are
     * queued, or when the app is found locked.
     */
    private boolean mUpdateInProgress = false;
    
    /**
     * Read again at the start of every ContactAsyncTask, so a settings change takes effect on the
     * next reload. It selects the query shape, the name fields read and the bucketed sort in
     * convertCursorToList.
     */
    private boolean mUsePhoneticNames = false;

    /**
     * Exposed to the UI through areAllContactsSentToUI. LoadTask sets it true when its result is
     * empty or the cursor is exhausted, and requestContactsUpdate resets it to false.
     */
    private boolean allContactsSentToUI;

    /**
     * Only used so that getContacts logs the list size when it differs from the size seen on the
     * previous call.
     */
    int mPrevContactSize = -1;

    private Context mContext;
    private ISettingsCtrlActions mSettingsCtrl;
    private IController mController;
    /**
     * Provider URI used for the initial contact-id query: the Contactables table where the API
     * level allows it, otherwise the generic Data table.
     */
    private Uri mUri;
    /**
     * Shared contact cursor. It is reused by getCursorBriaContacts while it is open and non-empty,
     * closed and nulled to force a requery, and closed by LoadTask once it has been read to the
     * end.
     */
    private Cursor mContactsCursor;
    /**
     * Static, so it is shared by every instance. It is loaded only in the tablet app and serves as
     * the cached placeholder for contacts without a photo in fillCacheMapForFirstNContacts.
     */
    private static Bitmap mDefaultAvatar;
    private String mFilterText;
    private ContactsObserver mObserver;
    /**
     * Static account used for adding or editing contacts. It is set by initContactAccount only
     * when the account-sync feature setting is on, and stays null otherwise.
     */
    private static NabSyncAccountUtil.ContactAccount mContactAccount = null;
    
    /**
     * Static photo cache keyed by contact id, created with a size argument of 100. loadPhotos and
     * fillCacheMapForFirstNContacts replace it, and the photo thread adds and removes entries
     * while the list scrolls.
     */
    private static CachedMap<Integer, Bitmap> mCachedMapOfContactPhotos;
    /**
     * Sorted contact list shown to the UI; its indices are the positions used by the photo queue
     * and by the name-based binary search. mContactsClone is LoadTask's staging copy, which
     * onPostExecute moves into mContacts.
     */
    private ArrayList<ContactData> mContacts;
    private ArrayList<ContactData> mContactsClone;
    private ArrayList<ContactData> mSearchContacts;

    // Lock guarding access to the mContacts list
    private Object lock;
    /**
     * Serialises cursor-to-list conversion and name-trie building between getCursorBriaContacts
     * and LoadTask, so mContactIds and mContactDisplayNames are rebuilt by one thread at a time.
     */
    private Object convertLock;
    /**
     * This constant and the two below serve only as character sets. convertCursorToList checks
     * whether the first character of a phonetic sort key occurs in any of them to choose that
     * contact's bucket.
     */
    static final String HIRAGANA = "\u3040\u3041\u3042\u3043\u3044\u3045\u3046\u3047\u3048\u3049\u304a\u304b\u304c\u304d\u304e\u304f"
        + "\u3050\u3051\u3052\u3053\u3054\u3055\u3056\u3057\u3058\u3059\u305a\u305b\u305c\u305d\u305e\u305f"
        + "\u3060\u3061\u3062\u3063\u3064\u3065\u3066\u3067\u3068\u3069\u306a\u306b\u306c\u306d\u306e\u306f"
        + "\u3070\u3071\u3072\u3073\u3074\u3075\u3076\u3077\u3078\u3079\u307a\u307b\u307c\u307d\u307e\u307f"
        + "\u3080\u3081\u3082\u3083\u3084\u3085\u3086\u3087\u3088\u3089\u308a\u308b\u308c\u308d\u308e\u308f"
        + "\u3090\u3091\u3092\u3093\u3094\u3095\u3096\u3097\u3098\u3099\u309a\u309b\u309c\u309d\u309e\u309f";
    static final String KATAKANA = "\u30a0\u30a1\u30a2\u30a3\u30a4\u30a5\u30a6\u30a7\u30a8\u30a9\u30aa\u30ab\u30ac\u30ad\u30ae\u30af"
        + "\u30b0\u30b1\u30b2\u30b3\u30b4\u30b5\u30b6\u30b7\u30b8\u30b9\u30ba\u30bb\u30bc\u30bd\u30be\u30bf"
        + "\u30c0\u30c1\u30c2\u30c3\u30c4\u30c5\u30c6\u30c7\u30c8\u30c9\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf"
        + "\u30d0\u30d1\u30d2\u30d3\u30d4\u30d5\u30d6\u30d7\u30d8\u30d9\u30da\u30db\u30dc\u30dd\u30de\u30df"
        + "\u30e0\u30e1\u30e2\u30e3\u30e4\u30e5\u30e6\u30e7\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ee\u30ef"
        + "\u30f0\u30f1\u30f2\u30f3\u30f4\u30f5\u30f6\u30f7\u30f8\u30f9\u30fa\u30fb\u30fc\u30fd\u30fe\u30ff";
    
    static final String HANKAKU_KANA = "\uff61\uff62\uff63\uff64\uff65\uff66\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f"
    		+ "\uff70\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f"
    		+ "\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f"
    		+ "\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff9d\uff9e\uff9f";
    
    /**
     * Wires the controller to its settings, context and parent controller and registers for
     * provider change callbacks. It does not load contacts; the first load starts from a change
     * callback, resortList or updateContactsInBackground.
     */
    @SuppressLint("NewApi")
    public ContactsController_new(IController aController) {

        // Must be assigned before initContactAccount, because that method reads a feature setting
        // through mSettingsCtrl.
        mSettingsCtrl = (ISettingsCtrlActions) aController.getSettingsCtrl().getEvents();
        mContext = aController.getContext();
        mController = aController;

        // Runs for every new instance and may replace the static account picked by an earlier
        // instance.
        initContactAccount();

        mContactsCursor = null;
        mFilterText = "";

        // Contactables is only available from API 18 on
        if (!Utils.isCompatible(Build.VERSION_CODES.JELLY_BEAN_MR2))
            mUri = Data.CONTENT_URI;
        else
            mUri = CommonDataKinds.Contactables.CONTENT_URI;

        // Load default contact picture
        if (Utils.isTabletApp()) {
            // Only the tablet app loads the placeholder. On phones the static field keeps whatever
            // an earlier instance left in it, which is null if no tablet instance ever ran.
            mDefaultAvatar = Utils.getResourceBitmapDrawable("contact_default_picture").getBitmap();
        }

        // From here on provider changes call onContactsChange, which starts a background reload
        // unless one is already running.
        mObserver = new ContactsObserver(mContext);
        mObserver.addContactsChangeListener(this);

        mContactsCursor = null;

        // Both monitors are created last. lock guards mContacts and cursor reads; convertLock
        // guards list conversion and name-trie building.
        lock = new Object();
        convertLock = new Object();
    }

    /**
     * If device has Rogers Nab Sync enabled, initializes the static contact account used when adding/editing contacts on
     * the device.
     * 
     */
    private void initContactAccount() {
    	// The account lookup runs only when the feature setting is on. If no device-specific
    	// account exists it falls back to the first account of type "com.google", and if neither
    	// exists the static account stays null.
    	if (mSettingsCtrl.getBool(ESetting.FeatureRogersNabSync)) {
	        mContactAccount = NabSyncAccountUtil.getContactAccountForDevice(mContext);
	
	        if (mContactAccount == null) {
	            Log.e(LOG_TAG, "Could not find a device specific contact account.");
	
	            AccountManager aManager = AccountManager.get(mContext);
	            if (aManager != null) {
	                // Takes the first entry in the order AccountManager returns them. If none
	                // exist, only a warning is logged and the account stays null.
	                Account[] accounts = aManager.getAccountsByType("com.google");
	                if (accounts.length != 0) {
	                    mContactAccount = new NabSyncAccountUtil.ContactAccount();
	                    mContactAccount.name = accounts[0].name;
	                    mContactAccount.type = "com.google";
	                } else {
	                    Log.w(LOG_TAG, "No Google accounts exist!");
	                }
	            }
	        }
	
	        if (mContactAccount != null) {
	            Log.i(LOG_TAG, "Found contact account: name: " + mContactAccount.name + ", type: " + mContactAccount.type);
	        }
    	}
    }

    /** 
     * If device has Rogers Nab Sync enabled, returns the static account used when adding/editing contacts on the device.
     * 
     */
    public static NabSyncAccountUtil.ContactAccount getContactAccount() {
    	// Returns null when the feature setting is off or no suitable account was found. The value
    	// is static, so it reflects whichever instance initialised it last.
    	return mContactAccount;
    }

    /**
     * Replaces the cached photo for one contact: an existing entry is removed, then the thumbnail
     * is loaded fresh from the provider and stored even when it is null. Negative ids are ignored.
     * The cache must already exist; loadPhotos creates it before it queues any work.
     */
    private void cachePhotoForScroll(int contactID) {
        if (contactID >= 0) {
            if (getCachedPhoto(contactID) != null) {
                removePhotoFromCache(contactID);
            }
            // Runs a provider query on the photo thread, so no lock is held while it waits.
            Bitmap photo = loadSmallPictureForContactId(contactID);
            mCachedMapOfContactPhotos.put(contactID, photo);
        }
    }

    private void removePhotoFromCache(int contactID) {
        mCachedMapOfContactPhotos.remove(Integer.valueOf(contactID));
    }

    /**
     * Sets the one-shot reload flag, so this call rebuilds the cache around the given position
     * instead of sliding the existing window.
     */
    @Override
    public void loadPhotos(int position, boolean aReloadPhotos) {
        mReloadPhotos = aReloadPhotos;
        loadPhotos(position);
    }

    /**
     * Chooses one of three modes. With the reload flag set, it builds a fresh cache and queues up
     * to 100 positions around the given position, replacing any running loader. With -1, it queues
     * the first 100 positions and keeps the cache. Otherwise it slides a window of about 100
     * entries by one step in the scroll direction. mContacts must be non-null in every mode.
     */
    @Override
    public void loadPhotos(int position) {
        PhotoQueueItem[] queue;
        PhotoQueueItem item;

        if (mReloadPhotos) {
            mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);
            // The queue holds at most 100 entries. The middle branch below always fills exactly
            // 100, because it is reached only when position is at least 50 and position + 50 is at
            // most the list size.
            queue = new PhotoQueueItem[Math.min(mContacts.size(), 100)];

            // Example with 500 contacts: position 30 queues 0..99; position 480 goes to the next
            // branch, since 530 > 500, and queues 400..499; position 200 uses the last branch and
            // queues 150..199 followed by 200..249.
            if (position < 50) {
                for (int i = 0; i < queue.length; i++) {
                    queue[i] = new PhotoQueueItem(i, -1);
                }
            } else if ((position + 50) > mContacts.size()) {
                int start = mContacts.size() - queue.length;
                for (int i = 0; i < queue.length; i++) {
                    queue[i] = new PhotoQueueItem(start + i, -1);
                }
            } else {
                int offset;
                for (int i = 0; i < 50; i++) {
                    offset = i + 50;
                    queue[i] = new PhotoQueueItem(position - 50 + i, -1);
                    queue[offset] = new PhotoQueueItem(position + i, -1);
                }
            }

            // Passes true so that any running loader is stopped and its queue dropped before the
            // new window is loaded.
            startThread(queue, true);
            mReloadPhotos = false;
        } else if (position == -1) {
            if (mCachedMapOfContactPhotos == null)
                mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);
            queue = new PhotoQueueItem[Math.min(mContacts.size(), 100)];

            for (int i = 0; i < queue.length; i++) {
                queue[i] = new PhotoQueueItem(i, -1);
            }

            // Starts from the top of the list while keeping photos already cached, again replacing
            // any running loader.
            startThread(queue, true);
        } else {
            // Moving down, or seeing the first position, loads the entry 50 below and evicts the
            // entry 50 above. Moving up does the reverse. For example, scrolling down to 120 loads
            // item 170 and evicts item 70. Near either end of the list no item is queued.
            if (mLastPos == -2 || position > mLastPos) {
                mLastPos = position;

                if (position >= 50 && position + 50 < mContacts.size())
                    item = new PhotoQueueItem(position + 50, position - 50);
                else
                    item = null;

            } else {
                mLastPos = position;

                if (position >= 50 && position + 50 < mContacts.size())
                    item = new PhotoQueueItem(position - 50, position + 50);
                else
                    item = null;
            }

            // A single item joins the running loader's queue. A new thread is created only if none
            // is alive.
            if (item != null) {
                startThread(item);
            }

        }
    }

    /**
     * Synchronized on the controller, which is the same monitor the loader holds while it takes
     * items, so the queue is never read and written at the same time. A thread that has
     * interrupted itself is treated as finished. With overWrite, the old thread is flagged to skip
     * its current item, interrupted and emptied before a new thread takes the queue; otherwise the
     * items are appended.
     */
    private synchronized void startThread(PhotoQueueItem[] queue, boolean overWrite) {
        if (mLoadContactPhotoThread != null && mLoadContactPhotoThread.isInterrupted())
            mLoadContactPhotoThread = null;
        if (mLoadContactPhotoThread == null) {
            mLoadContactPhotoThread = new LoadContactPhotoThread();
            mLoadContactPhotoThread.addToQueue(queue);
            mLoadContactPhotoThread.start();
        } else if (overWrite) {
            mLoadContactPhotoThread.setShouldStopThread(true);
            mLoadContactPhotoThread.interrupt();
            mLoadContactPhotoThread.clearQueue();
            mLoadContactPhotoThread = null;
            mLoadContactPhotoThread = new LoadContactPhotoThread();
            mLoadContactPhotoThread.addToQueue(queue);
            mLoadContactPhotoThread.start();
        } else {
            mLoadContactPhotoThread.addToQueue(queue);
        }
    }

    /**
     * Never replaces a running loader. The item is appended, or a new loader is started when none
     * is alive.
     */
    private synchronized void startThread(PhotoQueueItem item) {
        if (mLoadContactPhotoThread != null && mLoadContactPhotoThread.isInterrupted())
            mLoadContactPhotoThread = null;
        if (mLoadContactPhotoThread == null) {
            mLoadContactPhotoThread = new LoadContactPhotoThread();
            mLoadContactPhotoThread.addToQueue(item);
            mLoadContactPhotoThread.start();
        } else {
            mLoadContactPhotoThread.addToQueue(item);
        }
    }

    /**
     * Static lookup for UI code. It returns null for ids of 0 or below, before any cache has been
     * created, and for contacts not currently cached.
     */
    public static Bitmap getCachedPhoto(int contactID) {
        if (contactID > 0 && mCachedMapOfContactPhotos != null)
            return mCachedMapOfContactPhotos.get(Integer.valueOf(contactID));
        return null;
    }

    /**
     * Fills the cache synchronously with the first 100 contacts, or fewer if the list is shorter.
     * Each photo is decoded from openPhoto's thumbnail stream, or the placeholder is used when
     * there is none. The tablet path calls this on the main thread. Any exception stops the loop,
     * leaving the entries added so far in place.
     */
    public void fillCacheMapForFirstNContacts() {

        Bitmap b = null;
        int contactID;
        InputStream photoStream;
        // A new cache is created up front, so photos cached before this call are discarded even if
        // the loop adds nothing.
        mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);
        try {
            if (mContacts != null && mContacts.size() > 0) {
                for (int i = 0; i < Math.min(100, mContacts.size()); i++) {
                    contactID = mContacts.get(i).getId();
                    photoStream = openPhoto(contactID);
                    if (photoStream != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inDither = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        // Decoding options apply per image: a 32 KiB scratch buffer, purgeable
                        // pixels and speed over quality.
                        options.inTempStorage = new byte[32 * 1024];
                        options.inPreferQualityOverSpeed = false;
                        b = BitmapFactory.decodeStream(photoStream, null, options);
                    } else {
                        b = mDefaultAvatar;
                    }

                    mCachedMapOfContactPhotos.put(contactID, b);
                }
            }
        } catch (Exception e) {
        	Log.e(LOG_TAG, "fillCacheMapForFirstNContacts(): " + e);
        }
    }

    /**
     * Releases nothing. The observer registration and the loader thread are left as they are.
     */
    @Override
    public void shutDown() throws Throwable {
    }

    @Override
    public IContactsCtrlEvents getEvents() {
        return this;
    }

    /**
     * Posts to the main thread, so observers receive onContactListChanged there whatever thread
     * triggered the change.
     */
    public void notifyOnContactsChange() {
        Threading.executeOnMainThread(new Runnable() {

            @Override
            public void run() {
                fireOnContactListChanged();
            }
        });
    }

    /**
     * Reads only the first Data row of the contact, which is enough for id, raw id, display name
     * and photo flag. It returns null for a negative id, because no cursor is created, and for a
     * contact with no rows. The cursor is closed in every case.
     */
    @Override
    public ContactDataBase getBaseContactById(int aID) {
        ContactDataBase aResult = null;
        Cursor cursor = getContactCursorByID(aID);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                aResult = getBaseContactDataFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return aResult;
    }
    
    /**
     * Builds a base contact from the cursor's current row, first moving to the first row if the
     * cursor has not been positioned yet. A Data.CONTACT_ID column marks a Data cursor, which also
     * carries the raw contact id; otherwise the id comes from Contacts._ID. It returns null for a
     * null or empty cursor and does not close the cursor.
     */
    public ContactDataBase getBaseContactDataFromCursor(Cursor aCursor) {
        ContactDataBase baseCD = null;
        int aID = -1;
        int raw_ID = -1;
        
		if (aCursor != null && aCursor.getCount() > 0) {
			if (aCursor.getPosition() == -1)
				aCursor.moveToFirst();
			
			int columnIndex = aCursor.getColumnIndex(Data.CONTACT_ID);
			if (columnIndex >= 0) {
				aID = aCursor.getInt(columnIndex);
				try {
					// If the raw contact id cannot be read, the exception is only logged and the
					// raw id stays -1.
					raw_ID = aCursor.getInt(aCursor.getColumnIndex(Data.RAW_CONTACT_ID));
				} catch (Exception e) {
					Log.d(LOG_TAG, e.toString());
				}
			} else {
				aID = aCursor.getInt(aCursor.getColumnIndex(Contacts._ID));
			}

			baseCD = new ContactDataBase();
			baseCD.setId(aID);
			baseCD.setRawContactId(raw_ID);
			baseCD.setDisplayName(aCursor.getString(aCursor.getColumnIndex(Contacts.DISPLAY_NAME)));
			
			// The photo flag is set only when the cursor has a PHOTO_ID column; otherwise it keeps
			// the ContactDataBase default.
			if (aCursor.getColumnIndex(Contacts.PHOTO_ID) >= 0) {
				baseCD.setHasPhoto(aCursor.getString(aCursor.getColumnIndex(Contacts.PHOTO_ID)) != null);
			}
		} else {
			Log.d(LOG_TAG, "Sent cursor is NULL or Empty");
		}
		
		return baseCD;
    }

    /**
    * Returns the contact from the in-memory cache of the full contact list.
    *
    * @param aID - contact id
    * @return ContactData if contact is found in cache. null otherwise
    */
    
    @Override
    public ContactData getCachedContactById(int aID) {
        // Served only from memory. It returns null for ids not loaded yet, and for every id
        // between requestContactsUpdate clearing the map and LoadTask refilling it.
        return mContactIdToContactData.get(aID, null);
    }

    @Override
    public ContactData getContactById(int aID) {
        // Assembles a full contact through several separate provider queries: base row, phones,
        // SIP address, structured name, organization and email. It returns null when the id is
        // negative or has no rows.
        return getContactDataFromBaseContactData(getBaseContactById(aID));
    }

    /**
     * Recursive binary search over mContacts using case-insensitive display-name comparison, so it
     * assumes the list is ordered that way. A null display name counts as smaller than the target,
     * so the search continues to the right. It returns some matching index, not necessarily the
     * first, or -1 once the range is empty. Example: range 0..6 probes 3; if name 3 is greater
     * than the target, it searches 0..2 next.
     */
    private int searchContacts(String aSearchText, int aFrom, int aTo) {
        if (aFrom > aTo)
            return -1;

        int bMid = (aFrom + aTo) / 2;
        int j;

        if (mContacts.get(bMid).getDisplayName() != null)
            j = mContacts.get(bMid).getDisplayName().compareToIgnoreCase(aSearchText);
        else
            j = -1;
        if (j == 0) {
            return bMid;
        } else if (j > 0)
            return searchContacts(aSearchText, aFrom, bMid - 1);
        else
            return searchContacts(aSearchText, bMid + 1, aTo);
    }

    @Override
    public String getContactNameById(int aID) {
        String name = "";
        Cursor nameCursor = getContactCursorByID(aID);
        try {
            if (nameCursor != null && nameCursor.moveToFirst())
                name = nameCursor.getString(nameCursor.getColumnIndex(Contacts.DISPLAY_NAME));
        } finally {
            if (nameCursor != null) {
                nameCursor.close();
            }
        }
        return name;
    }

    /**
     * Reads the CUSTOM_RINGTONE column of the Contacts row as stored. It returns null for a
     * negative id, for a missing row or value, and when the query throws.
     */
    public String getRingTone(int contactId) {
        if (contactId < 0) {
            Log.e(LOG_TAG, "getRingTone: Invalid value of contact id " + contactId);
            return null;
        }
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        String[] projection = { Contacts.CUSTOM_RINGTONE, };
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
            String result;
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(Contacts.CUSTOM_RINGTONE));
            } else {
                result = null;
            }
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public String getRingTone(String number) {
        // An unknown number maps to -1, which the int overload rejects, so the result is null.
        return getRingTone(getContactID(number));
    }

    /**
    * Looks up the contact id for a phone number or address in the phone number trie.
    *
    * @param number - phone number string
    * @return contact id, -1 if not found
    */
    
    @Override
    public synchronized int getContactID(String number) {
        boolean showUriDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);

        // Keeps two copies of the input: one only trimmed, one cut down to the part before '@'
        // when the input contains '@'. Each is then also sanitised, so "+1 (555) 010-0199" becomes
        // "15550100199".
        String numberWithoutWhiteSpace = new String(number.trim());
        String numberWithoutUriDomain = new String(number.trim());
        if (number != null && number.contains("@")) {
            numberWithoutUriDomain = Utils.getPartBeforeAtSign(number);
        }
        String sanitizedNumber = sanitizeNumber(numberWithoutWhiteSpace);
        String sanitizedNumberWithoutUriDomain = sanitizeNumber(numberWithoutUriDomain);
        if (number != null && number.trim().length() > 0) {
            number = number.trim();
        }

        int returnID = -1;
        if (mPhoneNumbers != null) {
            IPhoneCtrlEvents phoneCon = (IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents();
            // A country code above -1 means the controller parsed the number. Its lookup form is
            // the same string addPhoneNumber stores under type 4, so the query and the stored
            // entries go through the same normalisation.
            PhoneNumberData phone_data = phoneCon.getPhoneNumber(number);
            String lookupNumber = number;
            if (phone_data != null && phone_data.getCountryCode() > -1)
                lookupNumber = phone_data.getLookupNumber();

            // Queries type 4, the tag addPhoneNumber gives to lookup forms and, for unparsed
            // numbers, to their separator-free digits. The first data id found in the contact map
            // wins.
            c_vector_long results = mPhoneNumbers.lookup(lookupNumber, 4);
            for (int i = 0; results != null && results.size() > i; i++) {
                Integer contactID = mPhoneDataIDToContactID.get(results.get(i));
                if (contactID != null) {
                    returnID = contactID;
                    break;
                }
            }
            // Only one of these two branches runs. Without ShowUriDomain the whole trimmed address
            // is tried; with it, only the part before '@'.
            if (!showUriDomain && (-1 == returnID)) {
                results = mPhoneNumbers.lookup(numberWithoutWhiteSpace, 4);
                for (int i = 0; results != null && results.size() > i; i++) {
                    Integer contactID = mPhoneDataIDToContactID.get(results.get(i));
                    if (contactID != null) {
                        returnID = contactID;
                        break;
                    }
                }
            } else if (showUriDomain && (-1 == returnID)) {
                results = mPhoneNumbers.lookup(numberWithoutUriDomain, 4);
                for (int i = 0; results != null && results.size() > i; i++) {
                    Integer contactID = mPhoneDataIDToContactID.get(results.get(i));
                    if (contactID != null) {
                        returnID = contactID;
                        break;
                    }
                }
            }

            // The sanitised forms come last, which lets stored numbers that were saved without
            // separators still match input that has them.
            if (-1 == returnID) {
                results = mPhoneNumbers.lookup(sanitizedNumber, 4);
                for (int i = 0; results != null && results.size() > i; i++) {
                    Integer contactID = mPhoneDataIDToContactID.get(results.get(i));
                    if (contactID != null) {
                        returnID = contactID;
                        break;
                    }
                }

                if (showUriDomain && (-1 == returnID)) {
                    results = mPhoneNumbers.lookup(sanitizedNumberWithoutUriDomain, 4);
                    for (int i = 0; results != null && results.size() > i; i++) {
                        Integer contactID = mPhoneDataIDToContactID.get(results.get(i));
                        if (contactID != null) {
                            returnID = contactID;
                            break;
                        }
                    }

                }
            }

        }

        return returnID;
    }

    /**
     * Produces one pair for each stored form of the given type under each of the contact's data
     * ids, so a single data id can yield several pairs. The contact comes from the in-memory map,
     * or from the provider when it is not cached, and may be null if the contact no longer exists.
     * The result is empty while the trie is not built or when the contact has no phone data ids.
     */
    private ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactID,
                                                                            int type) {
        ArrayList<ContactDataPhoneNumberPair> result = new ArrayList<ContactDataPhoneNumberPair>();
        final ContactData contact = mContactIdToContactData.get(contactID, null);
        ContactData contactData;
        if (contact == null) {
            contactData = getContactById(contactID);
        } else {
            contactData = contact;
        }
        if (mPhoneNumbers != null) {
            ArrayList<Long> dataIDs = mContactIDToPhoneDataID.get(contactID);
            if (dataIDs != null) {
                for (int i = 0, to = dataIDs.size(); i < to; i++) {
                    Long dataID = dataIDs.get(i);
                    c_vector_char numbers = mPhoneNumbers.get(dataID, type);
                    if (numbers != null) {
                        for (int k = 0, toK = (int)numbers.size(); k < toK; k++) {
                            // The subtype defaults to 0 for data ids without a recorded type. The
                            // label may be null, because only non-empty labels are stored in the
                            // label map.
                            int subtype = mPhoneDataIDToSubtype.get(dataID, 0);
                            PhoneNumber phone = new PhoneNumber(
                                PhoneNumber.EPhoneNumberType.ePhoneNumber, subtype, numbers.get(k), false,
                                mPhoneDataIDToLabel.get(dataID), dataID);
                            ContactDataPhoneNumberPair contactPhonePair = new ContactDataPhoneNumberPair(
                                contactData, phone);
                            result.add(contactPhonePair);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int aID) {
        // Type 4 selects lookup forms, or sanitised digits for numbers the phone controller could
        // not parse.
        return getPhoneNumbersForContact(aID, 4);
    }

    @Override
    public ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int aID) {
        // Type 2 selects the formatted number for parsed numbers, or the sanitised digits for
        // numbers that could not be parsed.
        return getPhoneNumbersForContact(aID, 2);
    }

    /**
     * Returns the first type-2 form of the data row. It is null when the trie is not built or the
     * row has no such form.
     */
    @Override
    public String getFormattedPhoneNumberForDataId(long aDataId) {
        String result = null;
        if (mPhoneNumbers != null) {
            c_vector_char formattedNumber = mPhoneNumbers.get(aDataId, 2);
            if (formattedNumber != null && formattedNumber.size() > 0) {
                result = formattedNumber.get(0);
            }
        }
        return result;
    }

    /**
     * Runs two prefix searches. The raw filter text is matched against type 4 entries for up to
     * aMaxResultCount hits. If room remains, the text is normalised and searched again with type
     * -8 for the remaining count. Example: max 10 with 3 first-stage hits leaves 7 for the second
     * stage. The result is empty while the trie is not built.
     */
    @Override
    public ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String aFilterText,
                                                                    int aMaxResultCount) {
        ArrayList<ContactDataPhoneNumberPair> result = new ArrayList<ContactDataPhoneNumberPair>();
        if (mPhoneNumbers != null) {
            c_vector_pair_long_char anyResults = mPhoneNumbers.prefixWithValue(aFilterText,
                4, aMaxResultCount);
            for (int i = 0; i < anyResults.size(); i++) {
                ContactDataPhoneNumberPair contactDataPhoneNumberPair = createContactDataPhoneNumberPair(
                    anyResults.get(i).getFirst(), PhoneNumber.EPhoneNumberType.ePhoneNumber);
                result.add(contactDataPhoneNumberPair);
            }
            int remaining = aMaxResultCount - result.size();
            if (remaining >= 1) {
                // Keypad-letter conversion happens only when the text starts with a digit, so a
                // filter that starts with a letter keeps its letters for the second search.
                if (!aFilterText.isEmpty() && Character.isDigit(aFilterText.charAt(0))) {
                    aFilterText = PhoneNumberUtils.convertKeypadLettersToDigits(aFilterText);
                }
                aFilterText = PhoneNumberUtils.stripNonAlphaDigits(aFilterText);
                if (aFilterText.length() > 0) {
                    // Skipped when normalisation leaves nothing, for example when the filter
                    // contained only punctuation.
                    c_vector_pair_long_char digitsResults = mPhoneNumbers.prefixWithValue(
                        aFilterText, -8, remaining);
                    for (int i = 0; i < digitsResults.size(); i++) {
                        ContactDataPhoneNumberPair contactPhonePair = createContactDataPhoneNumberPair(
                            digitsResults.get(i).getFirst(), PhoneNumber.EPhoneNumberType.ePhoneNumber);
                        result.add(contactPhonePair);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null for a null id. Otherwise the number is the first type-2 form, which may be
     * null. An unmapped data id gives contact id -1, and getContactById(-1) returns null, so the
     * pair then carries a null contact.
     */
    private ContactDataPhoneNumberPair createContactDataPhoneNumberPair(Long dataID,
                                                                        PhoneNumber.EPhoneNumberType type) {
        ContactDataPhoneNumberPair result = null;
        if (dataID != null) {
            int subtype = mPhoneDataIDToSubtype.get(dataID, 0);
            c_vector_char phoneNumbers = mPhoneNumbers.get(dataID, 2);
            String phoneNumber = null;
            if (phoneNumbers != null && phoneNumbers.size() > 0) {
                phoneNumber = phoneNumbers.get(0);
            }
            PhoneNumber phoneNumberObj = new PhoneNumber(type, subtype, phoneNumber, false,
                mPhoneDataIDToLabel.get(dataID), dataID);
            int contactID = mPhoneDataIDToContactID.get(dataID, -1);
            ContactData contactData;
            final ContactData contactCached = mContactIdToContactData.get(contactID, null);
            if (contactCached == null) {
                contactData = getContactById(contactID);
            } else {
                contactData = contactCached;
            }
            result = new ContactDataPhoneNumberPair(contactData, phoneNumberObj);
        }
        return result;
    }

    @Override
    public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contact) {
        PhoneNumber result = null;
        if (mPhoneNumbers != null && contact.containsPrimaryNumber()) {
            c_vector_long phoneDataIDs = mPhoneNumbers
                .lookup(contact.getPrimaryNumber(), -1);
            for (int i = 0; phoneDataIDs != null && phoneDataIDs.size() > i; i++) {
                long phoneDataID = phoneDataIDs.get(i);
                int contactID = mPhoneDataIDToContactID.get(phoneDataID, -1);
                if (contactID == contact.getId()) {
                    result = getPhoneNumberFromDataId(phoneDataID);
                    break;
                }
            }
        }
        ArrayList<Long> dataIDs = mContactIDToPhoneDataID.get(contact.getId());
        if (result == null && dataIDs != null && dataIDs.size() > 0) {
            result = getPhoneNumberFromDataId(dataIDs.get(0));
        }
        return result;
    }

    /**
     * Uses type 1, the raw number exactly as addPhoneNumber received it from the provider or the
     * softphone database. It returns null when the data id has no raw form. mPhoneNumbers must be
     * non-null.
     */
    private PhoneNumber getPhoneNumberFromDataId(long phoneDataID) {
        int subtype = mPhoneDataIDToSubtype.get(phoneDataID, 0);
        c_vector_char phoneNumbers = mPhoneNumbers.get(phoneDataID, 1);
        String phoneNumber = null;
        if (phoneNumbers != null && phoneNumbers.size() > 0) {
            phoneNumber = phoneNumbers.get(0);
        }
        if (phoneNumber != null) {
            return new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, subtype, phoneNumber,
                false, mPhoneDataIDToLabel.get(phoneDataID), phoneDataID);
        }
        return null;
    }

    @Override
    public ContactDataBase getBaseContactDataForNumber(String aPhoneNum) {
        final int contactID = getContactID(aPhoneNum);
        return getBaseContactById(contactID);
    }

    @Override
    public ContactData getContactByNumber(String aPhoneNumber) {
        int contactID = getContactID(aPhoneNumber);
        if (contactID == -1 && aPhoneNumber != null && aPhoneNumber.length() > 1) {
            if (aPhoneNumber.startsWith("+")) {
                contactID = getContactID(aPhoneNumber.substring(1));
            } else {
                contactID = getContactID("+" + aPhoneNumber);
            }
        }
        return getContactById(contactID);
    }

    @Override
    public boolean deleteContactById(int aID) {
        Log.d(LOG_TAG, "deleteContactById(" + aID + ")");

        ContentResolver cr = mContext.getContentResolver();
        boolean result = true;
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, aID);
        try {
            result &= cr.delete(uri, null, null) > 0;
            ContactsDB db = new ContactsDB(mContext);
            try {
                // Local softphone data is removed even when the provider reported no deleted rows.
                // The database is closed in every case.
                db.deleteAllSoftphonesForUser(aID);
                db.deleteExtension(aID);
            } finally {
                Log.d(LOG_TAG, "deleteContactById() - close database");
                db.close();
            }

            if (mContacts != null) {
                // Removes only the first entry with this id and stops right away, so the iterator
                // is not advanced after the list has been modified.
                for (ListIterator<ContactData> it = mContacts.listIterator(); it.hasNext();) {
                    ContactData cd = it.next();
                    if (cd.getId() == aID) {
                        mContacts.remove(cd);
                        break;
                    }
                }
                Log.e("LOG_TAG", "delete: " + mContacts.size());
            }

            if (mSearchContacts != null) {
                for (ListIterator<ContactData> it2 = mSearchContacts.listIterator(); it2.hasNext();) {
                    ContactData cd2 = it2.next();
                    if (cd2.getId() == aID) {
                        mSearchContacts.remove(cd2);
                        break;
                    }
                }
            }

            // Observers hear about the deletion at once, on the calling thread, before the
            // background reload rebuilds the list.
            this.fireOnContactDeleted();
            updateContactsInBackground();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to delete contact, id = " + aID, e);
            result = false;
        }
        return result;
    }

    @Override
    public String getExtensionAndDomainForUser(int aContactId) {
        ContactsDB db = new ContactsDB(mContext);
        try {
            return db.getExtensionWithDomainForUser(aContactId);
        } finally {
            db.close();
        }
    }

    /**
     * Reuses the cached cursor unless it is closed or empty. On a reload it queries a new cursor,
     * converts it into a new sorted mContacts, then builds the name trie and the id map from a
     * copy of that list, all under convertLock. This runs on ContactAsyncTask's background thread.
     * The id map is swapped in as a whole, so readers see either the old map or the complete new
     * one.
     */
    public Cursor getCursorBriaContacts(String filterString) {
        Log.d(LOG_TAG, "getCursorBriaContacts() - Started");
        if (mContactsCursor != null && (mContactsCursor.isClosed() || mContactsCursor.getCount() < 1))
            mContactsCursor = null;

        if (mContactsCursor == null) {
            Log.d(LOG_TAG, "getCursorBriaContacts() - Before loading cursor");
            this.mContactsCursor = getCursorBriaContacts_new();
            Log.d(LOG_TAG, "getCursorBriaContacts() - After loading cursor");

            synchronized (convertLock) {
                this.mContacts = convertCursorToList(this.mContactsCursor);
                // ArrayList.clone copies only the list, not the contacts. Trie positions refer to
                // this copy, whose order matches mContacts when the copy is made.
                ArrayList<ContactData> tempContacts = getClonedContacts(this.mContacts);

                Log.d(LOG_TAG, "getCursorBriaContacts() -a After converting cursor to list");
                createDisplayNameTrie(tempContacts);

                SparseArray<ContactData> contactIdToContactData = new SparseArray<ContactData>();
                for (int i = 0; i < tempContacts.size(); i++) {
                    ContactData contact = tempContacts.get(i);
                    contactIdToContactData.put(contact.getId(), contact);
                }
                mContactIdToContactData = contactIdToContactData;
            }
        }
        Log.d(LOG_TAG, "getCursorBriaContacts() - Finished");
        return mContactsCursor;
    }

    /**
     * Shallow copy: the new list shares its ContactData objects with oldList.
     */
    private ArrayList<ContactData> getClonedContacts(ArrayList<ContactData> oldList) {
        ArrayList<ContactData> result;
        result = (ArrayList<ContactData>)oldList.clone();
        return result;
    }

    @Override
    public String getFilterText() {
        return mFilterText;
    }

    @Override
    public void setFilterText(String filterText) {
        mFilterText = filterText;
    }

    /**
     * Prefers Contacts._ID and falls back to Data.CONTACT_ID, so it works for PhoneLookup and Data
     * cursors alike. It returns -1 when neither column exists. It reads the current row without
     * moving the cursor.
     */
    public int getContactIDFromCursorColumnFaster(Cursor aCursor) {
        int ID = -1;
        int columnIdx = aCursor.getColumnIndex(Contacts._ID);
        if (columnIdx == -1) {
            if (Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
                columnIdx = aCursor.getColumnIndex(Data.CONTACT_ID);
            else
                columnIdx = aCursor.getColumnIndex(Data.CONTACT_ID);
        }
        if (columnIdx != -1)
            ID = aCursor.getInt(columnIdx);
        return ID;
    }

    @Override
    public ArrayList<ContactIDPhoneNumberPair> getListOfIdsByPhoneNumber(String aPhoneNumber) {
        ArrayList<ContactIDPhoneNumberPair> contactIdsPhoneNumberPair = null;
        if (mPhoneNumbers == null) {
            contactIdsPhoneNumberPair = new ArrayList<ContactIDPhoneNumberPair>();
        } else {
            contactIdsPhoneNumberPair = new ArrayList<ContactIDPhoneNumberPair>();
            IPhoneCtrlEvents phoneCon = (IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents();
            PhoneNumberData phone_data = phoneCon.getPhoneNumber(aPhoneNumber);
            String lookupNumber = aPhoneNumber;
            if (phone_data != null && phone_data.getCountryCode() > -1)
                lookupNumber = phone_data.getLookupNumber();

            c_vector_long results = mPhoneNumbers.lookup(lookupNumber, 4);
            if (results != null && results.size() > 0) {
                for (int i = 0; i < results.size(); i++) {
                    long phoneDataID = results.get(i);
                    Integer contactID = mPhoneDataIDToContactID.get(phoneDataID);
                    if (contactID != null) {
                        c_vector_char numbers = mPhoneNumbers.get(phoneDataID, 4);
                        if (numbers != null && numbers.size() > 0) {
                            contactIdsPhoneNumberPair.add(new ContactIDPhoneNumberPair(contactID.intValue(),
                                lookupNumber));
                        }
                    }
                }
            }
        }
        return contactIdsPhoneNumberPair;
    }

    @Override
    public int getNumberOfContactsByPhoneNumber(String aPhoneNumber) {
        int result = 0;
        if (mPhoneNumbers != null) {
            result = getListOfIdsByPhoneNumber(aPhoneNumber).size();
        } else {
            // trie was null, so this was done in the old way.
            List<Integer> contactIDsList = new ArrayList<Integer>(); // stores the contact ids so we
                                                                     // send back only one...

            Cursor aCursor = getCursorByNumber(aPhoneNumber);

            // Nothing is counted when the lookup cursor is null or has no rows; the softphone and
            // SIP checks run only after a non-empty lookup.
            if (aCursor != null) {
                if (aCursor.moveToFirst()) {
                    int contactID = getContactIDFromCursorColumnFaster(aCursor);
                    if (contactID != -1) {
                        contactIDsList.add(Integer.valueOf(contactID));
                        result++;
                    }

                    while (!aCursor.isLast()) {
                        aCursor.moveToNext();
                        contactID = getContactIDFromCursorColumnFaster(aCursor);

                        if (contactID != -1) {
                            boolean isListed = false;
                            // Linear duplicate check, so each new id is compared with every id
                            // already listed.
                            for (Integer contactIDlisted : contactIDsList) {
                                if (contactIDlisted == contactID) {
                                    isListed = true;
                                }
                            }
                            if (!isListed) {
                                result++;
                                contactIDsList.add(contactID);
                            }
                        }
                    }
                    // The lookup cursor is closed before the softphone and SIP queries, which open
                    // their own cursors and databases.
                    aCursor.close();

                    // contacts with softphone numbers stored in the local database
                    int[] softPhoneContactIds = loadSoftPhoneNumbers();
                    if (softPhoneContactIds != null) {
                        for (int softPhoneContactID : softPhoneContactIds) {
                            if (softPhoneContactID == -1)
                                continue;
                            boolean alreadyExists = false;
                            for (Integer contactIDFromList : contactIDsList) {
                                if (contactIDFromList == softPhoneContactID) {
                                    alreadyExists = true;
                                }
                            }
                            if (!alreadyExists && hasSoftphoneOrSipAddress(softPhoneContactID, aPhoneNumber)) {
                                result++;
                                contactIDsList.add(softPhoneContactID);
                            }
                        }
                    }

                    // Contact ids of SIP-address rows whose display name is non-empty. A contact
                    // with several such rows is listed more than once, and the duplicate check
                    // keeps the count per contact.
                    ArrayList<Integer> sipAddressConIDs = getSipAddressCursor();
                    for (int sipContactID : sipAddressConIDs) {
                        if (sipContactID == -1)
                            continue;
                        boolean alreadyExists = false;
                        for (Integer contactIDFromList : contactIDsList) {
                            if (contactIDFromList == sipContactID) {
                                alreadyExists = true;
                            }
                        }
                        if (!alreadyExists && hasSoftphoneOrSipAddress(sipContactID, aPhoneNumber)) {
                            result++;
                            contactIDsList.add(sipContactID);
                        }
                    }
                } else {
                    aCursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Whether one of the contact's softphones or its SIP address is aPhoneNumber.
     */
    private boolean hasSoftphoneOrSipAddress(int aContactID, String aPhoneNumber) {
        // Loads the full contact from the provider on every call and compares strings exactly, so
        // "+15550100199" and "15550100199" do not match.
        ContactFullInfo contact = new ContactFullInfo(getContactById(aContactID));
        for (PhoneNumber softphone : contact.getSoftphones()) {
            if (aPhoneNumber.equals(softphone.getNumber()))
                return true;
        }
        return aPhoneNumber.equals(contact.getSipAddress());
    }

    @Override
    public ContactData getContactByNumberAndName(String aPhoneNumber, String aName) {
        ContactData result;
        if (mContacts == null) {
            result = null;
        } else {
            if (aName == null) {
                result = getContactByNumber(aPhoneNumber);
            } else {
                int fromPos = 0;
                int toPos = mContacts.size() - 1;
                toPos = searchContacts(aName, fromPos, toPos);
                int pos = -1;
                boolean found = false;
                if (toPos >= 0) {
                    int size = mContacts.size();
                    pos = toPos;
                    if (matchNameAndNumber(aPhoneNumber, toPos)) {
                        found = true;
                    } else {
                        // searching in the right...
                        int i = 1;
                        // The neighbour scan compares case-sensitively, unlike the binary search,
                        // and stops at the first name that differs.
                        while (toPos + i < size
                            && mContacts.get(toPos + i).getDisplayName().compareTo(aName) == 0) {
                            if (matchNameAndNumber(aPhoneNumber, toPos + i)) {
                                found = true;
                                pos = toPos + i;
                                break;
                            }
                            i++;
                        }

                        if (!found) {
                            // search into the left...
                            i = 1;
                            while (toPos - i >= 0
                                && mContacts.get(toPos - i).getDisplayName().compareTo(aName) == 0) {
                                if (matchNameAndNumber(aPhoneNumber, toPos - i)) {
                                    pos = toPos - i;
                                    found = true;
                                    break;
                                }
                                i++;
                            }
                        }
                    }
                }
                if (found) {
                    result = getContactById(mContacts.get(pos).getId());
                } else {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Loads the contact at list position pos from the provider. Without the trie, it compares the
     * raw phone and softphone numbers exactly. With the trie, it normalises aPhoneNumber to its
     * lookup form and compares it with every type-4 form under the contact's data ids. It returns
     * false when the contact no longer exists.
     */
    private boolean matchNameAndNumber(String aPhoneNumber, int pos) {
        ContactData contact = getContactById(mContacts.get(pos).getId());
        if (contact != null) {
            if (mPhoneNumbers == null) {
                ContactFullInfo contactFullInfo = new ContactFullInfo(contact);
                for (PhoneNumber phone : contact.getPhones())
                    if (phone.getNumber().equals(aPhoneNumber)) {
                        return true;
                    }
                for (PhoneNumber phone : contactFullInfo.getSoftphones())
                    if (phone.getNumber().equals(aPhoneNumber)) {
                        return true;
                    }
            } else {
                ArrayList<Long> dataIDs = mContactIDToPhoneDataID.get(contact.getId());
                if (dataIDs != null) {
                    for (int i = 0; i < dataIDs.size(); i++) {
                        Long dataID = dataIDs.get(i);
                        c_vector_char numbers = mPhoneNumbers.get(dataID.longValue(), 4);
                        if (numbers != null) {
                            // The number is parsed again for each data id that has type-4 forms.
                            // The result is the same every time; only the cost grows with the
                            // number of data ids.
                            IPhoneCtrlEvents phoneCon = (IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents();
                            PhoneNumberData phone_data = phoneCon.getPhoneNumber(aPhoneNumber);
                            String lookupNumber = aPhoneNumber;
                            if (phone_data != null && phone_data.getCountryCode() > -1)
                                lookupNumber = phone_data.getLookupNumber();
                            for (int j = 0; j < numbers.size(); j++) {
                                if (lookupNumber.equals(numbers.get(j))) {
                                    return true;
                                }
                            }
                        }
                    }
                }

            }
        }
        return false;
    }

    /**
     * Get the contact id (not the rawcontact id!) from a rawcontact uri
     * 
     * @param aContentUri A Content uri to a rawcontact
     * @return Contact ID
     */
    public static int getContactIdFromRawContactId(Uri aContentUri) {
        int result = -1;
        ContentResolver cr = Utils.getContext().getContentResolver();
        Cursor cursor = cr.query(
            aContentUri,
            new String[] { RawContacts.CONTACT_ID },
            null,
            null,
            null);

        try {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex(RawContacts.CONTACT_ID));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Get the rawcontact id (not the contact id!) from a contact id
     * 
     * @param aContactId Contact Id
     * @return RawContact ID
     */
    public static int getRawContactIdFromContactId(int aContactId) {
        int result = -1;
        ContentResolver resolver = Utils.getContext().getContentResolver();
        Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
            RawContacts.CONTACT_ID + " = ? ", new String[] { String.valueOf(aContactId) }, null);

        try {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex(RawContacts._ID));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;

    }

    /**
     * Loads the (small) picture that was assigned to a Contact
     * 
     * @param aId Contact Id
     * @return Bitmap of picture
     */
    static public Bitmap loadSmallPictureForContactId(int aId) {

        final Uri photoUri = Uri.withAppendedPath(
            ContentUris.withAppendedId(Contacts.CONTENT_URI, aId), Contacts.Photo.CONTENT_DIRECTORY);
        final ContentResolver cr = Utils.getContext().getContentResolver();
        Bitmap result = null;
        Cursor cursor = cr.query(photoUri, new String[] { Contacts.Photo.PHOTO }, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(Contacts.Photo.PHOTO);
                byte[] imageData = cursor.getBlob(columnIndex);
                if (imageData != null) {
                    result = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Loads the (Large) picture that was assigned to a Contact
     * 
     * If API < 14 it will automatically apply loadSmallPictureForContactId().
     * 
     * @param aId Contact Id
     * @return Bitmap of picture
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static public Bitmap loadLargePictureForContactId(int aId) {
        Bitmap result = null;

        if (Utils.getApiLevel() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            result = loadSmallPictureForContactId(aId);
        } else {
            final Uri photoUri = Uri
                .withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, aId),
                    Contacts.Photo.DISPLAY_PHOTO);
            InputStream ims = null;
            try {
                ims = Utils.getContext().getContentResolver()
                    .openAssetFileDescriptor(photoUri, "r")
                    .createInputStream();
                result = BitmapFactory.decodeStream(ims);
            } catch (IOException e) {
                // got an error during the Large image loading, fallback in order to load the
                // smaller one.
                Log.w(LOG_TAG, "#1 trying to recover from next exception (photoUri=" + photoUri
                    + "): " + e.getLocalizedMessage());
                result = loadSmallPictureForContactId(aId);
            } catch (Throwable e) {
                // any other failure also falls back to the smaller picture
                Log.w(LOG_TAG, "#2 trying to recover from next exception (photoUri=" + photoUri
                    + "): " + e.getLocalizedMessage());
                // Any other failure, including out-of-memory errors during decoding, also falls
                // back to the smaller picture.
                result = loadSmallPictureForContactId(aId);
            } finally {
                try {
                    if (ims != null)
                        ims.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "#3 exception during closing InputStream", e);
                }
            }
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public InputStream openPhoto(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = mContext.getContentResolver().query(photoUri,
            new String[]{android.provider.ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return new ByteArrayInputStream(data);
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    @Override
    public ContactData getContactFullName(ContactDataBase aContact) {
        ContactData cd = new ContactData(aContact);
        Cursor cnam = getStNameCursorByContactID(aContact.getId());

        if (cnam != null && cnam.moveToFirst()) {
            cd.setFirstName(cnam.getString(cnam.getColumnIndex(StructuredName.GIVEN_NAME)));
            cd.setLastName(cnam.getString(cnam.getColumnIndex(StructuredName.FAMILY_NAME)));
        }
        if (cnam != null) {
            cnam.close();
        }

        return cd;
    }

    /**
     * Builds a list entry from the cursor's current row; a null aContactData is replaced with a
     * new instance. Names and sort keys come from one of three sources: name columns in phonetic
     * mode, name columns below API 11, or the provider's sort-key columns otherwise. If the cursor
     * is already closed, the entry is returned unfilled. The lookup URI is always built from the
     * id and the LOOKUP_KEY column.
     */
    private ContactData getSimpleContactDataFromBaseContactData(Cursor aCursor, ContactData aContactData)
    {
        if (aContactData == null)
            aContactData = new ContactData();

        // Holds the same lock LoadTask.onCancelled takes before it closes the shared cursor, so
        // the closed check and every read here see a consistent cursor.
        synchronized(lock) {
        	if (!aCursor.isClosed()) {

                int aID = -1;
                int raw_ID = -1;
    
                if (aCursor != null && aCursor.getCount() > 0) {
                    if (aCursor.getPosition() == -1)
                        aCursor.moveToFirst();
    
                    int columnIndex = aCursor.getColumnIndex(Data.CONTACT_ID);
                    
                    if (columnIndex >= 0) {
                        aID = aCursor.getInt(columnIndex);
                        try {
                            raw_ID = aCursor.getInt(aCursor.getColumnIndex(Data.RAW_CONTACT_ID));
                        } catch (Exception e) {
                            Log.d(LOG_TAG, e.toString());
                        }
                    } else {
                        aID = aCursor.getInt(aCursor.getColumnIndex(Contacts._ID));
                    }
                    
                    aContactData.setId(aID);
                    aContactData.setRawContactId(raw_ID);
                    // mDisplayColumn may be SORT_KEY_PRIMARY or SORT_KEY_ALTERNATIVE, in which
                    // case the stored display name is that sort key rather than DISPLAY_NAME.
                    aContactData.setDisplayName(aCursor.getString(aCursor.getColumnIndex(mDisplayColumn)));
                    
                    if (aCursor.getColumnIndex(Contacts.PHOTO_ID) >= 0) {
                        aContactData.setHasPhoto(aCursor.getString(aCursor.getColumnIndex(Contacts.PHOTO_ID)) != null);
                    } else {
                        // Without a PHOTO_ID column the contact is assumed to have a photo, so
                        // photo loading is still attempted.
                        aContactData.setHasPhoto(true);
                    }
                } else {
                    Log.d(LOG_TAG, "Sent cursor is NULL or Empty");
                }
    
                if (mUsePhoneticNames) {
                    if (aContactData != null) {
                        aContactData.setFirstName("");
                        aContactData.setLastName("");
                        if (aCursor != null) {
                            try {
                                if (aCursor.getCount() > 0) {
                                    if (aCursor.getPosition() == -1)
                                        aCursor.moveToFirst();
    
                                    String tempFirst = aCursor.getString(aCursor.getColumnIndex(StructuredName.GIVEN_NAME));
                                    aContactData.setFirstName(tempFirst);
                                    String tempLast = aCursor.getString(aCursor.getColumnIndex(StructuredName.FAMILY_NAME));
                                    aContactData.setLastName(tempLast);
                                    String tempPhonFirst = aCursor.getString(aCursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));
                                    String tempPhonLast = aCursor.getString(aCursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));
                                    
                                    // Sort keys prefer phonetic parts: both phonetic parts, then
                                    // the phonetic given name, then the phonetic family name, then
                                    // both real parts, then the given name, and finally the family
                                    // name. Only the three phonetic cases set the phonetic flag,
                                    // each with a non-empty primary key. Example without
                                    // phonetics: given "Ann", family "Lee" gives primary "Ann Lee"
                                    // and alternative "Lee, Ann".
                                    if (tempPhonLast != null && !tempPhonLast.isEmpty() && tempPhonFirst != null && !tempPhonFirst.isEmpty()) {
                                        aContactData.setSortKeyPrimary(tempPhonFirst + " " + tempPhonLast);
                                        aContactData.setSortKeyAlternative(tempPhonLast + ", " + tempPhonFirst);
                                        aContactData.setHasPhoneticName(true);
                                    } else if (tempPhonFirst != null && !tempPhonFirst.isEmpty()) {
                                        aContactData.setSortKeyPrimary(tempPhonFirst);
                                        aContactData.setSortKeyAlternative(tempPhonFirst);
                                        aContactData.setHasPhoneticName(true);
                                    } else if (tempPhonLast != null && !tempPhonLast.isEmpty()) {
                                        aContactData.setSortKeyPrimary(tempPhonLast);
                                        aContactData.setSortKeyAlternative(tempPhonLast);
                                        aContactData.setHasPhoneticName(true);
                                    } else if (tempLast != null && !tempLast.isEmpty() && tempFirst != null && !tempFirst.isEmpty()) {
                                        aContactData.setSortKeyPrimary(tempFirst + " " + tempLast);
                                        aContactData.setSortKeyAlternative(tempLast + ", " + tempFirst);
                                    } else if (tempFirst != null && !tempFirst.isEmpty()) {
                                        aContactData.setSortKeyPrimary(tempFirst);
                                        aContactData.setSortKeyAlternative(tempFirst);
                                    } else {
                                        aContactData.setSortKeyPrimary(tempLast);
                                        aContactData.setSortKeyAlternative(tempLast);
                                    }
                                }
                            } catch (Exception e) {
                                Log.d(LOG_TAG, "exception: " + e.toString());
                            }
    
                        }
                    }
                } else if (!Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)) {
                    if (aContactData != null) {
                        aContactData.setFirstName("");
                        aContactData.setLastName("");
                        if (aCursor != null) {
                            try {
                                if (aCursor.getCount() > 0) {
                                    if (aCursor.getPosition() == -1)
                                        aCursor.moveToFirst();
    
                                    String tempFirst = aCursor.getString(aCursor.getColumnIndex(StructuredName.GIVEN_NAME));
                                    aContactData.setFirstName(tempFirst);
                                    String tempLast = aCursor.getString(aCursor.getColumnIndex(StructuredName.FAMILY_NAME));
                                    aContactData.setLastName(tempLast);
    
                                    if (tempLast != null && !tempLast.isEmpty() && tempFirst != null && !tempFirst.isEmpty()) {
                                        aContactData.setSortKeyPrimary(tempFirst + " " + tempLast);
                                        aContactData.setSortKeyAlternative(tempLast + ", " + tempFirst);
                                    } else if (tempFirst != null && !tempFirst.isEmpty()) {
                                        aContactData.setSortKeyPrimary(tempFirst);
                                        aContactData.setSortKeyAlternative(tempFirst);
                                    } else {
                                        aContactData.setSortKeyPrimary(tempLast);
                                        aContactData.setSortKeyAlternative(tempLast);
                                    }
                                }
                            } catch (Exception e) {
                                Log.d(LOG_TAG, "exception: " + e.toString());
                            }
    
                        }
                    }
                } else {
                    // On API 11 and later the provider's sort keys are used, and first and last
                    // names are recovered from the alternative key. Names start out empty, so a
                    // cursor without that column leaves them empty.
                    aContactData.setFirstName("");
                    aContactData.setLastName("");
                    if (aCursor.getColumnIndex(Contacts.SORT_KEY_PRIMARY) >= 0)
                        aContactData.setSortKeyPrimary(aCursor.getString(aCursor.getColumnIndex(Contacts.SORT_KEY_PRIMARY)));
    
                    if (aCursor.getColumnIndex(Contacts.SORT_KEY_ALTERNATIVE) >= 0) {
                        String tempSort = aCursor.getString(aCursor.getColumnIndex(Contacts.SORT_KEY_ALTERNATIVE));
                        if (tempSort == null)
                            tempSort = "";
                        aContactData.setSortKeyAlternative(tempSort);
                        // Splits at commas: "Lee, Ann Marie" gives last name "Lee" and first name
                        // "Ann Marie". Several parts after the first comma are trimmed and joined
                        // with single spaces, while a key without a comma becomes the first name
                        // and leaves the last name empty.
                        String[] tempArray = tempSort.split(",");
                        if (tempArray.length == 0) {
                            aContactData.setFirstName("");
                            aContactData.setLastName("");
                        } else if (tempArray.length == 1) {
                            aContactData.setFirstName(tempArray[0].trim());
                        } else {
                            aContactData.setLastName(tempArray[0].trim());
                            String tempFirst = "";
                            for (int i = 1; i < tempArray.length; i++) {
                                if (i > 1)
                                    tempFirst += " ";
                                tempFirst += tempArray[i].trim();
                            }
                            aContactData.setFirstName(tempFirst);
                        }
                    }
                }
                // LOOKUP_KEY is in every projection getCursorBriaContacts_new and
                // getCursorWithFirstName request, so the column exists for the cursors converted
                // here.
                aContactData.setLookupUri(Contacts.getLookupUri(aContactData.getId(), aCursor.getString(aCursor.getColumnIndex(Contacts.LOOKUP_KEY))));
        	}
            return aContactData;
        }
    }

    /**
     * Turns a base contact into a full contact. It fills the phone list and reads the first
     * SIP-address row, the first structured-name row, the company and the email through separate
     * queries, each cursor closed in finally blocks. Missing names become empty strings; missing
     * company and email become what their helpers return. A null input gives null.
     */
    private ContactData getContactDataFromBaseContactData(ContactDataBase aContact) {
        ContactData cd = null;

        if (aContact != null) {
            int id = aContact.getId();
            cd = new ContactData(aContact);

            // Phones
            List<PhoneNumber> phones = getPhoneNumbersForContactID(id, cd.getPhones());
            if (phones == null) {
                Log.w(LOG_TAG, "No phones found for contact ID " + id);
            }

            Cursor cursor = null;
            // Sip Addr
            try {
                cursor = getSipAddressCursorByContactID(id);
                if (cursor != null) {
                    int addr = cursor.getColumnIndex(Data.DATA1);
                    if (cursor.moveToFirst()) {
                        String s = cursor.getString(addr);
                        if (!TextUtils.isEmpty(s)) {
                            cd.setSipAddress(s);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Names
            cursor = null;
            try {
                cursor = getStNameCursorByContactID(id);
                if (cursor != null && cursor.moveToFirst()) {
                    String s = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
                    if (s != null && !s.isEmpty()) {
                        cd.setFirstName(s);
                    } else {    
                        cd.setFirstName("");
                    }
                    s = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
                    if (s != null && !s.isEmpty()) {
                        cd.setLastName(s);
                    } else {
                        cd.setLastName("");
                    }
                }

                // Organization
                String s = getOrganizationForContactId(id);
                // getOrganizationForContactId returns "" when the contact has no organization row
                // and null when the column value itself is null.
                cd.setCompany(s);

                // Email
                s = getEmailForContactId(id);
                // getEmailForContactId takes the first email row ordered by type, or "" when there
                // is none.
                cd.setEmail(s);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return cd;
    }

    /**
     * Queries Data rows with the selection built by PhoneNumber.get_FIND_BY_PHONE and the number
     * as its single argument. The query runs only for numbers Validator accepts; otherwise, or
     * when the query throws, the result is null.
     */
    private Cursor getDataCursorByPhoneNumber(Context aContext, String aPhoneNumber) {
        Cursor result = null;

        String aFindByPhoneString = PhoneNumber.get_FIND_BY_PHONE(aPhoneNumber);
        Uri uri = Uri.withAppendedPath(Data.CONTENT_URI, "");
        String[] projection = new String[] {
            Data.CONTACT_ID
        };

        if (Validator.isValidPhoneNumber(aPhoneNumber)) {
            try {
                result = aContext.getContentResolver().query(uri, projection, aFindByPhoneString,
                    new String[] { aPhoneNumber }, null);
            } catch (Exception e) {}

            if (result == null) {
                Log.d(LOG_TAG, "getDataCursorByPhoneNumber, Cursor is null");
            }
        }

        return result;
    }

    /**
     * Data rows of one contact with a small projection. If that query throws, it retries with
     * every column, for providers that reject part of the projection. It returns null for a
     * negative id. It is synchronized on the controller, the monitor the photo queue also uses.
     */
    private synchronized Cursor getContactCursorByID(long aID) {

        Cursor cursor = null;
        if (aID < 0)
            return cursor;
        
        String selectionContactID = String.format("%s = ?", Data.CONTACT_ID);
        String selectionString = selectionContactID;
        String[] selectionIds = new String[] { String.valueOf(aID) };
        String[] projectionBasic = { Data.CONTACT_ID,
                                     Data.RAW_CONTACT_ID,
                                     Contacts._ID,
                                     Contacts.DISPLAY_NAME,
                                     Contacts.PHOTO_ID };

        try {
            cursor = mContext.getContentResolver().query(Data.CONTENT_URI,
                                                         projectionBasic,
                                                         selectionString,
                                                         selectionIds,
                                                         null);
        } catch (Exception e) {

            if (cursor != null)
                cursor.close();
            cursor = null;
        }

        if (cursor == null) {

            cursor = mContext.getContentResolver().query(Data.CONTENT_URI,
                                                         null,
                                                         selectionString,
                                                         selectionIds,
                                                         null);
        }

        return cursor;
    }

    /**
     * Phone rows ordered by _ID, so a contact's numbers keep a stable order. It returns null for a
     * negative id or a failed query; the caller owns and closes the cursor.
     */
    private Cursor getPhoneCursorByContactID(long aID) {
        Cursor cursor = null;
        if (aID >= 0) {
            String selection;
            String[] projection = { Phone._ID, Phone.TYPE, Phone.NUMBER, Phone.LABEL };
            try {
                selection = new StringBuilder().append(Phone.CONTACT_ID + "=" + aID).toString();
                cursor = mContext.getContentResolver().query(Phone.CONTENT_URI,
                                                             projection,
                                                             selection,
                                                             null,
                                                             Phone._ID);
            } catch (Exception e) {}
        }
        return cursor;
    }

    /**
     * Only rows of the structured-name mimetype, ordered by data _ID; callers read the first row.
     * It returns null for a negative id or when the query throws.
     */
    private Cursor getStNameCursorByContactID(long aID) {
        Cursor cursor = null;
        if (aID >= 0) {
            StringBuilder selection = new StringBuilder();
            selection.append(Phone.CONTACT_ID + "=" + aID);
            selection.append(" AND " + Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE
                + "'");
            String[] projection = { StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME };
            try {
                cursor = mContext.getContentResolver().query(Data.CONTENT_URI,
                                                             projection,
                                                             selection.toString(),
                                                             null,
                                                             Data._ID);
            } catch (Exception e) {}
        }
        return cursor;
    }

    /**
     * Company of the first organization row, with id and mimetype passed as selection arguments.
     * It returns "" when there is no row or the query throws, and null when the column itself is
     * null.
     */
    private String getOrganizationForContactId(long aID) {
        String result = "";
        String selection;
        String[] selectionIds = new String[] { String.valueOf(aID),
            Organization.CONTENT_ITEM_TYPE };
        String[] projection = { Organization.COMPANY };
        Cursor cursor = null;
        try {
            selection = String.format("(%s = ?) and (%s = ?)", Data.CONTACT_ID, Data.MIMETYPE);
            cursor = mContext.getContentResolver().query(Data.CONTENT_URI,
                                                         projection,
                                                         selection,
                                                         selectionIds,
                                                         null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
            }
        } catch (Exception e) {} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Ordered by Email.TYPE, so the address returned is the one with the lowest type value. It is
     * "" when there is none or the query throws.
     */
    private String getEmailForContactId(long aID) {
        String result = "";
        String selection;
        String[] selectionIds = new String[] { String.valueOf(aID),
            Email.CONTENT_ITEM_TYPE };
        String[] projection = { Email.DATA };
        Cursor cursor = null;
        try {
            selection = String.format("(%s = ?) and (%s = ?)", Data.CONTACT_ID, Data.MIMETYPE);
            cursor = mContext.getContentResolver().query(Data.CONTENT_URI,
                                                         projection,
                                                         selection,
                                                         selectionIds,
                                                         Email.TYPE);

            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(Email.DATA));
            }
        } catch (Exception e) {} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The mimetype value from EPhoneNumberType is appended directly after " = ", so it must
     * already be a usable SQL literal. It returns null below API 9, for a negative id or when the
     * query throws.
     */
    private Cursor getSipAddressCursorByContactID(long aID) {
        Cursor cursor = null;
        if (aID >= 0) {
            if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
                StringBuilder selection = new StringBuilder();
                selection.append(Phone.CONTACT_ID + "=" + aID);
                selection.append(" AND " + Data.MIMETYPE + " = "
                    + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType());
                String[] projection = { SipAddress.SIP_ADDRESS, SipAddress.TYPE, SipAddress.LABEL };
                try {
                    cursor = mContext.getContentResolver().query(Data.CONTENT_URI,
                                                                 projection,
                                                                 selection.toString(),
                                                                 null,
                                                                 Data._ID);
                } catch (Exception e) {}
            }
        }
        return cursor;
    }

    /**
     * Two steps. The first query walks structured-name rows ordered by contact id and keeps the
     * first data row id seen for each contact. The second query fetches exactly those rows with
     * name and lookup columns, adding phonetic names in phonetic mode. Example: rows (contact 5,
     * data 10), (5, 11), (7, 20) give "10,20". It returns null when no name rows match or the
     * second query fails.
     */
    private Cursor getCursorWithFirstName(String aSearch) {
        Cursor allContacts = null;

        Cursor contactCursor = mContext.getContentResolver().query(Data.CONTENT_URI,
                                                                   new String[] { Data.CONTACT_ID,
                                                                                  Data._ID },
                                                                   aSearch + " AND " + Data.MIMETYPE
                                                                       + "='"
                                                                       + StructuredName.CONTENT_ITEM_TYPE
                                                                       + "'",
                                                                   null,
                                                                   Data.CONTACT_ID
                                                                       + " COLLATE LOCALIZED ASC");
        if (!contactCursor.moveToFirst()) {
            Log.w(LOG_TAG, "No any raw contact found that matches the criterion.");
            if (contactCursor != null) {
                contactCursor.close();
            }
            return allContacts;
        }

        StringBuilder builder = new StringBuilder();

        try {
            long previousID = -1;
            int contactIDIndex = contactCursor.getColumnIndex(Data.CONTACT_ID);
            int rawContactIDIndex = contactCursor.getColumnIndex(Data._ID);
            do {
                long currentID = contactCursor.getLong(contactIDIndex);
                if (currentID != previousID) {
                    // Keeps the Data._ID of the row, one per contact. This works because the
                    // ordering puts all rows of a contact next to each other.
                    builder.append(contactCursor.getLong(rawContactIDIndex)).append(",");
                    previousID = currentID;
                }
            } while (contactCursor.moveToNext());

        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }

        String contactIDs = builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";
        StringBuilder testString = new StringBuilder(Data._ID + " in (" + contactIDs + ")");
        try {
        	String[] projections = null;
        	// Only phonetic mode asks for the phonetic name columns, which
        	// getSimpleContactDataFromBaseContactData reads only in that mode.
        	if (mUsePhoneticNames) {
	            projections = new String[] { Data._ID,
	                Data.CONTACT_ID,
	                Data.RAW_CONTACT_ID,
	                Contacts.DISPLAY_NAME,
	                Contacts.PHOTO_ID,
	                StructuredName.GIVEN_NAME,
	                StructuredName.FAMILY_NAME,
	                StructuredName.PHONETIC_GIVEN_NAME,
	                StructuredName.PHONETIC_FAMILY_NAME,
	                Contacts.LOOKUP_KEY };
        	} else {
        		projections = new String[] { Data._ID,
        				Data.CONTACT_ID,
        				Data.RAW_CONTACT_ID,
        				Contacts.DISPLAY_NAME,
        				Contacts.PHOTO_ID,
        				StructuredName.GIVEN_NAME,
        				StructuredName.FAMILY_NAME,
        				Contacts.LOOKUP_KEY };
        	}
            allContacts = mContext.getContentResolver().query(Data.CONTENT_URI,
                                                              projections,
                                                              aSearch + " AND "
                                                                  + testString
                                                                  + " AND "
                                                                  + Data.MIMETYPE
                                                                  + "='"
                                                                  + StructuredName.CONTENT_ITEM_TYPE
                                                                  + "'",
                                                              null,
                                                              null);

        } catch (Exception e) {

            Log.w(LOG_TAG, "Query failed - " + e);
            if (allContacts != null) {
                allContacts.close();
                allContacts = null;
            }
        }

        return allContacts;
    }

    /**
     * Collects distinct contact ids, then picks the query shape. Below API 11 or in phonetic mode,
     * it uses getCursorWithFirstName with DISPLAY_NAME as the display column. Otherwise it picks a
     * sort-key column from ContactDisplayOrder and queries the Contacts table, dropping columns
     * after each failed attempt. It returns null when the id query fails or finds no rows.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Cursor getCursorBriaContacts_new() {

        Log.d(LOG_TAG, "start");
        boolean atLeast11 = Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB);
        Cursor cursor = null;
        Cursor contactCursor;
        String selection;

        // Collect the distinct contact ids matching the base filter, then query the contact
        // rows with an '_ID IN (...)' filter.
        selection = PhoneNumber.get_WHERE_WITH_NO_FILTER();
        
        // Sorted by data _ID, so contacts enter the id list in the order of their oldest matching
        // data row.
        contactCursor = mContext.getContentResolver().query(mUri,
                                                            new String[] { Data._ID,
                                                                           Data.CONTACT_ID },
                                                            selection,
                                                            null,
                                                            Data._ID);
        if (contactCursor == null) {
            cursorLoaded = true;
            return null;
        }

        if (!contactCursor.moveToFirst()) {
            Log.w(LOG_TAG, "No any raw contact found that matches the criterion.");
            if (contactCursor != null) {
                contactCursor.close();
            }
            cursorLoaded = true;
            return null;
        }

        StringBuilder builder = new StringBuilder();

        try {
        	// The map only records which ids were already seen. Example: contact ids 7, 3, 7
        	// produce "7,3", keeping first-seen order.
        	HashMap<Long, Integer> contactIds = new HashMap<Long, Integer>();
        	
            int contactIDIndex = contactCursor.getColumnIndex(Data.CONTACT_ID);
            do {
                long currentID = contactCursor.getLong(contactIDIndex);
                if (!contactIds.containsKey(currentID)) {
                	contactIds.put(currentID, 0);
                	builder.append(currentID).append(",");
                }
            } while (contactCursor.moveToNext());

        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }

        String contactIDs = "";
        if (builder.length() > 0) {
            contactIDs = builder.substring(0, builder.length() - 1);
        }
        // At least one id is always present here, because the moveToFirst check above has already
        // returned for an empty cursor.
        StringBuilder testString = new StringBuilder(Contacts._ID + " in (" + contactIDs + ")");
        Log.d(LOG_TAG, "mSettingsCtrl.getInt(ESetting.ContactSortOrder): " + mSettingsCtrl.getInt(ESetting.ContactSortOrder));

        if (!Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)) {
            mDisplayColumn = Contacts.DISPLAY_NAME;
            cursor = getCursorWithFirstName(Data.CONTACT_ID + " in (" + contactIDs + ")");
            cursorLoaded = true;
            return cursor;
        }

        if (mUsePhoneticNames) {
            mDisplayColumn = Contacts.DISPLAY_NAME;
            cursor = getCursorWithFirstName(Data.CONTACT_ID + " in (" + contactIDs + ")");
            return cursor;
        }
        
        // A setting of 1 shows the primary sort key as the display name; any other value shows the
        // alternative key.
        if (mSettingsCtrl.getInt(ESetting.ContactDisplayOrder) == 1)
            mDisplayColumn = Contacts.SORT_KEY_PRIMARY;
        else
            mDisplayColumn = Contacts.SORT_KEY_ALTERNATIVE;

        String[] projection;
        if (cursor == null && atLeast11) {

            // The first projection still includes Data columns. If the Contacts table rejects it,
            // the next attempt drops CONTACT_ID, and the last one also drops RAW_CONTACT_ID.
            projection = new String[] { Data.CONTACT_ID,
                Data.RAW_CONTACT_ID,
                Data._ID,
                Contacts.DISPLAY_NAME,
                Contacts.PHOTO_ID,
                Contacts.SORT_KEY_PRIMARY,
                Contacts.SORT_KEY_ALTERNATIVE,
                Contacts.LOOKUP_KEY };
            try {
                cursor = mContext.getContentResolver().query(Contacts.CONTENT_URI,
                                                             projection,
                                                             testString.toString(),
                                                             null,
                                                             null);

            } catch (Exception e) {
                Log.w(LOG_TAG, "Query failed1 - " + e);
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        if (cursor == null && atLeast11) {

            projection = new String[] { Data.RAW_CONTACT_ID,
                Data._ID,
                Contacts.DISPLAY_NAME,
                Contacts.PHOTO_ID,
                Contacts.SORT_KEY_PRIMARY,
                Contacts.SORT_KEY_ALTERNATIVE,
                Contacts.LOOKUP_KEY };
            try {
                cursor = mContext.getContentResolver().query(Contacts.CONTENT_URI,
                                                             projection,
                                                             testString.toString(),
                                                             null,
                                                             null);

            } catch (Exception e) {

                Log.w(LOG_TAG, "Query failed2 - " + e);
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        if (cursor == null && atLeast11) {

            // Data._ID and Contacts._ID are the same "_id" column, so even this smallest
            // projection lets later code read the contact id through Contacts._ID.
            projection = new String[] { Data._ID,
                Contacts.DISPLAY_NAME,
                Contacts.PHOTO_ID,
                Contacts.SORT_KEY_PRIMARY,
                Contacts.SORT_KEY_ALTERNATIVE,
                Contacts.LOOKUP_KEY };
            try {
                cursor = mContext.getContentResolver().query(Contacts.CONTENT_URI,
                                                             projection,
                                                             testString.toString(),
                                                             null,
                                                             null);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Query failed3 - " + e);
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        cursorLoaded = true;
        Log.d(LOG_TAG, "finish");
        return cursor;
    }

    /**
     * Returns one contact id per SIP-address row with a non-empty display name, ordered by contact
     * id, so duplicates are possible. It is null below API 9 and an empty list when the query
     * fails or finds nothing.
     */
    private ArrayList<Integer> getSipAddressCursor() {
        Cursor sipAddressCursor = null;
        ArrayList<Integer> conIDs = new ArrayList<Integer>();
        if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
            StringBuilder selection = new StringBuilder();
            selection.append(Data.MIMETYPE + " = "
                + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType());
            selection.append(" AND (" + Contacts.DISPLAY_NAME + " IS NOT NULL)");
            selection.append(" AND (" + Contacts.DISPLAY_NAME + "<> '')");
            String[] projection = { SipAddress.SIP_ADDRESS, Data.CONTACT_ID };
            try {
                sipAddressCursor = mContext.getContentResolver().query(Data.CONTENT_URI,
                                                                       projection,
                                                                       selection.toString(),
                                                                       null,
                                                                       Data.CONTACT_ID);
            } catch (Exception e) {}
            if (sipAddressCursor != null && sipAddressCursor.moveToFirst()) {
                conIDs.add(sipAddressCursor.getInt(sipAddressCursor.getColumnIndex(Data.CONTACT_ID)));
                while (sipAddressCursor.moveToNext()) {
                    conIDs.add(sipAddressCursor.getInt(sipAddressCursor
                        .getColumnIndex(Data.CONTACT_ID)));
                }
                sipAddressCursor.close();
                sipAddressCursor = null;
            }

            if (sipAddressCursor != null) {
                sipAddressCursor.close();
            }
        } else {
            return null;
        }
        return conIDs;
    }

    /**
     * Converts every cursor row into a list entry. Above API 17 it also appends contacts that have
     * local softphones or SIP addresses and are not listed yet. The result is sorted by the
     * primary sort key when ContactSortOrder is 1 and by the alternative key otherwise. In
     * phonetic mode there are three separately sorted buckets, concatenated as kana-initial
     * phonetic keys, other phonetic keys and contacts without phonetic names.
     */
    private ArrayList<ContactData> convertCursorToList(Cursor aCursor) {
        Log.d(LOG_TAG, "convertCursorToList start");
        ArrayList<ContactData> lList = new ArrayList<ContactData>();
        ArrayList<ContactData> lPhonetic = new ArrayList<ContactData>();
        ArrayList<ContactData> lAlphaPhonetic = new ArrayList<ContactData>();
        ArrayList<ContactData> lNoPhonetic = new ArrayList<ContactData>();


        if (aCursor != null && !aCursor.isClosed() && aCursor.moveToFirst()) {

            ContactData baseContact = getSimpleContactDataFromBaseContactData(aCursor, null);
            if (mUsePhoneticNames) {
                if (baseContact.getHasPhoneticName()) {
                	// Taking the first character is safe because the phonetic flag is set only
                	// together with a non-empty primary sort key.
                	if (!HIRAGANA.contains(baseContact.getSortKeyPrimary().substring(0,1)) 
                			&& !KATAKANA.contains(baseContact.getSortKeyPrimary().substring(0,1))
                			&& !HANKAKU_KANA.contains(baseContact.getSortKeyPrimary().substring(0,1))) {
                        lAlphaPhonetic.add(baseContact);
                	} else {
                    	lPhonetic.add(baseContact);
                	}
                } else
                	lNoPhonetic.add(baseContact);
                    
            } else
                lList.add(baseContact);
            while (aCursor.moveToNext()) {

                baseContact = getSimpleContactDataFromBaseContactData(aCursor, null);
                if (mUsePhoneticNames) {
                    if (baseContact.getHasPhoneticName()) {
                    	if (!HIRAGANA.contains(baseContact.getSortKeyPrimary().substring(0,1)) 
                    			&& !KATAKANA.contains(baseContact.getSortKeyPrimary().substring(0,1))
                    			&& !HANKAKU_KANA.contains(baseContact.getSortKeyPrimary().substring(0,1))) {
                            lAlphaPhonetic.add(baseContact);
                    	} else {
                    		lPhonetic.add(baseContact);
                    	}
                    } else
                    	lNoPhonetic.add(baseContact);
                } else
                    lList.add(baseContact);
            }
        }

        if (Utils.isCompatible(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            int[] softPhoneContactIds = loadSoftPhoneNumbers();
            if (softPhoneContactIds != null) {
                for (int i = 0; i < softPhoneContactIds.length; i++) {
                    // Each id costs several provider queries. A contact that no longer exists
                    // gives null and is skipped.
                    ContactData cd = getContactById(softPhoneContactIds[i]);
                    if (cd != null && !lList.contains(cd) && !lPhonetic.contains(cd) && !lAlphaPhonetic.contains(cd) && !lNoPhonetic.contains(cd)) {
                        boolean alreadyExists = false;
                        for (ContactData fromlist : lList) {
                            if (fromlist.getId() == cd.getId()) {
                                alreadyExists = true;
                            }
                        }
                        for (ContactData fromlist : lPhonetic) {
                            if (fromlist.getId() == cd.getId()) {
                                alreadyExists = true;
                            }
                        }
                        for (ContactData fromlist : lAlphaPhonetic) {
                            if (fromlist.getId() == cd.getId()) {
                                alreadyExists = true;
                            }
                        }
                        for (ContactData fromlist : lNoPhonetic) {
                            if (fromlist.getId() == cd.getId()) {
                                alreadyExists = true;
                            }
                        }
                        if (!alreadyExists) {
                            // Appended contacts get their sort keys from their names: display name
                            // as the primary key, and "Last, First" as the alternative key when a
                            // last name exists, otherwise the display name.
                            cd.setSortKeyPrimary(cd.getDisplayName());
                            if (cd.getLastName() != null && !cd.getLastName().isEmpty())
                                cd.setSortKeyAlternative(cd.getLastName() + ", " + cd.getFirstName());
                            else
                                cd.setSortKeyAlternative(cd.getDisplayName());
                            if (mUsePhoneticNames) {
                                if (cd.getHasPhoneticName()) {
                                	if (!HIRAGANA.contains(cd.getSortKeyPrimary().substring(0,1)) 
                                			&& !KATAKANA.contains(cd.getSortKeyPrimary().substring(0,1))
                                			&& !HANKAKU_KANA.contains(cd.getSortKeyPrimary().substring(0,1))) {
                                        lAlphaPhonetic.add(cd);
                                	} else {
                                		lPhonetic.add(cd);
                                	}
                                } else {
                                	lNoPhonetic.add(cd);
                                }
                            }
                            else
                                lList.add(cd);
                        }
                    }
                }
                Log.d(LOG_TAG, "convertCursorToList() - close database");
            }

            // A null result, below API 9, skips the SIP pass; repeated ids are filtered by the
            // duplicate checks.
            ArrayList<Integer> sipAddressConIDs = getSipAddressCursor();
            if (sipAddressConIDs != null) {
                int tempInt = 0;
                for (tempInt = 0; tempInt < sipAddressConIDs.size(); tempInt++) {
                    ContactData cd = getContactById(sipAddressConIDs.get(tempInt));
                    if (cd != null && !lList.contains(cd) && !lPhonetic.contains(cd) && !lAlphaPhonetic.contains(cd) && !lNoPhonetic.contains(cd)) {
                        boolean alreadyExists = false;
                        for (ContactData fromlist : lList) {
                            if (fromlist.getId() == cd.getId()) {
                                alreadyExists = true;
                            }
                        }
                        for (ContactData fromlist : lPhonetic) {
                            if (fromlist.getId() == cd.getId()) {
                                alreadyExists = true;
                            }
                        }
                        for (ContactData fromlist : lAlphaPhonetic) {
                            if (fromlist.getId() == cd.getId()) {
                                alreadyExists = true;
                            }
                        }
                        for (ContactData fromlist : lNoPhonetic) {
                            if (fromlist.getId() == cd.getId()) {
                                alreadyExists = true;
                            }
                        }
                        if (!alreadyExists) {
                            cd.setSortKeyPrimary(cd.getDisplayName());
                            if (cd.getLastName() != null && !cd.getLastName().isEmpty())
                                cd.setSortKeyAlternative(cd.getLastName() + ", " + cd.getFirstName());
                            else
                                cd.setSortKeyAlternative(cd.getDisplayName());
                            if (mUsePhoneticNames) {
                                if (cd.getHasPhoneticName()) {
                                	if (!HIRAGANA.contains(cd.getSortKeyPrimary().substring(0,1)) 
                                			&& !KATAKANA.contains(cd.getSortKeyPrimary().substring(0,1))
                                			&& !HANKAKU_KANA.contains(cd.getSortKeyPrimary().substring(0,1))) {
                                        lAlphaPhonetic.add(cd);
                                	} else {
                                    	lPhonetic.add(cd);
                                	}
                                }
                            	else
                                	lNoPhonetic.add(cd);
                            } else
                                lList.add(cd);
                        }
                    }
                }
                Log.d(LOG_TAG, "convertCursorToList() - close database 2");
            }
        }
        Log.d(LOG_TAG, "convertCursorToList list created");
        if (mUsePhoneticNames) {
        	Log.d(LOG_TAG, "convertCursorToList lPhonetic.size(): " + lPhonetic.size());
        	Log.d(LOG_TAG, "convertCursorToList lAlphaPhonetic.size(): " + lAlphaPhonetic.size());
        	Log.d(LOG_TAG, "convertCursorToList lNoPhonetic.size(): " + lNoPhonetic.size());
        	
        	// Each bucket is sorted only when it has more than one entry; the comparison then
        	// picks the sort key through ContactSortOrder.
        	if (lPhonetic.size() > 1)
        		sortContactsList(lPhonetic, 0, lPhonetic.size()-1, (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1));
        	
        	if (lAlphaPhonetic.size() > 1)
        		sortContactsList(lAlphaPhonetic, 0, lAlphaPhonetic.size()-1, (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1));
        	
        	if (lNoPhonetic.size() > 1)
        		sortContactsList(lNoPhonetic, 0, lNoPhonetic.size()-1, (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1));

        	// The bucket order fixes the display order: kana-initial phonetic names first, then
        	// other phonetic names, then contacts without phonetic names.
        	lList.addAll(lPhonetic);
        	lList.addAll(lAlphaPhonetic);
        	lList.addAll(lNoPhonetic);
        	Log.d(LOG_TAG, "convertCursorToList lList.size(): " + lList.size());
        } else {
        	Log.d(LOG_TAG, "convertCursorToList lList.size(): " + lList.size());
        	if (lList.size() > 1)
        		sortContactsList(lList, 0, lList.size()-1, (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1));
        }
        	
        return lList;
    }
    
    /**
     * Top-down merge sort over the inclusive range start..end. Example: 0..4 splits into 0..2 and
     * 3..4. The boolean argument chooses the key to compare. Entries with equal keys may swap,
     * because the merge takes the right-half entry on ties.
     */
    private void sortContactsList(List<ContactData> list, int start, int end, boolean ascending) {
		if (start < end) {
			int mid = start + (end - start) / 2;
			sortContactsList(list, start, mid, ascending);
			sortContactsList(list, mid + 1, end, ascending);
			sort(list, start, mid, end, ascending);
		}
	}
	
	/**
	 * Merges two adjacent sorted runs, comparing case-insensitively. A null key sorts before any
	 * non-null key, and when both are null the left entry is taken. Example: left [a, c] and right
	 * [b, d] fill the buffer with a, b, c; d is already in its final slot.
	 */
	private void sort(List<ContactData> list, int start, int mid, int end, boolean sortPrimary) {
		ArrayList<ContactData> tempArray = new ArrayList<ContactData>();
		int i = start, j = mid + 1;
		
		while (i <= mid && j <= end) { 
			int compare;
			if (sortPrimary) {
				if (list.get(i).getSortKeyPrimary() == null) {
					compare = -1;
				} else if (list.get(j).getSortKeyPrimary() == null) {
					compare = 1;
				} else {
					compare = list.get(i).getSortKeyPrimary().compareToIgnoreCase(list.get(j).getSortKeyPrimary());
				}
				if (compare < 0) {
					tempArray.add(list.get(i));
					i++;
				} else if (compare >= 0) {
					tempArray.add(list.get(j));
					j++;
				}
			} else {
				if (list.get(i).getSortKeyAlternative() == null) {
					compare = -1;
				} else if (list.get(j).getSortKeyAlternative() == null) {
					compare = 1;
				} else {
					compare = list.get(i).getSortKeyAlternative().compareToIgnoreCase(list.get(j).getSortKeyAlternative());
				}
				if (compare < 0) {
					tempArray.add(list.get(i));
					i++;
				} else if (compare >= 0) {
					tempArray.add(list.get(j));
					j++;
				}
			}
		}
		
		while (i <= mid) tempArray.add(list.get(i++));
		
		// Right-half entries left over are already in place at the end of the range, so only the
		// merged buffer is copied back from start.
		for (int k = 0; k < tempArray.size(); k++) {
			list.set(start + k, tempArray.get(k));
		}
	}

    /**
     * Without ShowUriDomain, anything from an '@' that is not the first character is removed, so
     * "user@host" becomes "user". The trimmed number goes to a PhoneLookup filter query, and the
     * Data-table query is used when that fails. Blank input gives null.
     */
    private Cursor getCursorByNumber(String aPhoneNumber) {
        boolean showUri = mSettingsCtrl.getBool(ESetting.ShowUriDomain);
        if (!showUri) {
            int charIndex = aPhoneNumber.indexOf("@");
            if (charIndex > 0) {
                aPhoneNumber = (String)aPhoneNumber.subSequence(0, charIndex);
            }

        }

        Cursor cursor = null;

        Log.d(LOG_TAG, "getCursorByNumber " + aPhoneNumber);
        if (aPhoneNumber != null && aPhoneNumber.trim().length() > 0) {
            aPhoneNumber = aPhoneNumber.trim();
            Uri filterUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(aPhoneNumber));
            ContentResolver cr = mContext.getContentResolver();
            String[] projectionBasic = { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME };

            try {
                cursor = cr.query(filterUri, projectionBasic, null, null, null);

            } catch (Exception e) {

                cursor = null;
            }

            if (cursor == null) {
                cursor = getDataCursorByPhoneNumber(mContext, aPhoneNumber);
            }
        }

        return cursor;
    }

    /**
     * These helpers notify on the calling thread. Callers that run off the main thread wrap them
     * in Threading.executeOnMainThread.
     */
    private void fireOnContactListChanged() {
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            public void execute(IContactsCtrlObserver aObserver) {
                aObserver.onContactListChanged();
            }
        });
    }

    private void fireOnContactsLoaded() {
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            public void execute(IContactsCtrlObserver aObserver) {
                aObserver.onContactsLoaded();
            }
        });
    }

    private void fireOnPhoneNumberListUpdated() {
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            public void execute(IContactsCtrlObserver aObserver) {
                aObserver.onPhoneNumberListUpdated();
            }
        });
    }

    private void fireOnContactDeleted() {
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            public void execute(IContactsCtrlObserver aObserver) {
                aObserver.onContactDeleted();
            }
        });
    }

    @Override
    public String getPhoneTypeForNumber(String aPhoneNumber, int aContactID) {
        ContactData cd = getContactById(aContactID);

        String result = "";
        ContactFullInfo contactFullInfo = new ContactFullInfo(cd);
        List<PhoneNumber> phones = new ArrayList<PhoneNumber>();

        for (PhoneNumber phone : contactFullInfo.getPhones()) {

            if (phone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) {
                phones.add(phone);
            }
        }
        for (PhoneNumber softphone : contactFullInfo.getSoftphones()) {
            phones.add(softphone);
        }
        if (!TextUtils.isEmpty(contactFullInfo.getSipAddress())) {
            PhoneNumber sip = new PhoneNumber();
            sip.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
            sip.setSubType(0);
            sip.setNumber(contactFullInfo.getSipAddress());
            phones.add(sip);
        }
        if (aPhoneNumber.contains("@")) {
            for (int i = 0; i < phones.size(); i++) {
                PhoneNumber phoneNumber = phones.get(i);
                if (!TextUtils.isEmpty(phoneNumber.getNumber())
                    && aPhoneNumber.equals(phoneNumber.getNumber())) {
                    return phones.get(i).getSubTypeString();
                }
            }
            return result;
        }
        IPhoneCtrlEvents phoneCtrlEvents = (IPhoneCtrlEvents)mController.getPhoneCtrl()
            .getEvents();
        // The input is normalised only once, outside the loop. Each stored number is normalised
        // the same way inside the loop.
        aPhoneNumber = phoneCtrlEvents
            .getFormattedNumber(aPhoneNumber, true);
        aPhoneNumber = Validator.getSanitizedPhoneNumber(aPhoneNumber);

        for (int i = 0; i < phones.size(); i++) {
            PhoneNumber phoneNumber = phones.get(i);
            if (!TextUtils.isEmpty(phoneNumber.getNumber())) {
                String savedPhone = phoneNumber.getNumber();
                savedPhone = phoneCtrlEvents.getFormattedNumber(savedPhone, true);
                savedPhone = Validator.getSanitizedPhoneNumber(savedPhone);

                if (aPhoneNumber.equals(savedPhone)) {
                    return phones.get(i).getSubTypeString();
                }
            }
        }
        return result;
    }
    
    /**
     * Fills the given list after clearing it, or a new list when none is given, with one entry per
     * non-empty phone row in _ID order. It returns null, leaving the given list untouched, when
     * the phone query failed.
     */
    private List<PhoneNumber> getPhoneNumbersForContactID(long aID, List<PhoneNumber> aPhoneNumbers) {
        List<PhoneNumber> result = null;
        Cursor cursor = getPhoneCursorByContactID(aID);

        if (cursor == null) {
        	Log.e(LOG_TAG, " Cursor null!");
            return result;
        }

        if (aPhoneNumbers == null) {
            result = new ArrayList<PhoneNumber>();
        } else {
            aPhoneNumbers.clear();
            result = aPhoneNumbers;
        }

        try {
        	int idId = cursor.getColumnIndex(Phone._ID);
            int typeId = cursor.getColumnIndex(Phone.TYPE);
            int numberId = cursor.getColumnIndex(Phone.NUMBER);
            int labelId = cursor.getColumnIndex(Phone.LABEL);
    
            while (cursor.moveToNext()) {
                String number = cursor.getString(numberId);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
    
                int type = cursor.getInt(typeId);
                long id = cursor.getLong(idId);
    
                // A type of 0 is Phone.TYPE_CUSTOM, the only type whose meaning is carried by the
                // label column.
                String label = type == 0 ? cursor.getString(labelId) : null;
                result.add(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, type, number, false, label, id));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public void resortList() {
        {
            if (mUpdateComplete) {
                Log.d(LOG_TAG, "resortList()");
                if (mContactsCursor != null)
                    mContactsCursor.close();
                mContactsCursor = null;
                new ContactAsyncTask().execute("");
                mUpdateComplete = false;
            } else {
                Log.d(LOG_TAG, "Contacts currently being updated, update again when completed" );
                mContactChanged = true;
            }
        }
    }

    @Override
    public void updateContactsInBackground() {
        if (mUpdateComplete) {
            cursorLoaded = false;
            new ContactAsyncTask().execute("");
            mUpdateComplete = false;
        } else {
            Log.d(LOG_TAG, "updateContactsInBackground::Contacts currently being updated, update again when completed");
            mContactChanged = true;
        }
    }

    @Override
    public void onContactsChange() {
        if (mUpdateComplete) {
            Log.d(LOG_TAG, "Contacts changed, update cursor");
            if (mContactsCursor != null) {
                mContactsCursor.close();
            }
            mContactsCursor = null;
            new ContactAsyncTask().execute("");
            mUpdateComplete = false;
        } else {
            Log.d(LOG_TAG, "Contacts currently being updated, update again when completed" );
            mContactChanged = true;
        }
    }

    /**
     * Runs a load on a background thread: it picks the naming mode, cancels an unfinished LoadTask
     * and stops the photo loader so it does not index into a list that is about to be replaced,
     * then returns getCursorBriaContacts' cursor. Completion queues photos and hands the cursor to
     * handleContactsUpdated.
     */
    private class ContactAsyncTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {
        	// While the app is locked nothing is loaded, and onPostExecute below resets the update
        	// flags.
        	if (MdmUtils.isAppLocked()) {
        		return null;
        	}
        	
            mUpdateInProgress = true;
            
            // if Kindle use phonetic sorting no matter the target setting
            if ((Utils.getDevice().getModel() == Device.EModel.KindleFireHDX89_3rdGen) ||
            		(Utils.getDevice().getModel() == Device.EModel.KindleFireHDX7_3rdGen)) {
                // These two device models always use phonetic sorting, whatever the setting says.
                mUsePhoneticNames = true;
            } else {
                mUsePhoneticNames = mSettingsCtrl.getBool(ESetting.UsePhoneticSorting);
            }
            Log.d(LOG_TAG, "ContactAsyncTask doInBackground started");
            if (mTask != null && mTask.getStatus() != Status.FINISHED) {
                mTask.cancel(true);
            }

            // Stopping the loader under the controller monitor keeps startThread from attaching
            // work to the thread being discarded. The loader starts again after loading.
            synchronized (ContactsController_new.this) {
                if (mLoadContactPhotoThread != null) {
                    Log.d(LOG_TAG,
                        "Stop Photo Loading thread on contact loading. Restart after loading finished");
                    mLoadContactPhotoThread.setShouldStopThread(true);
                    mLoadContactPhotoThread.interrupt();
                    mLoadContactPhotoThread.clearQueue();
                    mLoadContactPhotoThread = null;
                }
            }

            return getCursorBriaContacts(params[0]);
        }

        @Override
        protected void onPostExecute(final Cursor result) {
            if (MdmUtils.isAppLocked()) {
                mUpdateInProgress = false;
                mUpdateComplete = true;
                return;
            }
            // The background part found the app locked and loaded nothing; it is unlocked now, so
            // the load runs again.
            if (mContacts == null) {
                mUpdateComplete = true;
                updateContactsInBackground();
                return;
            }

            Threading.executeOnMainThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(LOG_TAG, "ContactAsyncTask - onPostExecute started");
                    // The tablet app decodes the first photos synchronously here; phones hand the
                    // first 100 positions to the background loader.
                    if (Utils.isTabletApp()) {
                        fillCacheMapForFirstNContacts();
                    } else {
                        // Load photos for the first contacts in the list
                        loadPhotos(-1);
                    }
                    mUpdateInProgress = false;
                    handleContactsUpdated(result);
                }

            });
        }
    }

    /**
     * Rebuilds the phone trie and its maps off the main thread, then tells observers on the main
     * thread that the number list changed. Clearing the field at the end allows the next contact
     * update to start another rebuild.
     */
    private class PhoneNumberAsyncTask extends AsyncTask<Void, Void, Void> {

        private long startTime;

        @Override
        protected Void doInBackground(Void... params) {
        	if (MdmUtils.isAppLocked()) {
        		return null;
        	}

            Log.d(LOG_TAG, "PhoneNumberAsyncTask doInBackground started");
            startTime = new Date().getTime();
            getPhoneNumbers();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	if (MdmUtils.isAppLocked()) {
        		return;
        	}
            Log.d(LOG_TAG, "PhoneNumberAsyncTask Finished. Took " + (new Date().getTime() - startTime));

            Threading.executeOnMainThread(new Runnable() {

                @Override
                public void run() {
                    fireOnPhoneNumberListUpdated();
                }
            });
            mPhoneNumberAsyncTask = null;
        }
    }

    /**
     * If changes arrived during the load, this result is discarded: its cursor, which is also
     * mContactsCursor, is closed and a fresh load starts. Otherwise the cursor is published,
     * observers are notified, the update is marked complete and a phone-number rebuild starts
     * unless one is already pending.
     */
    private void handleContactsUpdated(Cursor result) {
        if (mContactChanged) {
            Log.d(LOG_TAG, "handleContactsUpdated::Contacts changed during AsyncTask, update cursor again");
            if (mContactsCursor != null) {
                mContactsCursor.close();
            }
            mContactsCursor = null;
            new ContactAsyncTask().execute("");
            mUpdateComplete = false;
            mContactChanged = false;
            return;
        } else {
            Log.d(LOG_TAG, "handleContactsUpdated, notify contacts change" );
            mContactsCursor = result;
            notifyOnContactsChange();
            mUpdateComplete = true;
            cursorLoaded = true;
            if (mPhoneNumberAsyncTask == null) {
                mPhoneNumberAsyncTask = new PhoneNumberAsyncTask().execute();
            }
        }
    }

    /**
     * Data rows of the phone or SIP mimetype, with DATA1 to DATA4 and MIMETYPE so getPhoneNumbers
     * can tell them apart. It returns null when the query fails.
     */
    private Cursor loadPhoneNumbers() {
        Cursor result = null;

        String where = "(" + Data.MIMETYPE + " = " + PhoneNumber.EPhoneNumberType.ePhoneNumber.getPhoneNumberType()
            + ") OR (" + Data.MIMETYPE + " = "
            + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType() + ")";
        Uri uri = Uri.withAppendedPath(Data.CONTENT_URI, "");
        String[] projection = new String[] { Data._ID,
            Data.CONTACT_ID,
            Data.DATA1,
            Data.DATA2,
            Data.DATA3,
            Data.DATA4,
            Data.MIMETYPE };

        try {
            result = mContext.getContentResolver().query(uri, projection, where, null, null);
        } catch (Exception e) {}

        if (result == null) {
            Log.d(LOG_TAG, "loadPhoneNumbers, Cursor is null");
        }

        return result;
    }

    /**
     * The softphone database returns contact ids as one comma-separated string, for example "4,9",
     * which becomes [4, 9]. It returns null when the string is empty. The database is closed
     * before returning.
     */
    private int[] loadSoftPhoneNumbers() {
        int[] result = null;
        ContactsDB db = new ContactsDB(mContext);
        String userIds = db.getUserIdsWithSoftphones();
        if (!userIds.isEmpty()) {
            String[] stringIds = userIds.split(",");
            result = new int[stringIds.length];
            for (int i = 0; i < stringIds.length; i++) {
                result[i] = Integer.parseInt(stringIds[i]);
            }
        }
        Log.d(LOG_TAG, "loadSoftPhoneNumbers() - close database");
        db.close();
        return result;
    }

    /**
     * Builds the new trie and all four maps in temporaries, then assigns them. The first source is
     * provider phone and SIP rows; the second is local softphones, where entries of contacts that
     * no longer exist are deleted from the database instead of being added. A null provider cursor
     * leaves the previous trie and maps in place.
     */
    private void getPhoneNumbers() {
        Cursor cursor = loadPhoneNumbers();
        c_vector_long dataIDs = new c_vector_long();
        c_vector_char phoneNumbers = new c_vector_char();
        c_vector_int types = new c_vector_int();

        if (cursor == null) {
            Log.d(LOG_TAG, "sortPhoneNumbers, Cursor is null");
            return;
        }

        int dataIDId = cursor.getColumnIndex(Data._ID);
        int contactIDId = cursor.getColumnIndex(Data.CONTACT_ID);
        int phoneNumberId = cursor.getColumnIndex(Data.DATA1);
        int typeId = cursor.getColumnIndex(Data.DATA2);
        int labelId = cursor.getColumnIndex(Data.DATA3);
        int accountId = cursor.getColumnIndex(Data.DATA4);
        int mimeTypeId = cursor.getColumnIndex(Data.MIMETYPE);

        LongSparseArray<Integer> tempPhoneDataIDToContactID = new LongSparseArray<Integer>();
        SparseArray<ArrayList<Long>> tempContactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
        LongSparseArray<Integer> tempPhoneDataIDToSubtype = new LongSparseArray<Integer>();
        LongSparseArray<String> tempPhoneDataIDToLabel = new LongSparseArray<String>();

        while (cursor.moveToNext()) {
            long dataID = cursor.getLong(dataIDId);
            int contactID = cursor.getInt(contactIDId);
            String phoneNumber = cursor.getString(phoneNumberId);
            int type = cursor.getInt(typeId);
            String label = cursor.getString(labelId);
            // Rows of other mimetypes may carry an additional number in DATA4
            String accountType = cursor.getString(accountId);
            String mimeType = cursor.getString(mimeTypeId);

            // && binds tighter than ||, so a row is mapped when DATA1 is non-empty, or when DATA4
            // is non-empty on a row that is not a phone row.
            if (!TextUtils.isEmpty(phoneNumber)
                || !TextUtils.isEmpty(accountType) && !mimeType.equals("vnd.android.cursor.item/phone_v2")) {
                tempPhoneDataIDToContactID.put(dataID, contactID);

                ArrayList<Long> contactDataIDs = tempContactIDToPhoneDataID.get(contactID);
                if (contactDataIDs == null) {
                    contactDataIDs = new ArrayList<Long>(1);
                    tempContactIDToPhoneDataID.put(contactID, contactDataIDs);
                }
                contactDataIDs.add(dataID);
                tempPhoneDataIDToSubtype.put(dataID, type);
                if (!TextUtils.isEmpty(label)) {
                    tempPhoneDataIDToLabel.put(dataID, label);
                }
            }

            // Rows with an empty number are passed along too; addPhoneNumber ignores empty
            // strings.
            addPhoneNumber(phoneNumber, dataID, dataIDs, phoneNumbers, types);
            
            // For phone rows DATA4 is only another form of the same number
            if (!mimeType.equals("vnd.android.cursor.item/phone_v2"))
            	addPhoneNumber(accountType, dataID, dataIDs, phoneNumbers, types);
        }

        ContactsDB db = new ContactsDB(mContext);
        ArrayList<ContactDataPhoneNumberPair> softPhones = null;
        try {
            softPhones = db.getAllSoftphones();

            for (int i = 0; i < softPhones.size(); i++) {
                ContactDataPhoneNumberPair sp = softPhones.get(i);
                String phoneNumber = sp.phoneNumber.getNumber();
                long dataID = sp.phoneNumber.getDataId();
                int contactID = sp.contactData.getId();

                // check if the user has been removed
                if (getContactById(contactID) == null) {
                    db.deleteAllSoftphonesForUser(contactID);
                    db.deleteExtension(contactID);
                } else {
                    if (TextUtils.isEmpty(phoneNumber)) {
                        continue;
                    }
                    tempPhoneDataIDToContactID.put(dataID, contactID);

                    ArrayList<Long> contactDataIDs = tempContactIDToPhoneDataID.get(contactID);
                    if (contactDataIDs == null) {
                        contactDataIDs = new ArrayList<Long>(1);
                        tempContactIDToPhoneDataID.put(contactID, contactDataIDs);
                    }
                    contactDataIDs.add(dataID);
                    tempPhoneDataIDToSubtype.put(dataID, sp.phoneNumber.getSubType());
                    if (!TextUtils.isEmpty(sp.phoneNumber.getSubtypeLabel())) {
                        tempPhoneDataIDToLabel.put(dataID, sp.phoneNumber.getSubtypeLabel());
                    }
                    addPhoneNumber(phoneNumber, dataID, dataIDs, phoneNumbers, types);
                }
            }
        } finally {
            Log.d(LOG_TAG, "getPhoneNumbers() - close database - " + phoneNumbers.size());
            db.close();

            cursor.close();
        }

        TrieWrapperWrapper phoneNumbersTry = new TrieWrapperWrapper();
        phoneNumbersTry.set(dataIDs, phoneNumbers, phoneNumbers, types);
        // Assigned in this order right after the build, so the trie and the maps come from the
        // same run.
        mPhoneNumbers = phoneNumbersTry;
        mPhoneDataIDToContactID = tempPhoneDataIDToContactID;
        mContactIDToPhoneDataID = tempContactIDToPhoneDataID;
        mPhoneDataIDToSubtype = tempPhoneDataIDToSubtype;
        mPhoneDataIDToLabel = tempPhoneDataIDToLabel;
    }

    /**
     * Adds several forms of one number to three parallel vectors; each form appends its data id,
     * text and type tag so that indices stay aligned. Type 1 is the raw number. A parsed number
     * adds 2 formatted, 4 lookup form, 8 country code with national number, 16 national number, 32
     * subscriber number, and 64 extension alone when present; forms 8 to 32 end with "X" plus the
     * extension. An unparsed number adds its sanitised digits as both 4 and 2. Empty input adds
     * nothing.
     */
    private void addPhoneNumber(String phoneNumber, long dataID, c_vector_long dataIDs, c_vector_char phoneNumbers, c_vector_int typeOfNumber) {

        if (!TextUtils.isEmpty(phoneNumber)) {
            dataIDs.add(dataID);
            phoneNumbers.add(phoneNumber, phoneNumber.length());
            typeOfNumber.add(1);

            IPhoneCtrlEvents phoneCtrlEvents = (IPhoneCtrlEvents)mController.getPhoneCtrl()
                .getEvents();
            PhoneNumberData data = phoneCtrlEvents.getPhoneNumber(phoneNumber);
            if (data != null && data.getCountryCode() > -1) {
                String extension = "";
                if (!TextUtils.isEmpty(data.getExtension()))
                    extension = "X" + data.getExtension();

                String formatted = PhoneNumberUtils.getFormattedNumber(data);
                dataIDs.add(dataID);
                phoneNumbers.add(formatted, formatted.length());
                typeOfNumber.add(2);

                String aLookupNumber = data.getLookupNumber();
                dataIDs.add(dataID);
                phoneNumbers.add(aLookupNumber, aLookupNumber.length());
                typeOfNumber.add(4);

                String countryCodeWithNationalNumber = data.getCountryCode()
                    + data.getNationalSignificantNumber() + extension;
                dataIDs.add(dataID);
                phoneNumbers.add(countryCodeWithNationalNumber,
                    countryCodeWithNationalNumber.length());
                typeOfNumber.add(8);

                String nationalNumber = data.getNationalSignificantNumber() + extension;
                dataIDs.add(dataID);
                phoneNumbers.add(nationalNumber, nationalNumber.length());
                typeOfNumber.add(16);

                String shortNationalNumber = data.getSubscriberNumber() + extension;
                dataIDs.add(dataID);
                phoneNumbers.add(shortNationalNumber, shortNationalNumber.length());
                typeOfNumber.add(32);

                if (!TextUtils.isEmpty(data.getExtension())) {
                    String ext = data.getExtension();
                    dataIDs.add(dataID);
                    phoneNumbers.add(ext, ext.length());
                    typeOfNumber.add(64);
                }
            } else {
                // Example of an unparsed number: "(555) 010-0199" is stored raw as type 1 and as
                // "5550100199" under types 4 and 2.
                String digitsNumber = sanitizeNumber(phoneNumber);
                dataIDs.add(dataID);
                phoneNumbers.add(digitsNumber, digitsNumber.length());
                typeOfNumber.add(4);

                dataIDs.add(dataID);
                phoneNumbers.add(digitsNumber, digitsNumber.length());
                typeOfNumber.add(2);
            }
        }
    }

    /**
     * Removes only '+', space, '-', '(' and ')'. Other characters such as dots, letters or '@' are
     * kept, and input without any of the five characters is returned as is. Example: "+1 (555)
     * 010-0199" becomes "15550100199".
     */
    private String sanitizeNumber(String aNumber) {

        StringBuilder numberBuilder = new StringBuilder(aNumber.length());

        if (aNumber.indexOf("+") >= 0 || aNumber.indexOf(" ") >= 0 || aNumber.indexOf("-") >= 0
            || aNumber.indexOf("(") >= 0 || aNumber.indexOf(")") >= 0) {
            for (int i = 0; i < aNumber.length(); i++) {
                if (aNumber.substring(i, i + 1).compareTo("+") != 0
                    && aNumber.substring(i, i + 1).compareTo(" ") != 0
                    && aNumber.substring(i, i + 1).compareTo("-") != 0
                    && aNumber.substring(i, i + 1).compareTo("(") != 0
                    && aNumber.substring(i, i + 1).compareTo(")") != 0) {
                    numberBuilder = numberBuilder.append(aNumber.substring(i, i + 1));
                }
            }

            aNumber = numberBuilder.toString();
        }
        return aNumber;
    }

    @Override
    public int[] searchContacts(String input) {
        if (mContactDisplayNames == null) {
            return new int[0];
        } else {
            String[] searchTokens = input.trim().toLowerCase(Locale.getDefault()).split("[ ]+");
            int contactCount = mContacts.size();
            boolean[] filter = new boolean[contactCount];
            boolean[] temp = new boolean[contactCount];
            Arrays.fill(filter, true);
            int resultCount = contactCount;

            for (int i = 0; i < searchTokens.length; i++) {
                if (i > 0) {
                    // The first token starts from an all-false array; later tokens reset it.
                    // filter then accumulates the AND of every token's matches.
                    Arrays.fill(temp, false);
                }
                c_vector_long prefix = mContactDisplayNames.prefix(searchTokens[i], 2, -1);
                int size = (int)prefix.size();
                long[] indices = new long[size];
                prefix.getArray(indices);

                for (int k = 0; k < size; k++) {
                    int index = (int)indices[k];
                    // Trie positions at or beyond the current list size are ignored, since the
                    // trie may have been built from a list of a different length.
                    if (index < contactCount) {
                        temp[index] = true;
                    }
                }

                // resultCount drops only when a contact still passing the filter fails this token,
                // so it always equals the number of true entries in filter.
                for (int k = 0; k < contactCount; k++) {
                    if (filter[k] && !temp[k])
                        resultCount--;
                    filter[k] &= temp[k];
                }
            }

            int[] results = new int[resultCount];
            int offset = 0;
            for (int i = 0; i < contactCount && offset < resultCount; i++) {
                if (filter[i])
                    results[offset++] = mContactIds[i];
            }

            return results;
        }
    }

    @Override
    public void requestContactsUpdate(Cursor aCursor) {
        requestContactsUpdate();
    }
    
    /**
     * Starts a LoadTask only when none is running. It clears the search list and the id map first,
     * so getCachedContactById returns null until the task completes.
     */
    public void requestContactsUpdate() {
        Log.d(LOG_TAG, "requestContactsUpdate");
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
            mSearchContacts = null;
            mContactIdToContactData.clear();
            allContactsSentToUI = false;
            mTask = new LoadTask();
            mTask.execute();
        }
    }

    /**
     * doInBackground converts the shared cursor under convertLock, rebuilds the name trie and
     * stages the list in mContactsClone. onPostExecute moves the staged list into mContacts under
     * lock, refills the id map, and either reschedules itself or closes the cursor. Since the
     * conversion walks the cursor to its end, the cursor is normally after its last row by then,
     * so it is closed.
     */
    private class LoadTask extends AsyncTask<Void, Void, List<ContactData>> {

        @Override
        protected List<ContactData> doInBackground(Void... req) {
            List<ContactData> contacts;
            synchronized (convertLock) {
                try {
                    // A conversion failure returns an empty list and leaves the name trie and the
                    // staging list untouched.
                    contacts = convertCursorToList(mContactsCursor);
                } catch (Exception e) {
                    return new ArrayList<ContactData>();
                }

                createDisplayNameTrie(contacts);
            }
            
            if (mContacts != null)
            Log.d("ContactsController_new", "before doInBackground: " + mContacts.size());
            
            if(mContactsClone!=null)
        		mContactsClone.clear();
    		// The staging list is refilled from this run's result, and onPostExecute copies it
    		// into mContacts.
    		mContactsClone = new ArrayList<ContactData>();
    		mContactsClone.addAll(contacts);
    		
            if (mContacts != null)
            Log.d("ContactsController_new", "after doInBackground: " + mContacts.size());

            return contacts;
        }

        @Override
        protected void onCancelled(List<ContactData> result) {
            synchronized(lock) {
            	if (mContacts != null)
            	Log.d("ContactsController_new", "onCancelled: " + mContacts.size());
            	
            	if (mContactsClone != null) {
	                mContactsClone.clear();
	                mContactIdToContactData.clear();
	                if (mContactsCursor != null && !mContactsCursor.isClosed())
	                    mContactsCursor.close();
            	}

            	allContactsSentToUI = true;
            	
            	if (mContacts != null)
            	Log.d("ContactsController_new", "after onCancelled: " + mContacts.size());
            }
        }

        @Override
        protected void onPostExecute(List<ContactData> result) {
        	synchronized (lock) {
                if(mContacts != null) {
                	mContacts.clear();
                } else {
                	mContacts = new ArrayList<ContactData>();
                }
                
        		mContacts.addAll(mContactsClone);
        		for (int i = 0; i < result.size(); i++) {
        		    ContactData contact = result.get(i);
        		    mContactIdToContactData.put(contact.getId(), contact);
        		}
        		
        		Log.d("ContactsController_new", "onPostExecute: " + mContacts.size());
        		
        		if(mContactsClone!=null)
            		mContactsClone.clear();
        		
                if (result.isEmpty()) {
                    allContactsSentToUI = true;
                }

                if (mContactsCursor != null) {
                    if (!mContactsCursor.isClosed() && !mContactsCursor.isAfterLast()) {
                        mTask = new LoadTask();
                        mTask.execute();
                        allContactsSentToUI = false;
                    } else {
                        if (!mContactsCursor.isClosed())
                            mContactsCursor.close();
                        allContactsSentToUI = true;
                    }
                }
                // Posted, so observers get onContactsLoaded after this method has released the
                // lock.
                Threading.executeOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        fireOnContactsLoaded();
                    }
                });
            }
        }
    }

    @Override
    public Collection<? extends ContactData> getContacts() {
    	synchronized(lock) {
    		if (mContacts != null && mPrevContactSize != mContacts.size()) {
    			Log.e(LOG_TAG, "getContacts: " + mContacts.size());
    			mPrevContactSize = mContacts.size();
    		}

    		return mContacts;
    	}
    }

    @Override
    public int getNumberOfContacts() {
        synchronized(lock) {
	        int result = 0;
	        if (mContacts != null) {
	            result = mContacts.size();
	        }
	        return result;
        }
    }

    /**
     * Indexes each space-separated lowercase token of each display name under the contact's list
     * position, tagged as type 2, and records position-to-id in mContactIds. Example: [Ann Lee (id
     * 7)] adds ("ann", 0) and ("lee", 0) with mContactIds[0] = 7. Contacts without a display name
     * keep their position but add no tokens.
     */
    private void createDisplayNameTrie(List<ContactData> aContacts) {
        long start = new Date().getTime();
        c_vector_long dataIDs = new c_vector_long();
        c_vector_char displayNameTokens = new c_vector_char();
        c_vector_int types = new c_vector_int();

        int contactCount = aContacts.size();
        mContactIds = new int[contactCount];
        for (int i = 0; i < contactCount; i++) {
            ContactData contact = aContacts.get(i);
            mContactIds[i] = contact.getId();
            String displayName = contact.getDisplayName();
            if (displayName != null && !TextUtils.isEmpty(displayName)) {
                String[] tokens = displayName.toLowerCase(Locale.getDefault()).split("[ ]+");
                for (int k = 0; k < tokens.length; k++) {
                    if (!TextUtils.isEmpty(tokens[k])) {
                        dataIDs.add(i);
                        displayNameTokens.add(tokens[k], tokens[k].length());
                        types.add(2);
                    }
                }

            }
        }
        TrieWrapperWrapper contactDisplayNames = new TrieWrapperWrapper();
        contactDisplayNames.set(dataIDs, displayNameTokens, displayNameTokens, types);
        mContactDisplayNames = contactDisplayNames;
        
        Log.v(LOG_TAG, "Finished loading display names (" + displayNameTokens.size()
            + "). Took " + (new Date().getTime() - start));
    }

    @Override
    public boolean isCursorLoaded() {
        return cursorLoaded;
    }

    @Override
    public void setCursorLoaded(boolean aBooleanValue) {
        cursorLoaded = aBooleanValue;

    }

    @Override
    public Cursor getExistingCursor() {
        return mContactsCursor;
    }

    @Override
    public void setAllContactsSentToUI(boolean aBoolean) {
        allContactsSentToUI = aBoolean;

    }

    @Override
    public boolean areAllContactsSentToUI() {
        return allContactsSentToUI;
    }

    @Override
    public boolean isUpdateInProgress() {
        return mUpdateInProgress;
    }

    /**
     * add is the mContacts position whose photo should be loaded; remove is the position whose
     * photo should be evicted first, or -1 when nothing should be evicted.
     */
    private static class PhotoQueueItem {
        int add;
        int remove;

        public PhotoQueueItem(int aAdd, int aRemove) {
            add = aAdd;
            remove = aRemove;
        }
    }

    /**
     * Background photo loader. It takes queue items under the controller monitor, loads and evicts
     * photos outside it, and interrupts itself and clears the controller's reference once the
     * queue is empty, so the next startThread creates a fresh thread.
     */
    private class LoadContactPhotoThread extends Thread {
        private ArrayList<PhotoQueueItem> queue;
        private boolean shouldStopThread;

        public LoadContactPhotoThread() {
            queue = new ArrayList<PhotoQueueItem>();
        }

        public void addToQueue(PhotoQueueItem aItem) {
            queue.add(aItem);
            // Adding work resets the stop flag, so a loader that was told to skip items processes
            // the new ones.
            shouldStopThread = false;
        }

        public void addToQueue(PhotoQueueItem[] aItems) {
            for (int i = 0; i < aItems.length; i++) {
                queue.add(aItems[i]);
            }
            shouldStopThread = false;
        }

        /**
         * Synchronized on the controller, the monitor that guards queue removal in run.
         */
        public void clearQueue() {
            synchronized (ContactsController_new.this) {
                if (!queue.isEmpty())
                    queue.clear();
            }
        }

        /**
         * Takes the oldest item first. The caller must hold the controller monitor.
         */
        private PhotoQueueItem getFromQueue() {
            PhotoQueueItem photo;
            if (queue.size() == 0)
                photo = null;
            else {
                photo = queue.get(0);
                queue.remove(0);
            }
            return photo;
        }

        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    PhotoQueueItem photo;
                    synchronized (ContactsController_new.this) {
                        photo = getFromQueue();
                        if (photo == null) {
                            // Interrupting ends the while loop at its next check. The controller's
                            // reference is cleared only if it still points to this thread, which
                            // keeps a replacement thread from being forgotten.
                            interrupt();
                            if (mLoadContactPhotoThread == this)
                                mLoadContactPhotoThread = null;
                        }
                    }
                    // Provider reads happen outside the monitor, so startThread is not blocked
                    // during slow photo loads. Items are skipped while the stop flag is set or the
                    // list is empty.
                    if (photo != null && !shouldStopThread && !mContacts.isEmpty()) {
                        if (photo.remove >= 0) {
                            // Positions refer to the current mContacts. If the list has shrunk,
                            // get throws; the handler below ends the thread, and it is restarted
                            // on the next refresh.
                            ContactData contact = mContacts.get(photo.remove);
                            if (contact != null) {
                                removePhotoFromCache(contact.getId());
                            }
                        }
                        ContactData contact = mContacts.get(photo.add);
                        if (contact != null) {
                            cachePhotoForScroll(contact.getId());
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(LOG_TAG,
                    "Exception during loading photos, clear thread and restart on next refresh");
                interrupt();
                synchronized (ContactsController_new.this) {
                    if (mLoadContactPhotoThread == this)
                        mLoadContactPhotoThread = null;
                }
            }

        }

        /**
         * Set by startThread and ContactAsyncTask before they interrupt the thread, so an item
         * taken just before the interrupt is not processed.
         */
        public void setShouldStopThread(boolean aShouldStopThread) {
            shouldStopThread = aShouldStopThread;
        }

    }

}
