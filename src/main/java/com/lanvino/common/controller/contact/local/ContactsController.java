/*
 * Reads the device's contacts from the Android contacts provider into a sorted in-memory list and
 * indexes them in tries: display-name tokens, and several normalized forms of every phone number,
 * SIP address and softphone. It answers lookups, searches and photo requests from those
 * structures. ContactAsyncTask reloads the cursor and list in the background, then on the main
 * thread primes photos and calls handleContactsUpdated. That method reloads again if a change
 * arrived meanwhile, or else notifies observers and starts PhoneNumberAsyncTask to rebuild the
 * number trie and its maps. Until that trie exists, trie-based lookups such as getContactID return
 * -1 or empty results. A worker thread fills a shared photo cache by list position.
 */
package com.lanvino.common.controller.contact.local;

import static android.provider.BaseColumns._ID;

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
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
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

public class ContactsController extends RCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents>
        implements ContactsObserver.ContactsChangeListener, IContactsCtrlEvents {

    private static final String TAG = "ContactsController";

    /**
     * First visible list row from the last loadPhotos call with a real position; -2 means none
     * yet, and loadPhotos treats that case as a downward scroll.
     */
    private int mLastPos = -2;
    /**
     * Current photo worker. A worker that has interrupted itself cannot be started again, so
     * startThread replaces it with a new instance, and ContactAsyncTask drops it before each
     * reload.
     */
    private LoadContactPhotoThread mLoadContactPhotoThread = null;
    /**
     * Column name that getCursorBriaContacts_new picks from ContactSortOrder, or DISPLAY_NAME on
     * the phonetic and pre-API-11 paths.
     */
    private String mSortColumn = Contacts.DISPLAY_NAME;
    /**
     * Column read as each contact's display name in getSimpleContactDataFromBaseContactData. When
     * sort keys are in use it is SORT_KEY_PRIMARY for ContactDisplayOrder 1 and
     * SORT_KEY_ALTERNATIVE otherwise, so the shown name follows that setting.
     */
    private String mDisplayColumn = Contacts.DISPLAY_NAME;
    /**
     * True when no ContactAsyncTask is running. Change requests that find it false set
     * mContactChanged instead of starting a second reload; handleContactsUpdated sets it back once
     * a result is published.
     */
    private boolean mUpdateComplete = true;
    /**
     * Marks a contact change that arrived during a reload. handleContactsUpdated then discards the
     * finished result and reloads once more, so many changes in that window cost one extra reload.
     */
    private boolean mContactChanged = false;
    /**
     * Trie of lower-cased display-name tokens whose values are positions in the list given to
     * createDisplayNameTrie; searchContacts returns an empty array while it is still null.
     */
    private TrieWrapperWrapper mContactDisplayNames = null;
    /**
     * Contact ID for each position of that same list, so a position returned by the name trie
     * converts back to an ID.
     */
    private int[] mContactIds = new int[0];
    /**
     * Contact ID to the ContactData of the latest list. Lookups that need a contact try this map
     * first and query the provider only on a miss.
     */
    private SparseArray<ContactData> mContactIdToContactData = new SparseArray<ContactData>();
    private String mSearchFilter = "";
    /**
     * Trie holding every indexed form of every number, keyed by data ID and tagged with the field
     * values addPhoneNumber uses (1, 2, 4, 8, 16, 32, 64). getPhoneNumbers replaces it as a whole;
     * while it is null, the trie-based lookups return -1, null or empty lists.
     */
    private TrieWrapperWrapper mPhoneNumbers = null;
    /**
     * Data ID to contact ID. getPhoneNumbers rebuilds this map and the next three as locals and
     * assigns them right after mPhoneNumbers, so a data ID found in the trie resolves to its
     * contact, subtype and label.
     */
    private LongSparseArray<Integer> mPhoneDataIDToContactID = new LongSparseArray<Integer>();
    /**
     * Contact ID to its data IDs in the order rows were read, provider rows first and softphones
     * after; getDefaultPhoneNumberForContact falls back to the first entry.
     */
    private SparseArray<ArrayList<Long>> mContactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
    /**
     * Subtype per data ID: the provider TYPE column, or the softphone's subtype. Readers use 0
     * when a data ID is absent.
     */
    private LongSparseArray<Integer> mPhoneDataIDToSubtype = new LongSparseArray<Integer>();
    /**
     * Custom label per data ID, stored only when non-empty, so readers get null for rows without
     * one.
     */
    private LongSparseArray<String> mPhoneDataIDToLabel = new LongSparseArray<String>();
    /**
     * Returned by isCursorLoaded. updateContactsInBackground clears it before a reload.
     * getCursorBriaContacts_new sets it on its non-phonetic paths, and handleContactsUpdated sets
     * it when it publishes a result.
     */
    private boolean cursorLoaded = false;
    /**
     * False while a LoadTask chain still has rows to deliver. It becomes true when a task is
     * cancelled, returns an empty list, or ends with its cursor closed or past the last row.
     */
    private boolean allContactsSentToUI;
    /**
     * True while ContactAsyncTask works. It is cleared on the main thread just before
     * handleContactsUpdated, which may start another task that sets it again.
     */
    private boolean mUpdateInProgress = false;

    /**
     * Reread at the start of every ContactAsyncTask from the device model or the
     * UsePhoneticSorting setting. It changes which cursor is queried, how names and sort keys are
     * read, and how convertCursorToList groups contacts.
     */
    private boolean mUsePhoneticNames = false;
    /**
     * mHiragana, mKatakana and mHankakuKana are used only by convertCursorToList. A contact with a
     * phonetic name goes to lPhonetic when the first character of its primary sort key appears in
     * any of the three strings, and to lAlphaPhonetic otherwise.
     */
    private final String mHiragana = "\u3040\u3041\u3042\u3043\u3044\u3045\u3046\u3047\u3048\u3049\u304a\u304b\u304c\u304d\u304e\u304f\u3050\u3051\u3052\u3053\u3054\u3055\u3056\u3057\u3058\u3059\u305a\u305b\u305c\u305d\u305e\u305f\u3060\u3061\u3062\u3063\u3064\u3065\u3066\u3067\u3068\u3069\u306a\u306b\u306c\u306d\u306e\u306f\u3070\u3071\u3072\u3073\u3074\u3075\u3076\u3077\u3078\u3079\u307a\u307b\u307c\u307d\u307e\u307f\u3080\u3081\u3082\u3083\u3084\u3085\u3086\u3087\u3088\u3089\u308a\u308b\u308c\u308d\u308e\u308f\u3090\u3091\u3092\u3093\u3094\u3095\u3096\u3097\u3098\u3099\u309a\u309b\u309c\u309d\u309e\u309f";
    private final String mKatakana = "\u30a0\u30a1\u30a2\u30a3\u30a4\u30a5\u30a6\u30a7\u30a8\u30a9\u30aa\u30ab\u30ac\u30ad\u30ae\u30af\u30b0\u30b1\u30b2\u30b3\u30b4\u30b5\u30b6\u30b7\u30b8\u30b9\u30ba\u30bb\u30bc\u30bd\u30be\u30bf\u30c0\u30c1\u30c2\u30c3\u30c4\u30c5\u30c6\u30c7\u30c8\u30c9\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d0\u30d1\u30d2\u30d3\u30d4\u30d5\u30d6\u30d7\u30d8\u30d9\u30da\u30db\u30dc\u30dd\u30de\u30df\u30e0\u30e1\u30e2\u30e3\u30e4\u30e5\u30e6\u30e7\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ee\u30ef\u30f0\u30f1\u30f2\u30f3\u30f4\u30f5\u30f6\u30f7\u30f8\u30f9\u30fa\u30fb\u30fc\u30fd\u30fe\u30ff";
    private final String mHankakuKana = "\uff61\uff62\uff63\uff64\uff65\uff66\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f\uff70\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff9d\uff9e\uff9f";

    /**
     * Photo cache shared by all instances, keyed by contact ID, and created with size 100 by
     * loadPhotos(-1) or fillCacheMapForFirstNContacts. getCachedPhoto relies on one of those
     * having run before it is asked for a positive ID.
     */
    private static CachedMap<Integer, Bitmap> mCachedMapOfContactPhotos;
    /**
     * Loaded only for the tablet app, which is also the only path that calls
     * fillCacheMapForFirstNContacts. There it stands in for contacts without a photo.
     */
    private static Bitmap mDefaultAvatar;
    private Context mContext;
    private ISettingsCtrlActions mSettingsCtrl;
    private IController mController;
    /**
     * Cursor from the last reload. Setting it to null makes the next getCursorBriaContacts query
     * the provider and rebuild the list; a closed or empty cursor has the same effect.
     */
    private Cursor mContactsCursor;
    private String mFilterText;
    /**
     * Monitor for swapping mContacts and mContactIdToContactData, for the LoadTask handoff and for
     * per-row cursor reads. It is separate from the controller's own monitor, which the
     * synchronized methods and the photo queue use.
     */
    private Object lock;

    /**
     * Table queried by getCursorBriaContacts_new to find which contacts have qualifying data rows.
     */
    private Uri mUri;
    /**
     * Current LoadTask. requestContactsUpdate cancels it when unfinished, and
     * LoadTask.onPostExecute replaces it when it chains another task on the same cursor.
     * onCancelled compares against it to see whether it is still current.
     */
    private AsyncTask<Cursor, Void, List<ContactData>> mTask;
    /**
     * Non-null while a phone-number rebuild runs, which limits handleContactsUpdated to one
     * rebuild at a time; PhoneNumberAsyncTask clears it when done.
     */
    private AsyncTask<Void, Void, Void> mPhoneNumberAsyncTask;
    /**
     * Sorted contact list handed out by getContacts. Its positions are what loadPhotos, the photo
     * worker, mContactIds and the name trie refer to, so they only agree while the list is the one
     * those were built from.
     */
    private ArrayList<ContactData> mContacts;
    /**
     * Filtered list; requestContactsUpdate drops it and deleteContactById removes a deleted
     * contact from it.
     */
    private ArrayList<ContactData> mSearchContacts;
    /**
     * Staging list that LoadTask fills in the background and copies into mContacts on the main
     * thread, after which it is emptied.
     */
    private ArrayList<ContactData> mContactsClone;
    /**
     * Provider change watcher registered in the constructor; its callbacks arrive in
     * onContactsChange.
     */
    private ContactsObserver mObserver;

    /**
     * One photo-cache step in list positions: cache the photo at position add and, when remove is
     * 0 or more, first evict the photo at position remove. Positions are resolved against
     * mContacts when the worker processes the item.
     */
    private static class PhotoQueueItem
    {
        public PhotoQueueItem(int mAdd, int mRemove)
        {
            this.add = mAdd;
            this.remove = mRemove;
        }

        int add;
        int remove;
    }

    /**
     * Rebuilds the number trie and its maps off the main thread through getPhoneNumbers, then
     * tells observers the number list changed.
     */
    private class PhoneNumberAsyncTask extends AsyncTask<Void, Void, Void> {
        private long startTime;

        @Override
        protected Void doInBackground(Void... args) {
            Log.d(TAG, "PhoneNumberAsyncTask doInBackground started");
            startTime = new Date().getTime();
            getPhoneNumbers();
            return null;
        }

        @Override
        protected void onPostExecute(Void args){
            Log.d(TAG, "PhoneNumberAsyncTask Finished. Took "+(new Date().getTime() - startTime));
            fireOnPhoneNumberListUpdated();
            // Clearing the field after notifying lets the next handleContactsUpdated start a fresh
            // rebuild.
            mPhoneNumberAsyncTask = null;
        }
    }

    /**
     * Drains a first-in, first-out queue of PhotoQueueItem on its own thread. When it finds the
     * queue empty it interrupts itself and its loop ends, so items added later need a new worker,
     * which startThread creates.
     */
    private class LoadContactPhotoThread extends Thread {
        private ArrayList<PhotoQueueItem> queue = new ArrayList<PhotoQueueItem>();
        private boolean shouldStopThread;

        /**
         * Adding work also clears an earlier stop request, so the worker resumes processing.
         */
        public void addToQueue(PhotoQueueItem item) {
            queue.add(item);
            shouldStopThread = false;
        }

        public void addToQueue(PhotoQueueItem[] items) {
            for(int i = 0; i < items.length; i++) {
                queue.add(items[i]);
            }
            shouldStopThread = false;
        }

        public void clearQueue()
        {
            // added synchronized to avoid race of queue
            synchronized (ContactsController.this)
            {
                if (!queue.isEmpty())
                    queue.clear();
            }
        }

        /**
         * Removes and returns the oldest item, or null when the queue is empty; run calls it while
         * holding the controller's monitor.
         */
        private PhotoQueueItem getFromQueue() {
            PhotoQueueItem o = null;
            if(queue.size() == 0) {
                return null;
            } else {
                o = queue.get(0);
                queue.remove(0);
                return o;
            }
        }

        /**
         * Takes one item per pass under the controller's monitor. An empty queue makes the thread
         * interrupt itself, which ends the loop once the current pass finishes.
         */
        public void run() {
            while(!isInterrupted()) {
                PhotoQueueItem item = null;
                // Synchronized to avoid race of queue
                synchronized (ContactsController.this)
                {
                    item = getFromQueue();
                    if (item == null)
                        interrupt();
                }

                // Items are dropped without work once a stop was requested or the list is empty.
                if ((item != null) && !shouldStopThread && !mContacts.isEmpty()) {
                    // A negative remove means nothing to evict, as for the initial batch from
                    // loadPhotos(-1).
                    if (item.remove >= 0) {
                        removePhotoFromCache(mContacts.get(item.remove).getId());
                    }
                    cachePhotoForScroll(mContacts.get(item.add).getId());
                }
            }
        }

        public void setShouldStopThread(boolean shouldStopThread) {
            this.shouldStopThread = shouldStopThread;
        }
    }

    /**
     * Takes context, settings and the parent controller, picks the data table by API level,
     * resolves the sync account and registers for provider changes. Nothing is loaded yet; loading
     * starts with a reload request or a change notification.
     */
    @SuppressLint("NewApi")
    public ContactsController(IController controller) {
        mContext = controller.getContext();
        mSettingsCtrl = (ISettingsCtrlActions) controller.getSettingsCtrl().getEvents();
        mController = controller;
        mContactsCursor = null;
        mFilterText = "";
        // Below API 18 the generic Data table is used; from 18 on, the Contactables view, which
        // holds a contact's phone and e-mail rows.
        if (!Utils.isCompatible(18)) {
            mUri = ContactsContract.Data.CONTENT_URI;
        } else {
            mUri = ContactsContract.CommonDataKinds.Contactables.CONTENT_URI;
        }

        // The avatar is used only by fillCacheMapForFirstNContacts, which also runs only for the
        // tablet app.
        if (Utils.isTabletApp()) {
            mDefaultAvatar = Utils.getResourceBitmapDrawable("contact_default_picture").getBitmap();
        }

        initContactAccount();

        // From here on, provider changes arrive in onContactsChange, which may start a reload.
        mObserver = new ContactsObserver(mContext);
        mObserver.addContactsChangeListener(this);
        mContactsCursor = null;
        lock = new Object();
    }

    /**
     * Set by initContactAccount when an instance is built and returned by getContactAccount. It is
     * null when the sync feature is off or no account was found.
     */
    private static NabSyncAccountUtil.ContactAccount mContactAccount = null;

    /**
     * Runs only when the sync feature setting checked below is on. It first asks
     * NabSyncAccountUtil for an account configured for this device and otherwise uses the first
     * account of type com.google; with neither, the field ends up null.
     */
    private void initContactAccount() {
        if (mSettingsCtrl.getBool(ESetting.FeatureRogersNabSync)) {
            // See if there is an account configuration for this device
            mContactAccount = NabSyncAccountUtil.getContactAccountForDevice(mContext);
            if (mContactAccount == null) {
                Log.e(TAG, "Could not find a device specific contact account.");

                // If all else fails, use the first Google account
                AccountManager accountManager = AccountManager.get(mContext);
                if (accountManager != null) {
                    // When several accounts of this type exist, only the first one is used.
                    Account[] accounts = accountManager.getAccountsByType("com.google");
                    if (accounts.length == 0) {
                        Log.w(TAG, "No Google accounts exist!");
                    } else {
                        mContactAccount = new NabSyncAccountUtil.ContactAccount();
                        mContactAccount.name = accounts[0].name;
                        mContactAccount.type = "com.google";
                    }
                }
            }

            if (mContactAccount != null) {
                Log.i(TAG, "Found contact account: name: " + mContactAccount.name + ", type: "
                        + mContactAccount.type);
            }
        }
    }

    public static NabSyncAccountUtil.ContactAccount getContactAccount() {
        return mContactAccount;
    }

    /**
     * Negative IDs are ignored. An existing entry is evicted first, and the newly read thumbnail,
     * which is null for a contact without a photo, is put under the ID.
     */
    private void cachePhotoForScroll(int contactID) {
        if (contactID >= 0) {
            if (getCachedPhoto(contactID) != null) {
                removePhotoFromCache(contactID);
            }

            Bitmap bitmap = loadSmallPictureForContactId(contactID);
            mCachedMapOfContactPhotos.put(contactID, bitmap);
        }
    }

    private void removePhotoFromCache(int contactid) {
        mCachedMapOfContactPhotos.remove(contactid);
    }

    /**
     * With -1 it creates the cache if needed and hands the first min(100, list size) positions to
     * a restarted worker. Otherwise it keeps a window of 50 rows on each side of the first visible
     * row: moving down caches row+50 and evicts row-50, moving up caches row-50 and evicts row+50.
     * Example: moving down to row 120 of a 500-row list queues add 170, remove 70.
     */
    @Override
    public void loadPhotos(int firstVisibleItem) {
        PhotoQueueItem i = null;
        if (firstVisibleItem == -1) {
            if (mCachedMapOfContactPhotos == null) {
                mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);
            }

            PhotoQueueItem[] items = new PhotoQueueItem[(mContacts.size() < 100) ? mContacts.size() : 100];
            for (int index = 0; index < items.length; index++) {
                items[index] = new PhotoQueueItem(index, -1);
            }

            startThread(items, true);
        } else {
            if ((mLastPos == -2) || (firstVisibleItem > mLastPos)) { // scroll down
                mLastPos = firstVisibleItem;
                // No step is queued near either end. Below row 50 the target row+50 is still
                // inside the first 100 rows the initial batch covered, and above size-51 it would
                // fall off the list. Example: with 500 rows, row 460 queues nothing.
                if (firstVisibleItem < 50 || ((firstVisibleItem + 50) > (mContacts.size() - 1))) {
                    i = null;
                } else {
                    i = new PhotoQueueItem(firstVisibleItem + 50, firstVisibleItem - 50);
                }
            } else { // top direction
                mLastPos = firstVisibleItem;
                // Moving up needs both row-50 and row+50 inside the list; at row 30 nothing is
                // queued.
                if ((firstVisibleItem - 50) < 0 || ((firstVisibleItem + 50) > (mContacts.size() - 1))) {
                    i = null;
                } else {
                    i = new PhotoQueueItem(firstVisibleItem - 50, firstVisibleItem + 50);
                }
            }

            if (i != null) {
                startThread(i);
            }
        }
    }

    /**
     * A worker that interrupted itself is dropped. With restart, a live worker is asked to stop,
     * interrupted and emptied, and a new worker takes the items; without it, the items join the
     * live worker's queue. Synchronized on the controller, the same monitor the worker uses to
     * read its queue.
     */
    private synchronized void startThread(PhotoQueueItem[] items, boolean restart) {

        if (mLoadContactPhotoThread != null) {
            if (mLoadContactPhotoThread.isInterrupted()) {
                mLoadContactPhotoThread = null;
            }
        }

        if (mLoadContactPhotoThread == null) {
            mLoadContactPhotoThread = new LoadContactPhotoThread();
            mLoadContactPhotoThread.addToQueue(items);

            mLoadContactPhotoThread.start();
        } else {
            if (restart) {
                mLoadContactPhotoThread.setShouldStopThread(true);
                mLoadContactPhotoThread.interrupt();
                mLoadContactPhotoThread.clearQueue();

                mLoadContactPhotoThread = null;
                mLoadContactPhotoThread = new LoadContactPhotoThread();
                mLoadContactPhotoThread.addToQueue(items);
                mLoadContactPhotoThread.start();
            } else {
                mLoadContactPhotoThread.addToQueue(items);
            }
        }
    }



    /**
     * Single-item variant used while scrolling: it never restarts a live worker, it only appends
     * or starts a new one.
     */
    private synchronized void startThread(PhotoQueueItem item) {
        if (mLoadContactPhotoThread != null) {
            if (mLoadContactPhotoThread.isInterrupted()) {
                mLoadContactPhotoThread = null;
            }
        }

        if (mLoadContactPhotoThread == null) {
            mLoadContactPhotoThread = new LoadContactPhotoThread();
            mLoadContactPhotoThread.addToQueue(item);

            mLoadContactPhotoThread.start();
        } else {
            mLoadContactPhotoThread.addToQueue(item);
        }
    }

    /**
     * Zero and negative IDs return null without touching the cache.
     */
    public static Bitmap getCachedPhoto(int contactID) {
        return (contactID > 0 ? mCachedMapOfContactPhotos.get(contactID) : null);

    }

    /**
     * Builds a new cache and fills it on the calling thread with the first 100 list entries. Each
     * contact gets its decoded thumbnail, or mDefaultAvatar when it has none. An exception stops
     * the fill and keeps what was cached so far. Called on tablets from ContactAsyncTask's
     * main-thread step.
     */
    public void fillCacheMapForFirstNContacts()
    {
        mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);

        try {
            if (mContacts != null && mContacts.size() > 0)
            {
                int max = Math.min(100, mContacts.size());
                for (int i = 0; i < max; i++)
                {
                    int id = mContacts.get(i).getId();
                    InputStream inputStream = openPhoto((long)id);
                    Bitmap b;
                    if (inputStream != null) {
                        // Options favour memory and speed over quality: no dithering, purgeable
                        // input that may be shared, a 32 KB scratch buffer and no quality
                        // preference.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inDither = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        options.inTempStorage = new byte[32 * 1024];
                        options.inPreferQualityOverSpeed = false;
                        b = BitmapFactory.decodeStream(inputStream, null, options);
                    } else {
                        b = mDefaultAvatar;
                    }
                    mCachedMapOfContactPhotos.put(id, b);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "fillCacheMapForFirstNContacts(): " + e);
        }
    }

    @Override
    public void shutDown() throws Throwable {
    }


    // ****************************************************************************************** //
    // ***                             Getter's & Setter's                                   *** //
    // ****************************************************************************************** //
    @Override
    public IContactsCtrlEvents getEvents() {
        return this;
    }

    /**
     * Public way to send onContactListChanged to observers; handleContactsUpdated uses it after
     * publishing a new cursor.
     */
    public void notifyOnContactsChange() {
        fireOnContactListChanged();
    }



    // ****************************************************************************************** //
    // ***                           Access to Contacts Cursor                               *** //
    // ****************************************************************************************** //

    /**
     * Loads the basic contact data for the given contact ID.
     *
     * @param nId - ContactID
     */
    @Override
    public ContactDataBase getBaseContactById(int nId) {
        // getContactCursorByID returns null for negative IDs, so the -1 from a failed number
        // lookup gives null here without a query.
        Cursor c = getContactCursorByID(nId);
        ContactDataBase contactData = null;
        try {
            if (c != null && c.moveToFirst()) {
                //Fill in fields with cursor
                contactData = getBaseContactDataFromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return contactData;

    }

    /**
     * Reads the current row, moving to the first row only when the cursor was never positioned.
     * Cursors from the Data table carry contact_id and raw_contact_id; cursors from Contacts do
     * not, so their _ID is the contact ID and the raw ID stays -1. Returns null for a null or
     * empty cursor.
     */
    public ContactDataBase getBaseContactDataFromCursor(Cursor c) {
        ContactDataBase contactData = null;
        if (c != null && c.getCount() > 0) {
            if (c.getPosition() == -1)
                c.moveToFirst();

            int contactID;
            int rawContactID = -1;
            int columnIndex = c.getColumnIndex(Data.CONTACT_ID);
            if (columnIndex >= 0) {
                contactID = c.getInt(columnIndex);
                try {
                    rawContactID = c.getInt(c.getColumnIndex(Data.RAW_CONTACT_ID));
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
            } else {
                contactID = c.getInt(c.getColumnIndex(_ID));
            }

            contactData = new ContactDataBase();
            contactData.setId(contactID);
            contactData.setRawContactId(rawContactID);
            contactData.setDisplayName(c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME)));
            if (c.getColumnIndex(Contacts.PHOTO_ID) >= 0) {
                // A null PHOTO_ID means the contact has no photo; without the column the flag
                // keeps its default.
                contactData.setHasPhoto(c.getString(c.getColumnIndex(Contacts.PHOTO_ID)) != null);
            }
        } else {
            Log.d(TAG, "Sent cursor is NULL or Empty");
        }

        return contactData;
    }

    /**
     * Fills contactData from the cursor's current row, or a new object when null is passed;
     * convertCursorToList calls it for each row.
     */
    public ContactData getSimpleContactDataFromCursor(Cursor c, ContactData contactData) {
        return getSimpleContactDataFromBaseContactData(c, contactData);

    }

    /**
     * Reads only the map built from the latest list, so contacts not loaded yet give null and no
     * query runs.
     */
    @Override
    public ContactData getCachedContactById(int nId) {
        return mContactIdToContactData.get(nId, null);
    }

    /**
     * Queries the provider on every call for the base row, phones, SIP address, names, company and
     * e-mail; returns null for unknown or negative IDs.
     */
    @Override
    public ContactData getContactById(int nId) {
        return getContactDataFromBaseContactData(getBaseContactById(nId));
    }

    //Only works on a sorted list
    private int searchContacts(String filter, int start, int end) {
        // Recursive binary search that compares display names case-insensitively over the
        // inclusive range start to end. It returns the position of one equal name or -1. A null
        // name compares as smaller than the filter, so the search goes right. Example: positions 0
        // to 6 test position 3 first, then 0 to 2 or 4 to 6.
        int out = -1;
        if (start > end) {
            out = -1;
            return out;
        } else {
            int range = (start + end) / 2;
            if (mContacts.get(range).getDisplayName() != null) {
                out = mContacts.get(range).getDisplayName().compareToIgnoreCase(filter);
            }
            if (out == 0) {
                return range;
            } else if (out > 0) {
                return searchContacts(filter, start, range - 1);
            } else {
                return searchContacts(filter, range + 1, end);
            }
        }
    }

    @Override
    public String getContactNameById(int nId) {
        // The empty string, not null, is returned when the contact or its name row is missing.
        String name = "";
        Cursor c = getContactCursorByID(nId);
        try {
            if (c != null && c.moveToFirst()) {
                name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return name;

    }

    /**
     * Reads the contact's CUSTOM_RINGTONE column. Returns null for negative IDs, a missing
     * contact, an unset ringtone or any query failure.
     */
    public String getRingTone(int nId) {
        String ringTone = null;
        if (nId < 0) {
            Log.e(TAG, "getRingTone: Invalid value of contact id " + nId);
            return ringTone;
        }
        else {
            Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, nId);
            String[] projection = { Contacts.CUSTOM_RINGTONE };
            Cursor cursor = null;
            try {
               cursor = mContext.getContentResolver().query(contactUri, projection, null, null,
                       null);
                if (cursor != null && cursor.moveToFirst()) {
                    ringTone = cursor.getString(cursor
                            .getColumnIndex(Contacts.CUSTOM_RINGTONE));
                }

            } catch (Exception e) {
                ringTone = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ringTone;
        }
    }

    /**
     * Goes through getContactID, so it gives null while the number trie is missing or no contact
     * matches.
     */
    @Override
    public String getRingTone(String number) {
        int id = getContactID(number);
        return getRingTone(id);
    }

    /**
     * Get contact ID by phone number (without spaces, -, (, ) or indic local numbers)
     */
    @Override
    synchronized public int getContactID(String phoneNumber)
    {
        // Tries looser keys on field 4 of the trie until one data ID maps to a contact. The order
        // is: the phone controller's lookup form (or the trimmed input); the whole trimmed input
        // without ShowUriDomain, or its part before '@' with it; the sanitized input; and with
        // ShowUriDomain, also the sanitized part before '@'. Example: "+1 (555) 010-0100" is
        // retried as "15550100100".
        boolean showUriDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);
        String name = new String(phoneNumber.trim());
        String resellerUri = new String(phoneNumber.trim());
        if (phoneNumber != null && phoneNumber.contains("@")) {
            resellerUri = Utils.getPartBeforeAtSign(phoneNumber);
        }

        String sanitizedName = sanitizeNumber(name);
        String sanitizedResellerUri = sanitizeNumber(resellerUri);

        if (phoneNumber != null && phoneNumber.trim().length() > 0) {
            phoneNumber = phoneNumber.trim();
        }

        if (mPhoneNumbers != null) {
            IPhoneCtrlEvents phoneCtrl = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
            PhoneNumberData phoneNumberData = phoneCtrl.getPhoneNumber(phoneNumber);
            // A parsed number with a country code is searched by its lookup form, the form
            // addPhoneNumber stored under field 4 for parsed numbers; otherwise the trimmed text
            // is used as is.
            String lookupNumber = phoneNumberData != null && phoneNumberData.getCountryCode() > -1 ? phoneNumberData.getLookupNumber() :
                                                                                                    phoneNumber;

            c_vector_long phoneDataIDs = mPhoneNumbers.lookup(lookupNumber, 4);

            int contactId = -1;
            Integer value = null;
            // Several data IDs can share a key; the first one that still maps to a contact
            // decides.
            for (int i = 0; phoneDataIDs != null && phoneDataIDs.size() > i; i++) {
                value = mPhoneDataIDToContactID.get(phoneDataIDs.get(i));
                if (value != null) {
                    contactId = value;
                    break;
                }
            }

            if (!showUriDomain && -1 == contactId) {
                phoneDataIDs = mPhoneNumbers.lookup(name, 4);
                for (int i = 0; phoneDataIDs != null && phoneDataIDs.size() > i; i++) {
                    value = mPhoneDataIDToContactID.get(phoneDataIDs.get(i));
                    if (value != null) {
                        contactId = value;
                        break;
                    }
                }
            } else if (showUriDomain && -1 == contactId) {
                phoneDataIDs = mPhoneNumbers.lookup(resellerUri, 4);
                for (int i = 0; phoneDataIDs != null && phoneDataIDs.size() > i; i++) {
                    value = mPhoneDataIDToContactID.get(phoneDataIDs.get(i));
                    if (value != null) {
                        contactId = value;
                        break;
                    }
                }
            }

            if (-1 == contactId) {
                phoneDataIDs = mPhoneNumbers.lookup(sanitizedName, 4);
                for (int i = 0; phoneDataIDs != null && phoneDataIDs.size() > i; i++) {
                    value  = mPhoneDataIDToContactID.get(phoneDataIDs.get(i));
                    if (value != null) {
                        contactId = value;
                        break;
                    }
                }

                if (showUriDomain && -1 == contactId)
                {
                    phoneDataIDs = mPhoneNumbers.lookup(sanitizedResellerUri, 4);
                    for (int i = 0; phoneDataIDs != null && phoneDataIDs.size() > i; i++) {
                        value  = mPhoneDataIDToContactID.get(phoneDataIDs.get(i));
                        if (value != null) {
                            contactId = value;
                            break;
                        }
                    }
                }
            }
            // Returns -1 when no key matched; getContactByNumber then retries with the leading '+'
            // added or removed.
            return contactId;
        }
        return -1;
    }

    /**
     * Builds one pair per string stored under fieldBit for each data row of the contact, so a row
     * indexed with several strings in that field gives several pairs. The contact comes from the
     * list map, or from the provider when it is not loaded. Without the trie or without data rows
     * the result is empty.
     */
    private ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactId, int fieldBit) {
        ArrayList<ContactDataPhoneNumberPair> result = new ArrayList<ContactDataPhoneNumberPair>();
        ContactData contactData = mContactIdToContactData.get(contactId, null);
        if (contactData == null) {
            contactData = getContactById(contactId);
        }

        if (mPhoneNumbers != null) {
            ArrayList<Long> dataIDs = mContactIDToPhoneDataID.get(contactId);
            if (dataIDs != null) {
                final int count = dataIDs.size();
                for (int i = 0; i < count; i++) {
                    Long dataID = dataIDs.get(i);
                    c_vector_char numbers = mPhoneNumbers.get(dataID.longValue(), fieldBit);
                    if (numbers != null) {
                        final int numberCount = (int) numbers.size();
                        for (int j = 0; j < numberCount; j++) {
                            // Data rows without a recorded subtype get 0.
                            int subType = mPhoneDataIDToSubtype.get(dataID.longValue(), Integer.valueOf(0)).intValue();
                            PhoneNumber phoneNumber = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber,
                                                                      subType,
                                                                      numbers.get(j),
                                                                      false,
                                                                      mPhoneDataIDToLabel.get(dataID.longValue()),
                                                                      dataID);
                            result.add(new ContactDataPhoneNumberPair(contactData, phoneNumber));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Field 4 holds the lookup form of parsed numbers and the sanitized form of others.
     */
    @Override
    public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactId) {
        return getPhoneNumbersForContact(contactId, 4);
    }

    /**
     * Field 2 holds the result of PhoneNumberUtils.getFormattedNumber for parsed numbers and the
     * sanitized form of others.
     */
    @Override
    public ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int contactId) {
        return getPhoneNumbersForContact(contactId, 2);
    }

    /**
     * Returns the first field-2 string of the data row, or null when the trie is missing or has no
     * such entry.
     */
    @Override
    public String getFormattedPhoneNumberForDataId(long dataId) {
        String number = null;

        if (mPhoneNumbers != null) {
            c_vector_char numbers = mPhoneNumbers.get(dataId, 2);
            if ( (numbers != null) && (numbers.size() > 0) ) {
                number = numbers.get(0);
            }
        }

        return number;
    }

    /**
     * Fills the result in two passes. The first takes up to maxResults prefix matches on field 4.
     * When slots remain, the second takes prefix matches of a cleaned query with field argument
     * -8, limited to what is left. Each hit becomes a pair through
     * createContactDataPhoneNumberPair.
     */
    @Override
    public ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String text, int maxResults) {
        ArrayList<ContactDataPhoneNumberPair> result = new ArrayList<ContactDataPhoneNumberPair>();

        if (mPhoneNumbers != null) {
            c_vector_pair_long_char pairs = mPhoneNumbers.prefixWithValue(text, 4, maxResults);
            for (int i = 0; i < pairs.size(); i++) {
                result.add(
                        createContactDataPhoneNumberPair(
                                Long.valueOf(pairs.get(i).getFirst()),
                                PhoneNumber.EPhoneNumberType.ePhoneNumber));
            }

            // Example: maxResults 10 and 7 first-pass hits leave a limit of 3 for the second pass.
            int limit = maxResults - result.size();
            if (limit >= 1) {
                // Only text starting with a digit goes through convertKeypadLettersToDigits.
                // stripNonAlphaDigits runs in both cases, and an empty result skips the second
                // pass.
                String lookup = (Character.isDigit(text.charAt(0))) ?
                        PhoneNumberUtils.convertKeypadLettersToDigits(text) : text;

                if ((lookup = PhoneNumberUtils.stripNonAlphaDigits(lookup)).length() > 0) {
                    pairs = mPhoneNumbers.prefixWithValue(lookup, -8, limit);
                    for (int i = 0; i < pairs.size(); i++) {
                        result.add(
                                createContactDataPhoneNumberPair(
                                        Long.valueOf(pairs.get(i).getFirst()),
                                        PhoneNumber.EPhoneNumberType.ePhoneNumber));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null for a null data ID. The number is the first field-2 string and may be null. An
     * unknown data ID maps to contact -1, which getContactById turns into a null contact in the
     * pair.
     */
    private ContactDataPhoneNumberPair createContactDataPhoneNumberPair(Long dataId,
                                                                        PhoneNumber.EPhoneNumberType numberType) {
        ContactDataPhoneNumberPair result = null;

        if (dataId != null) {
            int subType = mPhoneDataIDToSubtype.get(dataId.longValue(), Integer.valueOf(0)).intValue();
            c_vector_char numbers = mPhoneNumbers.get(dataId, 2);
            String formattedNumber = (numbers != null && (numbers.size() > 0)) ? numbers.get(0) : null;

            PhoneNumber phoneNumber = new PhoneNumber(numberType,
                    subType,
                    formattedNumber,
                    false,
                    mPhoneDataIDToLabel.get(dataId.longValue()),
                    dataId);

            int contactId = mPhoneDataIDToContactID.get(dataId.longValue(), Integer.valueOf(-1)).intValue();
            ContactData contactData = mContactIdToContactData.get(contactId, null);
            if (contactData == null) {
                contactData = getContactById(contactId);
            }

            result = new ContactDataPhoneNumberPair(contactData, phoneNumber);
        }

        return result;
    }

    /**
     * Prefers the contact's own data row whose number equals the primary number, and otherwise
     * uses the first data row recorded for the contact. Returns null when neither exists. The
     * primary-number search is skipped until the phone-number trie exists.
     */
    @Override
    public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo fullInfo) {
        PhoneNumber result = null;

        if (mPhoneNumbers != null && fullInfo.containsPrimaryNumber()) {
            // The primary number is searched with field argument -1. Only hits whose data row
            // belongs to this contact count, since other contacts may store the same number.
            c_vector_long dataIDs = mPhoneNumbers.lookup(fullInfo.getPrimaryNumber(), -1);
            for (int i = 0; dataIDs != null && dataIDs.size() > i; i++) {
                long dataId = dataIDs.get(i);
                if (mPhoneDataIDToContactID.get(dataId, Integer.valueOf(-1)).intValue() == fullInfo.getId()) {
                    result = getPhoneNumberFromDataId(dataId);
                    break;
                }
            }
        }

        ArrayList<Long> dataIds = mContactIDToPhoneDataID.get(fullInfo.getId());
        if ( (result == null) && (dataIds != null) && (dataIds.size() > 0) ) {
            result = getPhoneNumberFromDataId(dataIds.get(0).longValue());
        }

        return result;
    }

    /**
     * Uses field 1, the string exactly as read from the provider or softphone table, and returns
     * null when the trie has none. Callers reach it only with data IDs from the rebuilt maps,
     * which are assigned only after mPhoneNumbers is set.
     */
    private PhoneNumber getPhoneNumberFromDataId(long dataId) {
        int subType = mPhoneDataIDToSubtype.get(dataId,
                Integer.valueOf(0)).intValue();

        c_vector_char numbers = mPhoneNumbers.get(dataId, 1);

        String number = ((numbers != null) && (numbers.size() > 0)) ?
                numbers.get(0) : null;

        return (number != null) ?
                new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber,
                                subType,
                                number,
                                false,
                                mPhoneDataIDToLabel.get(dataId),
                                Long.valueOf(dataId)) :
                null;

    }

    /**
     * Returns null when no contact matches, because -1 produces no cursor.
     */
    @Override
    public ContactDataBase getBaseContactDataForNumber(String phoneNumber) {
        return getBaseContactById(getContactID(phoneNumber));
    }

    /**
     * Get contact data by number (without spaces, -, (, ) or indic local numbers).
     * If nothing is found, the number is retried with the leading "+" added or removed.
     */
    @Override
    public ContactData getContactByNumber(String phoneNumber) {
        int contactID = getContactID(phoneNumber);
        // Example: "15550100" finds nothing, so "+15550100" is tried; a one-character input is not
        // retried.
        if (contactID == -1 && phoneNumber != null && phoneNumber.length() > 1) {
            if (phoneNumber.startsWith("+")) {
                contactID = getContactID(phoneNumber.substring(1));
            } else {
                contactID = getContactID("+" + phoneNumber);
            }
        }

        return getContactById(contactID);
    }

    /**
     * Deletes the contact from the provider, then its softphones and extension from ContactsDB. It
     * then removes the contact from both in-memory lists, notifies observers and queues a reload.
     * Returns false when the provider removed no rows or a step threw; after a zero-row delete the
     * local cleanup still runs.
     */
    @Override
    public boolean deleteContactById(int contactId) {
        Log.d(TAG, "deleteContactById(" + contactId + ")");
        boolean result = true;

        ContentResolver cr = mContext.getContentResolver();
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        try {
            // The provider reports the rows removed; &= keeps false once any step fails.
            result &= cr.delete(uri, null, null) > 0;

            // delete softphone
            ContactsDB db = new ContactsDB(mContext);
            // The database is closed even when a delete throws; the exception then skips the
            // remaining steps and the method returns false.
            try {
                db.deleteAllSoftphonesForUser(contactId);
                db.deleteExtension(contactId);
            } finally {
                Log.d(TAG, "deleteContactById() - close database");
                db.close();
            }

            // Stops right after removing the first match, because the iterator would throw
            // ConcurrentModificationException on its next call after the list was changed
            // directly.
            if (mContacts != null) {
                ListIterator<ContactData> it = mContacts.listIterator();
                while (it.hasNext()) {
                    ContactData cd = it.next();
                    if (cd.getId() == contactId) {
                        mContacts.remove(cd);
                        break;
                    }
                }

                Log.e("LOG_TAG", "delete: " + mContacts.size());
            }

            if (mSearchContacts != null) {
                ListIterator<ContactData> it = mSearchContacts.listIterator();
                while (it.hasNext()) {
                    ContactData cd = it.next();
                    if (cd.getId() == contactId) {
                        mSearchContacts.remove(cd);
                        break;
                    }
                }
            }

            // Observers hear of the delete before the queued reload finishes.
            // updateContactsInBackground keeps the cached cursor, so that reload may reuse it.
            fireOnContactDeleted();
            updateContactsInBackground();
        } catch (Exception e) {
            Log.e(TAG, "Unable to delete contact, id = " + contactId, e);
            result = false;
        }

        return result;
    }

    /**
     * Reads from the app's own ContactsDB and closes it even when the read throws.
     */
    @Override
    public String getExtensionAndDomainForUser(int contactId) {
        ContactsDB db = new ContactsDB(mContext);
        try {
            return db.getExtensionWithDomainForUser(contactId);
        } finally {
            db.close();
        }
    }

    /**
     * Reuses the cached cursor unless it is missing, closed or empty. Otherwise it queries a fresh
     * cursor, converts it into the sorted list, and rebuilds the display-name trie and the ID map
     * from a copy of that list. List and map are then published together under lock. Runs on
     * ContactAsyncTask's background thread.
     */
    public Cursor getCursorBriaContacts(String where) {
              Log.d(TAG, "getCursorBriaContacts() - Started");
        if (mContactsCursor != null) {
            if (mContactsCursor.isClosed() || (mContactsCursor.getCount() < 1)) {
                mContactsCursor = null;
            }
        }
        if (mContactsCursor == null) {
                  Log.d(TAG, "getCursorBriaContacts() - Before loading cursor");
            mContactsCursor = getCursorBriaContacts_new();
                  Log.d(TAG, "getCursorBriaContacts() - After loading cursor");
            ArrayList<ContactData> contacts = convertCursorToList(mContactsCursor);
            // The copy shares the same ContactData objects, so positions recorded by
            // createDisplayNameTrie match positions in the published list.
            ArrayList<ContactData> mContactsClone = getClonedContacts(contacts);
                  Log.d(TAG, "getCursorBriaContacts() -a After converting cursor to list");
            createDisplayNameTrie(mContactsClone);
            SparseArray<ContactData> contactIdToContactData = new SparseArray<ContactData>();
            for (int i = 0; i < mContactsClone.size(); i++) {
                ContactData contact = mContactsClone.get(i);
                contactIdToContactData.put(contact.getId(), contact);
            }
            // Both references change inside one locked block, so a reader holding lock sees the
            // list and the map from the same load.
            synchronized (lock) {
                mContacts = contacts;
                mContactIdToContactData = contactIdToContactData;
            }
        }
        Log.d(TAG, "getCursorBriaContacts() - Finished");
        return mContactsCursor;
    }

    /**
     * ArrayList.clone gives a new list holding the same element objects.
     */
    private ArrayList<ContactData> getClonedContacts(ArrayList<ContactData> originals) {
        ArrayList<ContactData> clonedList = null;
        clonedList = (ArrayList<ContactData>) originals.clone();
        return clonedList;
    }

    @Override
    public String getFilterText() {
        return mFilterText;
    }

    @Override
    public void setFilterText(String filterText) {
        mFilterText = filterText;
    }

    /*
     * Faster method for getting ContactID from cursor
     */
    public int getContactIDFromCursorColumnFaster(Cursor cursor) {
        int search = -1;
        search = cursor.getColumnIndex(ContactsContract.Contacts._ID);
        // Without an _ID column the contact ID is read from the "contact_id" column. It returns -1
        // when no ID column exists.
        if (search == -1) {
            if (Utils.isCompatible(14)) {
                search = cursor.getColumnIndex(Data.CONTACT_ID);
            } else {
                search = cursor.getColumnIndex("contact_id");
            }
        }

        return (search != -1) ? cursor.getInt(search) : -1;
    }

    /**
     * Collects the data IDs the trie returns for the field-4 lookup form of the number. It adds
     * one pair for each that still maps to a contact and has field-4 strings, so a contact storing
     * the number twice appears twice. Each pair carries the lookup form, not the caller's text.
     * Before the trie exists the list is empty.
     */
    @Override
    public ArrayList<ContactIDPhoneNumberPair> getListOfIdsByPhoneNumber(String phoneNumber) {
        ArrayList<ContactIDPhoneNumberPair> contactsIds = null;

        if (mPhoneNumbers == null) {
            contactsIds = new ArrayList<ContactIDPhoneNumberPair>();
        } else {
            contactsIds = new ArrayList<ContactIDPhoneNumberPair>();

            IPhoneCtrlEvents phoneCtrl = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
            PhoneNumberData phoneNumberData = phoneCtrl.getPhoneNumber(phoneNumber);
            if (phoneNumberData != null && phoneNumberData.getCountryCode() > -1) {
                phoneNumber = phoneNumberData.getLookupNumber();
            }

            c_vector_long dataIDs = mPhoneNumbers.lookup(phoneNumber, 4);
            if ((dataIDs != null) && (dataIDs.size() > 0)) {
                for (int i = 0; i < dataIDs.size(); i++) {
                    long dataID = dataIDs.get(i);
                    Integer contactId = mPhoneDataIDToContactID.get(dataID);
                    if (contactId != null) {
                        c_vector_char numbers = mPhoneNumbers.get(dataID, 4);

                        if ((numbers != null) && (numbers.size() > 0)) {
                            contactsIds.add(new ContactIDPhoneNumberPair(contactId.intValue(), phoneNumber));
                        }
                    }
                }
            }
        }

        return contactsIds;
    }

    /**
     * With the trie, counts the matching data rows from getListOfIdsByPhoneNumber. Without it,
     * runs a provider phone lookup and counts distinct contact IDs. Example: rows for contacts 7,
     * 7 and 9 count 2.
     */
    @Override
    public int getNumberOfContactsByPhoneNumber(String phoneNumber) {
        int contactNumber = 0;

        if (mPhoneNumbers != null) {
            contactNumber = getListOfIdsByPhoneNumber(phoneNumber).size();
        } else {
            ArrayList<Integer> ids = new ArrayList<Integer>();

            Cursor cursor = getCursorByNumber(phoneNumber);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int currID = getContactIDFromCursorColumnFaster(cursor);

                    if (currID != -1) {
                        contactNumber++;
                        ids.add(currID);
                    }
                    // Each later row is checked against the IDs seen so far, so a repeated contact
                    // counts once.
                    while (!cursor.isLast()) {
                        cursor.moveToNext();
                        currID = getContactIDFromCursorColumnFaster(cursor);
                        boolean contains = false;
                        if (currID != -1) {
                            for (Integer i : ids) {
                                if (i == currID) {
                                    contains = true;
                                }
                            }

                            if (!contains) {
                                contactNumber++;
                                ids.add(currID);
                            }
                        }
                    }
                    cursor.close();
                } else {
                    cursor.close();
                }
            }
        }

        return contactNumber;
    }

    /**
     * Finds one entry with the given display name by binary search. It then tests that entry and,
     * if needed, equal-named neighbours after it and then before it for the number. Returns null
     * when the list is missing or nothing matches; a null name falls back to getContactByNumber.
     */
    @Override
    public ContactData getContactByNumberAndName(String phoneNumber, String nameID) {
        if (mContacts == null) {
            return null;
        } else if (nameID == null) {
            return getContactByNumber(phoneNumber);
        }

        //Initial find and check
        int range = searchContacts(nameID, 0, mContacts.size() - 1);
        boolean found = false;
        if (range >= 0) {
            int maxSize = mContacts.size();
            found = matchNameAndNumber(phoneNumber, range);

            //Check the following spots for number
            if (!found) {
                int inc = 1;
                // Neighbours must equal the name exactly, case included, while the binary search
                // ignores case.
                while ((range + inc) < maxSize
                        && mContacts.get(range + inc).getDisplayName()
                                .compareTo(nameID) == 0) {
                    found = matchNameAndNumber(phoneNumber, range + inc);
                    if (found) {
                        range = range + inc;
                        break;
                    }
                    inc++;
                }
            }

            //Check under the current name
            if (!found) {
                int inc = 1;
                while ((range - inc) >= 0
                        && mContacts.get(range - inc).getDisplayName()
                                .compareTo(nameID) == 0) {
                    found = matchNameAndNumber(phoneNumber, range - inc);
                    if (found) {
                        range = range - inc;
                        break;
                    }
                    inc++;
                }
            }
        }

        if (found) {
            return getContactById(mContacts.get(range).getId());
        }
        return null;
    }

    /**
     * Reloads the contact from the provider on each call. Without the trie, compares the number
     * literally with its phones and softphones. With it, compares the number's lookup form with
     * the field-4 strings of each of the contact's data rows.
     */
    private boolean matchNameAndNumber(String phoneNumber, int contactIndex) {
        boolean matchFound = false;

        ContactData cd = getContactById(mContacts.get(contactIndex).getId());
        if (cd != null) {
            if (mPhoneNumbers == null) {
                ContactFullInfo cfi = new ContactFullInfo(cd);
                for (PhoneNumber pn : cd.getPhones()) {
                    if (pn.getNumber().equals(phoneNumber)) {
                        return true;
                    }
                }
                for (PhoneNumber pn : cfi.getSoftphones()) {
                    if (pn.getNumber().equals(phoneNumber)) {
                        return true;
                    }
                }
            } else {
                // Data IDs come from the map rebuilt together with the trie, so rows added since
                // the last rebuild are not compared.
                ArrayList<Long> dataIDs = mContactIDToPhoneDataID.get(cd.getId());
                if (dataIDs != null) {
                    for (int i = 0; i < dataIDs.size(); i++) {
                        c_vector_char numbers = mPhoneNumbers.get(dataIDs.get(i).longValue(), 4);
                        if (numbers != null) {
                            IPhoneCtrlEvents phoneCtrl = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
                            PhoneNumberData phoneNumberData = phoneCtrl.getPhoneNumber(phoneNumber);
                            if (phoneNumberData != null && phoneNumberData.getCountryCode() > -1) {
                                phoneNumber = phoneNumberData.getLookupNumber();
                            }

                            for (int j = 0; j < numbers.size(); j++) {
                                if (phoneNumber.equals(numbers.get(j))) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return matchFound;
    }

    // ****************************************************************************************** //
    // ***                                  Android specific                                 *** //
    // ****************************************************************************************** //
    public static int getContactIdFromRawContactId(Uri rawConstactUri) {
        // Maps a raw-contact URI to its aggregate contact ID; returns -1 when the URI has no row.
        int result = -1;
        Cursor cursor = Utils
                .getContext()
                .getContentResolver()
                .query(
                        rawConstactUri,
                        new String[] { RawContacts.CONTACT_ID },
                        null,
                        null,
                        null);
        try {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor
                        .getColumnIndex(RawContacts.CONTACT_ID));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get raw contact ID from the contact ID
     *
     * @param contactId The contact ID to find the raw contact ID for
     * @return -1 in case of an error, otherwise the raw contact ID
     */
    public static int getRawContactIdFromContactId(int contactId) {
        int result = -1;
        Cursor cursor = Utils
                .getContext()
                .getContentResolver()
                .query(
                        RawContacts.CONTENT_URI,
                        new String[] { _ID },
                        RawContacts.CONTACT_ID + " = ? ",
                        new String[] { String.valueOf(contactId) },
                        null);
        // When a contact groups several raw contacts, the first row the provider returns is used.
        try {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex(_ID));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Reads the thumbnail blob from the contact's photo directory and decodes it. Returns null
     * when there is no photo row or its blob is null.
     */
    public static Bitmap loadSmallPictureForContactId(int id) {
        Bitmap result = null;

        Uri photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
        photoUri = Uri.withAppendedPath(photoUri, Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = Utils.getContext().getContentResolver()
                .query(
                        photoUri,
                        new String[] { Photo.PHOTO },
                        null,
                        null,
                        null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                byte[] data = (byte[]) cursor.getBlob(cursor
                        .getColumnIndex(Photo.PHOTO));
                if (data != null) {
                    result = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * From API 14 it opens the contact's full-size display photo and decodes it. Any failure, such
     * as a contact with only a thumbnail, falls back to loadSmallPictureForContactId.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static Bitmap loadLargePictureForContactId(int id) {
        // check API level, if level is < 14 call loadSmallPictureForContactId
        if (Utils.getApiLevel() < 14) {
            return loadSmallPictureForContactId(id);
        }

        Bitmap r = null;
        Uri photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
        photoUri = Uri.withAppendedPath(photoUri,
                Contacts.Photo.DISPLAY_PHOTO);

        InputStream is = null;
        try {
            // ContentResolver.openAssetFileDescriptor throws FileNotFoundException, an
            // IOException, when the file is absent, so the first catch covers a missing display
            // photo. The second catches any other Throwable, including errors such as
            // OutOfMemoryError, which Exception would not catch.
            try {
                is = Utils.getContext().getContentResolver()
                        .openAssetFileDescriptor(photoUri, "r")
                        .createInputStream();
                r = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                Log.w(TAG, "#1 trying to recover from next exception (photoUri=" + photoUri + "): " + e.getLocalizedMessage());

                // fall back to the small picture
                r = loadSmallPictureForContactId(id);
            } catch (Throwable t) {
                Log.w(TAG, "#2 trying to recover from next exception (photoUri=" + photoUri + "): " + t.getLocalizedMessage());

                // fall back to the small picture
                r = loadSmallPictureForContactId(id);
            }
        } finally {
            // The stream is closed on success and after a failed decode.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "#3 exception during closing InputStream", e);
                }
            }
        }
        return r;
    }



    /**
     * Copies the contact's thumbnail blob into a memory stream so the cursor can be closed before
     * returning; returns null when there is no photo.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public InputStream openPhoto(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = mContext.getContentResolver().query(
                photoUri,
                new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
                null,
                null,
                null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);

                if (data != null) {
                    return new ByteArrayInputStream(data);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    // ****************************************************************************************** //
    // ***                                  Private methods                                 *** //
    // ****************************************************************************************** //

    @Override
    public ContactData getContactFullName(ContactDataBase contactData) {
        //Recall from cursor to load full name
        ContactData cd = new ContactData(contactData);
        // Names come from the first StructuredName row in data-ID order; without such a row, the
        // copy keeps whatever names ContactData(contactData) gave it.
        Cursor c = getStNameCursorByContactID(contactData.getId());
        if (c != null && c.moveToFirst()) {
            //Try to get first and last name from StructuredName
            cd.setFirstName(c.getString(c
                    .getColumnIndex(StructuredName.GIVEN_NAME)));
            cd.setLastName(c.getString(c
                    .getColumnIndex(StructuredName.FAMILY_NAME)));
        }
        if (c != null) {
            c.close();
        }
        return cd;
    }

    /**
     * Fills a ContactData object with the 'simple' set read from the current cursor row:
     * contact ID, raw contact ID, display name, photo flag, first/last name,
     * sort keys and lookup URI.
     * <p/>
     * This type of object is used in Contacts List and allows to save memory usage.
     *
     * @param c cursor positioned on the contact row
     * @param contactData object to fill, or null to create a new one
     * @return the filled object
     */
    private ContactData getSimpleContactDataFromBaseContactData(Cursor c, ContactData contactData) {
        if (contactData == null)
            contactData = new ContactData();

        // The row is read under lock, the monitor that LoadTask.onCancelled holds while it closes
        // the cursor.
        synchronized (lock) {
            // A closed cursor leaves the object unfilled; a fresh object is still returned when
            // null was passed.
            if (!c.isClosed()) {
                if (c != null && c.getCount() > 0) {
                    if (c.getPosition() == -1)
                        c.moveToFirst();

                    int contactID;
                    int rawContactID = -1;
                    int columnIndex = c.getColumnIndex(Data.CONTACT_ID);
                    if (columnIndex >= 0) {
                        contactID = c.getInt(columnIndex);
                        try {
                            rawContactID = c.getInt(c.getColumnIndex(Data.RAW_CONTACT_ID));
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                        }
                    } else {
                        contactID = c.getInt(c
                                .getColumnIndex(_ID));
                    }

                    contactData.setId(contactID);
                    contactData.setRawContactId(rawContactID);
                    // mDisplayColumn may be a sort-key column, so the displayed name follows
                    // ContactDisplayOrder.
                    String displayString = c.getString(c.getColumnIndex(mDisplayColumn));
                    contactData.setDisplayName(displayString);

                    if (c.getColumnIndex(Contacts.PHOTO_ID) >= 0) {
                        contactData.setHasPhoto(c.getString(c.getColumnIndex(Contacts.PHOTO_ID)) != null);
                    } else {
                        // Without a PHOTO_ID column the contact is marked as having a photo.
                        contactData.setHasPhoto(true);
                    }
                } else {
                    Log.d(TAG, "Sent cursor is NULL or Empty");
                }

                // In phonetic mode, sort keys come from the phonetic given and family names when
                // present, which also flags the contact as phonetic; otherwise they come from the
                // given and family names. Example: phonetic given "A" and family "B" give primary
                // "A B" and alternative "B, A"; a given name alone is used for both keys.
                if (mUsePhoneticNames) {
                    //Recall from cursor to load full name
                    if (contactData != null) {
                        contactData.setFirstName("");
                        contactData.setLastName("");
                        try {
                            if (c != null && c.getCount() > 0) {
                                if (c.getPosition() == -1)
                                    c.moveToFirst();

                                String givenName = c.getString(c.getColumnIndex(StructuredName.GIVEN_NAME));
                                contactData.setFirstName(givenName);

                                String familyName = c.getString(c.getColumnIndex(StructuredName.FAMILY_NAME));
                                contactData.setLastName(familyName);

                                String phGiv = c.getString(c.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));
                                String phFam = c.getString(c.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));
                                if (phFam != null && !phFam.isEmpty() && phGiv != null && !phGiv.isEmpty()) {
                                    contactData.setSortKeyPrimary(phGiv + " " + phFam);
                                    contactData.setSortKeyAlternative(phFam + ", " + phGiv);
                                    contactData.setHasPhoneticName(true);
                                }
                                else if (phGiv != null && !phGiv.isEmpty()) {
                                    contactData.setSortKeyPrimary(phGiv);
                                    contactData.setSortKeyAlternative(phGiv);
                                    contactData.setHasPhoneticName(true);
                                }
                                else if (phFam != null && !phFam.isEmpty()) {
                                    contactData.setSortKeyPrimary(phFam);
                                    contactData.setSortKeyAlternative(phFam);
                                    contactData.setHasPhoneticName(true);
                                }
                                else if (familyName != null && !familyName.isEmpty() && givenName != null && !givenName.isEmpty()) {
                                    contactData.setSortKeyPrimary(givenName + " " + familyName);
                                    contactData.setSortKeyAlternative(familyName + ", " + givenName);
                                }
                                else if (givenName != null && !givenName.isEmpty()) {
                                    contactData.setSortKeyPrimary(givenName);
                                    contactData.setSortKeyAlternative(givenName);
                                }
                                else {
                                    contactData.setSortKeyPrimary(familyName);
                                    contactData.setSortKeyAlternative(familyName);
                                }
                            }
                        } catch (Exception ex) {
                            Log.d(TAG, "exception: " + ex.toString());
                        }
                    }

                } else {
                    // From API 11 the sort keys come from the provider columns, and the names are
                    // split from the alternative key at commas. Example: "Doe, Jane Ann" gives
                    // last name "Doe" and first name "Jane Ann"; a key without a comma becomes the
                    // first name.
                    if (Utils.isCompatible(11))
                    {
                        contactData.setFirstName("");
                        contactData.setLastName("");
                        if (c.getColumnIndex(Contacts.SORT_KEY_PRIMARY) >= 0)
                            contactData.setSortKeyPrimary(c.getString(c.getColumnIndex(Contacts.SORT_KEY_PRIMARY)));
                        if (c.getColumnIndex(Contacts.SORT_KEY_ALTERNATIVE) >= 0)
                        {
                            String sortAlternative = c.getString(c.getColumnIndex(Contacts.SORT_KEY_ALTERNATIVE));

                            // A null key is treated as empty; "".split gives one empty token, so
                            // the first name becomes empty.
                            if(sortAlternative == null)
                                sortAlternative = "";

                            contactData.setSortKeyAlternative(sortAlternative);

                            String[] tokens = sortAlternative.split(",");
                            // A key made only of commas splits into no tokens.
                            if (tokens.length == 0)
                            {
                                contactData.setFirstName("");
                                contactData.setLastName("");
                            }
                            else if (tokens.length == 1)
                            {
                                contactData.setFirstName(tokens[0].trim());
                            }
                            else
                            {
                                contactData.setLastName(tokens[0].trim());

                                String fName = "";
                                for (int i = 1; i < tokens.length; i++)
                                {
                                    // Tokens after the first are joined with single spaces: "Doe,
                                    // Jane, Ann" gives first name "Jane Ann".
                                    if (i > 1)
                                        fName = fName.concat(" ");

                                    fName = fName.concat(tokens[i].trim());
                                }

                                contactData.setFirstName(fName);
                            }
                        }
                    }
                    else
                    {

                        // Before API 11 the cursor comes from getCursorWithFirstName, whose
                        // StructuredName columns give the names. Sort keys are built as in the
                        // phonetic branch, without the phonetic step.
                        if (contactData != null) {
                            //Recall from cursor to load full name
                            contactData.setFirstName("");
                            contactData.setLastName("");
                            try {
                                if (c != null && c.getCount() > 0) {
                                    if (c.getPosition() == -1)
                                        c.moveToFirst();

                                    String givenName = c.getString(c.getColumnIndex(StructuredName.GIVEN_NAME));
                                    contactData.setFirstName(givenName);

                                    String familyName = c.getString(c.getColumnIndex(StructuredName.FAMILY_NAME));
                                    contactData.setLastName(familyName);

                                    if (familyName != null && !familyName.isEmpty() && givenName != null && !givenName.isEmpty()) {
                                        contactData.setSortKeyPrimary(givenName + " " + familyName);
                                        contactData.setSortKeyAlternative(familyName + ", " + givenName);
                                    }
                                    else if (givenName != null && !givenName.isEmpty()) {
                                        contactData.setSortKeyPrimary(givenName);
                                        contactData.setSortKeyAlternative(givenName);
                                    }
                                    else {
                                        contactData.setSortKeyPrimary(familyName);
                                        contactData.setSortKeyAlternative(familyName);
                                    }
                                }
                            } catch (Exception ex) {
                                Log.d(TAG, "exception: " + ex.toString());
                            }
                        }
                    }
                }

                // Every list-cursor projection built in this class includes LOOKUP_KEY, which the
                // lookup URI combines with the contact ID.
                Uri contactUri = ContactsContract.Contacts.getLookupUri(
                        contactData.getId(),
                        c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));

                contactData.setLookupUri(contactUri);
            }

            return contactData;
        }
    }

    /**
     * Enriches base data through separate provider queries for phone rows, the SIP address, given
     * and family names, company and first e-mail. Null input gives null, so an unknown ID stays
     * null.
     */
    private ContactData getContactDataFromBaseContactData(
            ContactDataBase contactDataBase) {
        if (contactDataBase == null) {
            return null;
        }

        int nId = contactDataBase.getId();

        ContactData contactData = new ContactData(contactDataBase);

        // The ContactData's own phone list is cleared and refilled in place; a null result only
        // means the phone query gave no cursor.
        List<PhoneNumber> phones = getPhoneNumbersForContactID(nId, contactData.getPhones());
        if (phones == null)
            Log.w(TAG, "No phones found for contact ID " + nId);

        Cursor c = null;
        try
        {
            // SIP Address
            c = getSipAddressCursorByContactID(nId);
            if (c != null) {
                final int sipAddrColumn = c.getColumnIndex(Data.DATA1);
                // Only the first SIP address row is used.
                if (c.moveToFirst()) {
                    String sipAddress = c.getString(sipAddrColumn);
                    if (!TextUtils.isEmpty(sipAddress)) {
                        contactData.setSipAddress(sipAddress);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        try
        {
            //Load StructuredName values for a specific contact ID.
            c = getStNameCursorByContactID(nId);
            // When a StructuredName row exists, missing or empty name parts become empty strings.
            if (c != null && c.moveToFirst())
            {
                //Try to get first and last name from StructuredName
                String givenName = c.getString(c
                        .getColumnIndex(StructuredName.GIVEN_NAME));
                if (givenName != null && !givenName.isEmpty()) {
                    contactData.setFirstName(givenName);
                } else {
                    contactData.setFirstName("");
                }


                String familyName = c.getString(c
                        .getColumnIndex(StructuredName.FAMILY_NAME));

                if (familyName != null && !familyName.isEmpty()) {
                    contactData.setLastName(familyName);
                } else {
                    contactData.setLastName("");
                }
            }


            //Load Company for a specific contact ID.
            contactData.setCompany(getOrganizationForContactId(nId));

            //Load Email for a specific contact ID.
            contactData.setEmail(getEmailForContactId(nId));
        } finally
        {
            if (c != null) {
                c.close();
            }
        }

        return contactData;

    }

    /**
     * Fallback for getCursorByNumber. It queries the Data table with the clause
     * PhoneNumber.get_FIND_BY_PHONE builds and returns only contact IDs; the result is null when
     * the query fails.
     */
    private Cursor getDataCursorByPhoneNumber(Context context,
            String strPhoneNumber) {

        String where = PhoneNumber.get_FIND_BY_PHONE(strPhoneNumber);

        // query synth table
        Uri uri = Uri.withAppendedPath(Data.CONTENT_URI, ""); 

        String[] projection = new String[] {
                Data.CONTACT_ID
                };

        ContentResolver cr = context.getContentResolver();

        // cursor
        Cursor cursor = null;
        try {
            cursor = cr.query(uri,
                    projection,
                    where,
                    null,
                    null);

        } catch (Exception e) {
            // cursor is null
        }
        if (cursor == null) {
            Log.d(TAG, "getDataCursorByPhoneNumber, Cursor is null");
        }

        return cursor;
    }

    /**
     * Method to get All Contact Data information valid for Contact List
     * @param nId - ContactID
     */
    private synchronized Cursor getContactCursorByID(long nId) {

        Cursor contactCursor = null;

        if (nId < 0) {
            return contactCursor;
        }

        // The cursor has one row per data row of the contact; callers read the first.
        String where = String.format("%s = ?", Data.CONTACT_ID);
        String argv[] = { String.valueOf(nId) };

        ContentResolver cr = mContext.getContentResolver();

        String[] projection = new String[]
                {
                        Data.CONTACT_ID,
                        Data.RAW_CONTACT_ID,
                        _ID,
                        Contacts.DISPLAY_NAME,
                        Contacts.PHOTO_ID,
                };
        // If the projected query throws or returns null, the same query runs again with every
        // column; an exception from that second query reaches the caller. The method is
        // synchronized on the controller's monitor.
        try {
            contactCursor = cr.query(Data.CONTENT_URI,
                        projection,
                        where,
                        argv,
                        null);
        } catch (Exception e) {
            if(contactCursor != null)
                contactCursor.close();
            contactCursor = null;
        }

        if(contactCursor == null)
            contactCursor = cr.query(
                Data.CONTENT_URI,
                null,
                where,
                argv,
                null);

        return contactCursor;

    }

    /**
     * Method to get Phone Data information valid for Contact List.
     * @param nId - ContactID
     */
    private Cursor getPhoneCursorByContactID(long nId) {
        if (nId < 0) {
            return null;
        }

        // Rows are ordered by data ID, so phones come back in that order.
        String where = "contact_id=" + nId ;
        String[] phoneColumns = new String[] {
                Phone._ID,
                Phone.TYPE,
                Phone.NUMBER,
                Phone.LABEL
        };

        Cursor phoneCursor = null;

        try {
            phoneCursor = mContext.getContentResolver().query(Phone.CONTENT_URI,
                phoneColumns,
                where,
                null, Phone._ID);
        } catch (Exception e) {
            // cursor is null
        }

        return phoneCursor;
    }

    /**
     * Method to get the structured name data of a contact
     * @param nId - ContactID
     */
    private Cursor getStNameCursorByContactID(long nId) {
        if (nId < 0) {
            return null;
        }

        Cursor sNCursor = null;

        StringBuilder where = new StringBuilder();
        where.append(ContactsContract.Data.CONTACT_ID + "=" + nId )
            .append(" AND ")
            .append(ContactsContract.Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'");


        String[] stNameColumns = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
                };
        try {
            sNCursor = mContext.getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        stNameColumns,
                        where.toString(),
                        null, ContactsContract.Data._ID);
        } catch (Exception e) {
            // cursor is null
        }

        return sNCursor;
    }

    /**
     * Returns the company of the first organization row: the empty string when there is none or
     * the query fails, and null when that row's company is null.
     */
    private String getOrganizationForContactId(long nId) {
        String str = "";
        Cursor oCursor = null;

        String where = String.format("(%s = ?) and (%s = ?)",
                Organization.CONTACT_ID, Data.MIMETYPE);
        String argv[] = { String.valueOf(nId),
                Organization.CONTENT_ITEM_TYPE };

        String[] orgColumns = new String[] {
                Organization.COMPANY,
        };
        try {
            oCursor = mContext.getContentResolver().query(
                        Data.CONTENT_URI,
                        orgColumns,
                        where,
                        argv,
                        null);
            if (oCursor != null) {
                if (oCursor.moveToFirst()) {
                    str = oCursor
                            .getString(oCursor
                                    .getColumnIndex(Organization.COMPANY));
                }
            }
        } catch (Exception e) {
            // nothing to do .
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }

        return str;
    }

    /**
     * Method to get the first e-mail address of a contact.
     *
     * @param nId - ContactID
     * @return the e-mail address, or an empty string
     */
    private String getEmailForContactId(long nId) {
        String str = "";
        Cursor emailCursor = null;

        String where = String.format("(%s = ?) and (%s = ?)",
                Email.CONTACT_ID, Data.MIMETYPE);
        String argv[] = { String.valueOf(nId),
                Email.CONTENT_ITEM_TYPE };

        String[] emailColumns = new String[] {
                Email.ADDRESS,
        };
        try {
            // Rows are ordered by the e-mail TYPE value, so when there are several addresses the
            // lowest type wins.
            emailCursor = mContext.getContentResolver().query(
                        Data.CONTENT_URI,
                        emailColumns,
                        where,
                        argv,
                        Email.TYPE);
            if (emailCursor != null) {
                if (emailCursor.moveToFirst()) {
                    str = emailCursor
                            .getString(emailCursor
                                    .getColumnIndex(Email.ADDRESS));
                }
            }
        } catch (Exception e) {
            // nothing to do .
        } finally {
            if (emailCursor != null) {
                emailCursor.close();
            }
        }

        return str;
    }

    /**
     * Returns null below API 9 or for negative IDs. Rows come ordered by data ID, and
     * getContactDataFromBaseContactData reads the first.
     */
    private Cursor getSipAddressCursorByContactID(long nId) {
        if (nId < 0 || !Utils.isCompatible(9)) {
            return null;
        }

        Cursor sNCursor = null;

        StringBuilder where = new StringBuilder();
        where.append(ContactsContract.Data.CONTACT_ID + "=" + nId )
            .append(" AND ")
            .append(ContactsContract.Data.MIMETYPE + " = " + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType());


        String[] stNameColumns = new String[] {
                ContactsContract.CommonDataKinds.Phone.DATA1,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                };
        try {
            sNCursor = mContext.getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        stNameColumns,
                        where.toString(),
                        null, ContactsContract.Data._ID);
        } catch (Exception e) {
            // cursor is null
        }

        return sNCursor;
    }

    /**
     * Uses two queries. The first picks, for every contact in where, one StructuredName data ID:
     * the first returned after ordering by contact ID. The second reads those rows with the name
     * columns the list needs. Returns null when nothing matches or the second query fails.
     */
    private Cursor getCursorWithFirstName(String where) {
        Cursor oCursor = null;
        Cursor tmp = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {Data.CONTACT_ID, _ID},
                where + " AND " + ContactsContract.Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'", null, Data.CONTACT_ID + " COLLATE LOCALIZED ASC");

        if (tmp.moveToFirst()) {
            StringBuilder stringBuilderExcluded = new StringBuilder();
            try {
                // keep only the first name row of each contact
                long lastContactId = -1;
                int contactIdIndex = tmp.getColumnIndex(Data.CONTACT_ID);
                int idIndex = tmp.getColumnIndex(_ID);
                do {
                    long contactId = tmp.getLong(contactIdIndex);
                    // Rows arrive grouped by contact, so comparing with the previous contact ID
                    // keeps one row each. Example: contact 5 with rows 11 and 12 keeps whichever
                    // comes first.
                    if (contactId != lastContactId) {
                        stringBuilderExcluded.append(tmp.getLong(idIndex)).append(",");
                        lastContactId = contactId;
                    }
                } while (tmp.moveToNext());
            } finally {
                if (tmp != null) {
                    tmp.close();
                }
            }

            String prolog = "";
            // Drops the trailing comma, e.g. "11,14," becomes "11,14".
            if (stringBuilderExcluded.length() > 0) prolog = stringBuilderExcluded.substring(0, stringBuilderExcluded.length() - 1);
            StringBuilder stringBuilder = new StringBuilder(_ID + " in (" + prolog + ")");

            try {

                String[] tmpProjection1;
                // The phonetic projection adds the two phonetic columns read by
                // getSimpleContactDataFromBaseContactData.
                if (mUsePhoneticNames) {
                    tmpProjection1 = new String[] {
                            _ID,
                            Data.CONTACT_ID,
                            Data.RAW_CONTACT_ID,
                            Contacts.DISPLAY_NAME,
                            Contacts.PHOTO_ID,
                            StructuredName.GIVEN_NAME,
                            StructuredName.FAMILY_NAME,
                            StructuredName.PHONETIC_GIVEN_NAME,
                            StructuredName.PHONETIC_FAMILY_NAME,
                            Contacts.LOOKUP_KEY
                    };
                }
                else {
                    tmpProjection1 = new String[] {
                            _ID,
                            Data.CONTACT_ID,
                            Data.RAW_CONTACT_ID,
                            Contacts.DISPLAY_NAME,
                            Contacts.PHOTO_ID,
                            StructuredName.GIVEN_NAME,
                            StructuredName.FAMILY_NAME,
                            Contacts.LOOKUP_KEY
                    };
                }

                oCursor =  mContext.getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        tmpProjection1,
                        where + " AND " + stringBuilder + " AND " + ContactsContract.Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'",
                        null,
                        null
                );
            } catch (Exception e) {
                Log.w(TAG, "Query failed - " + e);
                if(oCursor != null)
                    oCursor.close();
            }
        } else {
            Log.w(TAG, "No any raw contact found that matches the criterion.");
            if(tmp != null)
                tmp.close();
        }

        return oCursor;
    }

    /**
     * Finds every contact with at least one row under mUri matching
     * PhoneNumber.get_WHERE_WITH_NO_FILTER, then queries those contacts with the columns the list
     * needs. Before API 11 and in phonetic mode, names come from getCursorWithFirstName. Otherwise
     * Contacts is queried with sort-key columns, retrying with smaller projections. Also records
     * mSortColumn and mDisplayColumn. Returns null when nothing matches.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Cursor getCursorBriaContacts_new() {
        Log.d(TAG, "start");

        Cursor oCursor = null;

        String where = PhoneNumber.get_WHERE_WITH_NO_FILTER();

        String[] projection = new String[] {
                _ID,
                Data.CONTACT_ID,
        };

        Cursor tmp = mContext.getContentResolver().query(mUri, projection, where, null,  _ID);
        if (tmp == null) {
            cursorLoaded = true;
        }
        else {
            if (tmp.moveToFirst()) {
                StringBuilder stringBuilderExcluded = new StringBuilder();
                try {
                    long id;
                    HashMap<Long, Integer> excluded = new HashMap<Long, Integer>();
                    int contact_id_index = tmp.getColumnIndex(Data.CONTACT_ID);
                    do {

                        id = tmp.getLong(contact_id_index);
                        // Data rows of one contact repeat its ID; the map keeps each ID once.
                        // Example: rows for contacts 3, 3 and 8 give "3,8".
                        if (!excluded.containsKey(id)) {
                            excluded.put(id, 0);
                            stringBuilderExcluded.append(id).append(",");
                        }
                    } while (tmp.moveToNext());
                } finally {
                    if (tmp != null) {
                        tmp.close();
                    }
                }

                String prolog = "";
                if (stringBuilderExcluded.length() > 0) prolog = stringBuilderExcluded.substring(0, stringBuilderExcluded.length() - 1);
                StringBuilder stringBuilder = new StringBuilder(_ID + " in (" + prolog + ")");
                Log.d(TAG, "mSettingsCtrl.getInt(ESetting.ContactSortOrder): " + mSettingsCtrl.getInt(ESetting.ContactSortOrder));

                // The sort-key columns of Contacts exist from API 11, so older devices sort by
                // display name and read names from StructuredName rows.
                if (!Utils.isCompatible(11)) {
                    mSortColumn = Contacts.DISPLAY_NAME;
                    mDisplayColumn = Contacts.DISPLAY_NAME;
                    oCursor = getCursorWithFirstName(Data.CONTACT_ID + " in (" + prolog + ")");
                    cursorLoaded = true;
                }

                else if (mUsePhoneticNames) {
                    mSortColumn = Contacts.DISPLAY_NAME;
                    mDisplayColumn = Contacts.DISPLAY_NAME;
                    oCursor = getCursorWithFirstName(Data.CONTACT_ID + " in (" + prolog + ")");
                }
                else {
                    // ContactSortOrder 2 selects the alternative key for sorting, and any other
                    // value the primary key.
                    if (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 2) {
                        mSortColumn = Contacts.SORT_KEY_ALTERNATIVE;
                    } else {
                        mSortColumn = Contacts.SORT_KEY_PRIMARY;
                    }

                    if (mSettingsCtrl.getInt(ESetting.ContactDisplayOrder) == 1) {
                        mDisplayColumn = Contacts.SORT_KEY_PRIMARY;
                    } else {
                        mDisplayColumn = Contacts.SORT_KEY_ALTERNATIVE;
                    }

                    // Up to three attempts are made, each only if the previous one failed or gave
                    // no cursor. The second drops CONTACT_ID, and the third also drops
                    // RAW_CONTACT_ID. Without CONTACT_ID, getSimpleContactDataFromBaseContactData
                    // reads _ID as the contact ID.
                    if (oCursor == null) {
                        String[] tmpProjection1 = new String[] {
                                Data.CONTACT_ID,
                                Data.RAW_CONTACT_ID,
                                _ID,
                                Contacts.DISPLAY_NAME,
                                Contacts.PHOTO_ID,
                                Contacts.SORT_KEY_PRIMARY,
                                Contacts.SORT_KEY_ALTERNATIVE,
                                Contacts.LOOKUP_KEY,
                        };

                        try {
                            oCursor = mContext.getContentResolver().query(
                                    Contacts.CONTENT_URI,
                                    tmpProjection1,
                                    stringBuilder.toString(),
                                    null,
                                    null);
                        } catch (Exception e) {
                            Log.w(TAG, "Query failed1 - " + e);
                            if(oCursor != null)
                                oCursor.close();
                            oCursor = null;
                        }
                    }

                    if (oCursor == null) {

                        String[] tmpProjection1 = new String[] {
                                Data.RAW_CONTACT_ID,
                                _ID,
                                Contacts.DISPLAY_NAME,
                                Contacts.PHOTO_ID,
                                Contacts.SORT_KEY_PRIMARY,
                                Contacts.SORT_KEY_ALTERNATIVE,
                                Contacts.LOOKUP_KEY, };

                        try {
                            oCursor = mContext.getContentResolver().query(
                                    Contacts.CONTENT_URI,
                                    tmpProjection1,
                                    stringBuilder.toString(),
                                    null,
                                    null);
                        } catch (Exception e) {
                            Log.w(TAG, "Query failed2 - " + e);
                            if(oCursor != null)
                                oCursor.close();
                            oCursor = null;
                        }
                    }

                    if (oCursor == null) {
                        String[] tmpProjection1 = new String[] {
                                _ID,
                                Contacts.DISPLAY_NAME,
                                Contacts.PHOTO_ID,
                                Contacts.SORT_KEY_PRIMARY,
                                Contacts.SORT_KEY_ALTERNATIVE,
                                Contacts.LOOKUP_KEY, };

                        try {
                            oCursor = mContext.getContentResolver().query(
                                    Contacts.CONTENT_URI,
                                    tmpProjection1,
                                    stringBuilder.toString(),
                                    null,
                                    null);
                        } catch (Exception e) {
                            Log.w(TAG, "Query failed3 - " + e);
                            if(oCursor != null)
                                oCursor.close();
                            oCursor = null;
                        }
                    }

                   cursorLoaded = true;

                    Log.d(TAG, "finish");
                }
            } else {
                Log.w(TAG, "No any raw contact found that matches the criterion.");
                if(tmp != null)
                    tmp.close();

                cursorLoaded = true;
            }
        }

        return oCursor;
    }

    /**
     * Returns the contact ID of every SIP address row whose contact has a non-empty display name,
     * in contact-ID order and possibly repeated. Returns null below API 9 and an empty list when
     * the query fails.
     */
    private ArrayList<Integer> getSipAddressCursor() {
        ArrayList<Integer> userIds = new ArrayList<Integer>();
        Cursor sNCursor = null;
        if (Utils.isCompatible(9)) {
            StringBuilder where = new StringBuilder();
            where.append(ContactsContract.Data.MIMETYPE + " = " + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType())
                .append(" AND ")
                .append("(" + Contacts.DISPLAY_NAME + " IS NOT NULL)")
                .append(" AND ")
                .append("(" + Contacts.DISPLAY_NAME + "<> '')");


            String[] stNameColumns = new String[] {
                    ContactsContract.CommonDataKinds.Phone.DATA1,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    };
            try {
                sNCursor = mContext.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            stNameColumns,
                            where.toString(),
                            null,
                            ContactsContract.Data.CONTACT_ID);
            } catch (Exception e) {
                // cursor is null
            }

            if (sNCursor != null) {
                if (sNCursor.moveToFirst()) {
                    userIds.add(sNCursor.getInt(sNCursor
                            .getColumnIndex(ContactsContract.Data.CONTACT_ID)));
                    while (sNCursor.moveToNext()) {
                        userIds.add(sNCursor.getInt(sNCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
                    }
                }

                sNCursor.close();
            }
        } else {
            userIds = null;
        }
        return userIds;

    }

    /**
     * Turns each cursor row into a ContactData. From API 18 it then appends contacts that have
     * softphones or SIP addresses but were not in the cursor, and sorts the result. In phonetic
     * mode contacts go into three groups, each sorted alone and joined in the order lPhonetic,
     * lAlphaPhonetic, lNoPhonetic; otherwise one list is sorted.
     */
    private ArrayList<ContactData> convertCursorToList(Cursor cursor) {
        Log.d(TAG, "convertCursorToList start");
        ArrayList<ContactData> toReturn = new ArrayList<ContactData>();
        ArrayList<ContactData> lPhonetic = new ArrayList<ContactData>();
        ArrayList<ContactData> lAlphaPhonetic = new ArrayList<ContactData>();
        ArrayList<ContactData> lNoPhonetic = new ArrayList<ContactData>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The first row is handled here, and later rows by the loop below with the same
                // grouping.
                ContactData contact = getSimpleContactDataFromCursor(cursor, null);
                if (mUsePhoneticNames)
                {
                    if (contact.getHasPhoneticName())
                    {
                        //Not Hiragana and not Katakana and not Hankaku Kana
                        if (  !mHiragana.contains(contact.getSortKeyPrimary().substring(0, 1)) &&
                              !mKatakana.contains(contact.getSortKeyPrimary().substring(0, 1)) &&
                              !mHankakuKana.contains(contact.getSortKeyPrimary().substring(0, 1)))
                        {
                            lAlphaPhonetic.add(contact);
                        }
                        else
                        {
                            lPhonetic.add(contact);
                        }

                    }
                    else
                    {
                        lNoPhonetic.add(contact);
                    }
                }
                else
                    toReturn.add(contact);

                while (cursor.moveToNext()) {
                    contact = getSimpleContactDataFromCursor(cursor, null);
                    if (mUsePhoneticNames)
                    {
                        if (contact.getHasPhoneticName())
                        {
                            //Not Hiragana and not Katakana and not Hankaku Kana
                            if (  !mHiragana.contains(contact.getSortKeyPrimary().substring(0, 1)) &&
                                  !mKatakana.contains(contact.getSortKeyPrimary().substring(0, 1)) &&
                                  !mHankakuKana.contains(contact.getSortKeyPrimary().substring(0, 1)))
                            {
                                lAlphaPhonetic.add(contact);
                            }
                            else
                            {
                                lPhonetic.add(contact);
                            }

                        }
                        else
                        {
                            lNoPhonetic.add(contact);
                        }
                    }
                    else
                        toReturn.add(contact);

                }
            }
        }

        // From API 18, contacts recorded in ContactsDB as having softphones and contacts with SIP
        // address rows are fetched one by one. Each is added when no group holds its ID yet, and
        // each fetch queries the provider.
        if (Utils.isCompatible(18)) {
            // Add softphone contacts
            int[] softPhones = loadSoftPhoneNumbers();
            if (softPhones!=null){
                ContactData contactData;
                ContactsDB db = new ContactsDB(mContext);
                for (int i = 0; i < softPhones.length; i++){
                    contactData = getContactById(softPhones[i]);
                    // contains relies on ContactData.equals while the loops below compare IDs, so
                    // a contact already present as a different object is still skipped.
                    if (contactData!=null && !toReturn.contains(contactData) && !lPhonetic.contains(contactData) && !lAlphaPhonetic.contains(contactData) && !lNoPhonetic.contains(contactData)){
                        boolean contactExistsInRange = false;
                        for (ContactData tmp : toReturn)
                        {
                            if (tmp.getId() == contactData.getId())
                                contactExistsInRange = true;
                        }

                        for (ContactData tmp : lPhonetic)
                        {
                            if (tmp.getId() == contactData.getId())
                                contactExistsInRange = true;
                        }

                        for (ContactData tmp : lAlphaPhonetic)
                        {
                            if (tmp.getId() == contactData.getId())
                                contactExistsInRange = true;
                        }

                        for (ContactData tmp : lNoPhonetic)
                        {
                            if (tmp.getId() == contactData.getId())
                                contactExistsInRange = true;
                        }

                        if (!contactExistsInRange)
                        {
                            // Added contacts take the display name as primary key, and "last,
                            // first" as alternative key when a last name exists. Example: last
                            // "Doe" and first "Jane" give "Doe, Jane"; without a last name the
                            // display name is used.
                            contactData.setSortKeyPrimary(contactData.getDisplayName());
                            if (contactData.getLastName() == null || contactData.getLastName().isEmpty())
                                contactData.setSortKeyAlternative(contactData.getDisplayName());
                            else
                                contactData.setSortKeyAlternative(contactData.getLastName() + ", " + contactData.getFirstName());

                            if (mUsePhoneticNames)
                            {
                                if (contactData.getHasPhoneticName())
                                {
                                    //Not Hiragana and not Katakana and not Hankaku Kana
                                    if (  !mHiragana.contains(contactData.getSortKeyPrimary().substring(0, 1)) &&
                                          !mKatakana.contains(contactData.getSortKeyPrimary().substring(0, 1)) &&
                                          !mHankakuKana.contains(contactData.getSortKeyPrimary().substring(0, 1)))
                                    {
                                        lAlphaPhonetic.add(contactData);
                                    }
                                    else
                                    {
                                        lPhonetic.add(contactData);
                                    }
                                }
                                else
                                    lNoPhonetic.add(contactData);
                            }
                            else
                                toReturn.add(contactData);
                        }
                    }
                }
                Log.d(TAG, "convertCursorToList() - close database");
                db.close();
            }

            // Add sip contacts
            List<Integer> sipIds = getSipAddressCursor();
            // Same merge for SIP address contacts; an ID repeated by getSipAddressCursor is
            // skipped by the same checks.
            if (sipIds != null) {
                ContactData contactData;
                ContactsDB db = new ContactsDB(mContext);
                for (int i = 0; i < sipIds.size(); i++) {
                    contactData = getContactById(sipIds.get(i));
                    if (contactData != null && !toReturn.contains(contactData) && !lPhonetic.contains(contactData) && !lAlphaPhonetic.contains(contactData) && !lNoPhonetic.contains(contactData)) {
                        boolean contactExistsInRange = false;
                        for (ContactData tmp : toReturn)
                        {
                            if (tmp.getId() == contactData.getId())
                                contactExistsInRange = true;
                        }

                        for (ContactData tmp : lPhonetic)
                        {
                            if (tmp.getId() == contactData.getId())
                                contactExistsInRange = true;
                        }

                        for (ContactData tmp : lAlphaPhonetic)
                        {
                            if (tmp.getId() == contactData.getId())
                                contactExistsInRange = true;
                        }

                        for (ContactData tmp : lNoPhonetic)
                        {
                            if (tmp.getId() == contactData.getId())
                                contactExistsInRange = true;
                        }

                        if (!contactExistsInRange)
                         {
                             contactData.setSortKeyPrimary(contactData.getDisplayName());
                             if (contactData.getLastName() == null || contactData.getLastName().isEmpty())
                                 contactData.setSortKeyAlternative(contactData.getDisplayName());
                             else
                                 contactData.setSortKeyAlternative(contactData.getLastName() + ", " + contactData.getFirstName());
                             if (mUsePhoneticNames)
                             {
                                 if (contactData.getHasPhoneticName())
                                 {
                                     //Not Hiragana and not Katakana and not Hankaku Kana
                                     if (  !mHiragana.contains(contactData.getSortKeyPrimary().substring(0, 1)) &&
                                           !mKatakana.contains(contactData.getSortKeyPrimary().substring(0, 1)) &&
                                           !mHankakuKana.contains(contactData.getSortKeyPrimary().substring(0, 1)))
                                     {
                                         lAlphaPhonetic.add(contactData);
                                     }
                                     else
                                     {
                                         lPhonetic.add(contactData);
                                     }
                                 }
                                 else
                                     lNoPhonetic.add(contactData);
                             }
                             else
                                 toReturn.add(contactData);
                         }
                     }
                }
                Log.d(TAG, "convertCursorToList() - close database 2");
                db.close();
            }
        }

        Log.d(TAG, "convertCursorToList list created");
        if (mUsePhoneticNames) {
            Log.d(TAG, "convertCursorToList lPhonetic.size(): " + lPhonetic.size());
            Log.d(TAG, "convertCursorToList lAlphaPhonetic.size(): " + lAlphaPhonetic.size());
            Log.d(TAG, "convertCursorToList lNoPhonetic.size(): " + lNoPhonetic.size());

            // ContactSortOrder 1 sorts by the primary key, and any other value by the alternative
            // key; groups of fewer than two are left alone.
            if (lPhonetic.size() > 1)
                sortContactsList(lPhonetic, 0, lPhonetic.size()-1, (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1));
            if (lAlphaPhonetic.size() > 1)
                sortContactsList(lAlphaPhonetic, 0, lAlphaPhonetic.size()-1, (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1));
            if (lNoPhonetic.size() > 1)
                sortContactsList(lNoPhonetic, 0, lNoPhonetic.size()-1, (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1));

            toReturn.addAll(lPhonetic);
            toReturn.addAll(lAlphaPhonetic);
            toReturn.addAll(lNoPhonetic);

            Log.d(TAG, "convertCursorToList lList.size(): " + toReturn.size());
        }
        else {
            Log.d(TAG, "convertCursorToList lList.size(): " + toReturn.size());
            if (toReturn.size() > 1)
                sortContactsList(toReturn, 0, toReturn.size()-1, (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1));
        }

        return toReturn;
    }

    /**
     * Top-down merge sort of the inclusive range l to r, done in place through sort. Example:
     * range 0 to 4 splits at 2 into 0 to 2 and 3 to 4.
     */
    private void sortContactsList(List<ContactData> arr, int l, int r, boolean sortByFirstName) {

        if (l < r) {
            // Find the middle point
            int m = l + (r - l) / 2;

            // Sort first and second halves
            sortContactsList(arr, l, m, sortByFirstName);
            sortContactsList(arr, m + 1, r, sortByFirstName);

            // Merge the sorted halves
            sort(arr, l, m, r, sortByFirstName);
        }
    }

    /**
     * Merges the sorted runs l to m and m+1 to r through a temporary list, comparing the chosen
     * key case-insensitively. A null key on either side is taken first, and on equal keys the
     * right-hand element goes first. Example: "b" at l and "a" at r give "a", "b".
     */
    private void sort(List<ContactData> arr, int l, int m, int r, boolean sortByFirstName) {
        int i = l;
        int j = m + 1;

        ArrayList<ContactData> temp = new ArrayList<ContactData>();

        while (i <= m && j <= r) {
            if (sortByFirstName) {
                int comparison;
                if (arr.get(i).getSortKeyPrimary() == null)
                    comparison = -1;
                else if (arr.get(j).getSortKeyPrimary() == null)
                    comparison = 1;
                else {
                    comparison = arr.get(i).getSortKeyPrimary().compareToIgnoreCase(arr.get(j).getSortKeyPrimary());
                }

                if (comparison < 0) {
                    temp.add(arr.get(i));
                    i++;
                } else if (comparison >= 0) {
                    temp.add(arr.get(j));
                    j++;
                }
            } else {
                int comparison;
                if (arr.get(i).getSortKeyAlternative() == null)
                    comparison = -1;
                else if (arr.get(j).getSortKeyAlternative() == null)
                    comparison = 1;
                else {
                    comparison = arr.get(i).getSortKeyAlternative().compareToIgnoreCase(arr.get(j).getSortKeyAlternative());
                }

                if (comparison < 0) {
                    temp.add(arr.get(i));
                    i++;
                } else if (comparison >= 0) {
                    temp.add(arr.get(j));
                    j++;
                }
            }
        }
        while (i <= m) {
            temp.add(arr.get(i));
            i++;
        }

        while (j <= r) {
            temp.add(arr.get(j));
            j++;
        }

        // temp holds r-l+1 elements and is copied back starting at position l.
        for (i = 0; i < temp.size(); i++) {
            arr.set(i + l, temp.get(i));
        }
    }

    /**
     * Unless ShowUriDomain is on, an address is cut before its first '@' when '@' is not the first
     * character. It queries PhoneLookup with the encoded number and falls back to
     * getDataCursorByPhoneNumber when that gives no cursor. Returns null for blank input.
     */
    private Cursor getCursorByNumber(String phoneNumber) {
        Cursor phoneNumberCursor = null;

        boolean showUriDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);
        if (!showUriDomain) {
            int i = phoneNumber.indexOf("@");
            if (i > 0) {
                phoneNumber = (String) phoneNumber.subSequence(0, i);
            }
        }
        Log.d(TAG, "getCursorByNumber " + phoneNumber);

        if (phoneNumber != null && phoneNumber.trim().length() > 0) {
            phoneNumber = phoneNumber.trim();
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            ContentResolver contentResolver = mContext.getContentResolver();

            try {
                phoneNumberCursor = contentResolver.query(uri,
                        new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME },
                        null, null, null);
            } catch (Exception e) {
                // cursor is null
            }
            if (phoneNumberCursor == null) {
                phoneNumberCursor = getDataCursorByPhoneNumber(mContext, phoneNumber);
            }
        }

        return phoneNumberCursor;
    }

    /**
     * Each fire method wraps one observer callback in an INotificationAction and passes it to the
     * base class's notifyObserver.
     */
    private void fireOnContactListChanged() {
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute(IContactsCtrlObserver observer) {
                observer.onContactListChanged();
            }
        });
    }

    private void fireOnContactsLoaded() {
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute(IContactsCtrlObserver observer) {
                observer.onContactsLoaded();
            }
        });
    }

    private void fireOnPhoneNumberListUpdated() {
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute(IContactsCtrlObserver observer) {
                observer.onPhoneNumberListUpdated();
            }
        });
    }

    private void fireOnContactDeleted() {
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute(IContactsCtrlObserver observer) {
                observer.onContactDeleted();
            }
        });
    }

    /**
     * Gathers the contact's phone-number entries, softphones and SIP address, then returns the
     * subtype string of the first entry equal to the number. With '@' the comparison is literal;
     * otherwise both sides are formatted by the phone controller and sanitized first. Returns the
     * empty string when nothing matches.
     */
    @Override
    public String getPhoneTypeForNumber(String number, int contactId) {
        ContactData contactData = getContactById(contactId);
        ContactFullInfo fullInfo = new ContactFullInfo(contactData);

        // Phone numbers, softphones and the SIP address of the contact
        ArrayList<PhoneNumber> candidates = new ArrayList<PhoneNumber>();
        for (PhoneNumber phoneNumber : fullInfo.getPhones()) {
            if (phoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) {
                candidates.add(phoneNumber);
            }
        }
        for (PhoneNumber phoneNumber : fullInfo.getSoftphones()) {
            candidates.add(phoneNumber);
        }
        if (!TextUtils.isEmpty(fullInfo.getSipAddress())) {
            PhoneNumber sipAddress = new PhoneNumber();
            sipAddress.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
            sipAddress.setSubType(0);
            sipAddress.setNumber(fullInfo.getSipAddress());
            candidates.add(sipAddress);
        }

        if (number.contains("@")) {
            for (int i = 0; i < candidates.size(); i++) {
                PhoneNumber candidate = candidates.get(i);
                if (!TextUtils.isEmpty(candidate.getNumber()) && number.equals(candidate.getNumber())) {
                    return candidate.getSubTypeString();
                }
            }
        } else {
            IPhoneCtrlEvents phoneCtrl = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
            String sanitizedNumber = Validator.getSanitizedPhoneNumber(phoneCtrl.getFormattedNumber(number, true));
            for (int i = 0; i < candidates.size(); i++) {
                PhoneNumber candidate = candidates.get(i);
                if (!TextUtils.isEmpty(candidate.getNumber())
                        && sanitizedNumber.equals(Validator.getSanitizedPhoneNumber(
                                phoneCtrl.getFormattedNumber(candidate.getNumber(), true)))) {
                    return candidate.getSubTypeString();
                }
            }
        }

        return "";
    }

    /**
     * Clears and refills phoneNumbers in place, or a new list when it is null, adding rows with a
     * non-empty number. The label is kept only for TYPE_CUSTOM rows. Returns null, leaving the
     * given list untouched, when no cursor was returned.
     */
    private List<PhoneNumber> getPhoneNumbersForContactID(long nId,
            List<PhoneNumber> phoneNumbers) {

        Cursor phoneNumberCursor = null;
        List<PhoneNumber> result = null;
        String phoneNumber;

        phoneNumberCursor = getPhoneCursorByContactID(nId);
        if (phoneNumberCursor != null) {

            if (phoneNumbers == null) {
                result = new ArrayList<PhoneNumber>();
            } else {
                phoneNumbers.clear();
                result = phoneNumbers;
            }

            try {
                int colPhoneID = phoneNumberCursor.getColumnIndex(Phone._ID);
                int colPhoneType = phoneNumberCursor.getColumnIndex(Phone.TYPE);
                int colPhoneNumber = phoneNumberCursor.getColumnIndex(Phone.NUMBER);
                int colPhoneLabel = phoneNumberCursor.getColumnIndex(Phone.LABEL);
                // moveToNext from the initial position starts at the first row.
                while (phoneNumberCursor.moveToNext()) {
                    phoneNumber = phoneNumberCursor.getString(colPhoneNumber);
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        final int phoneType = phoneNumberCursor.getInt(colPhoneType);
                        final long dataId = phoneNumberCursor.getLong(colPhoneID);
                        String phoneLabel = null;
                        if (phoneType == Phone.TYPE_CUSTOM) {
                            phoneLabel = phoneNumberCursor.getString(colPhoneLabel);
                        }
                        result.add(
                                new PhoneNumber(
                                        PhoneNumber.EPhoneNumberType.ePhoneNumber,
                                        phoneType,
                                        phoneNumber,
                                        false,
                                        phoneLabel,
                                        Long.valueOf(dataId)));
                    }
                }
            } finally {
                if (phoneNumberCursor != null) {
                    phoneNumberCursor.close();
                }
            }
        } else {
            Log.e(TAG, " Cursor null!");
        }

        return result;
    }

    /**
     * Drops the cached cursor and starts a reload without checking mUpdateComplete. The new task
     * queries afresh and sorts by the current settings.
     */
    @Override
    public void resortList() {
        mContactsCursor = null;
        new ContactAsyncTask().execute("");
        mUpdateComplete = false;
    }

    /**
     * Starts a reload only when none is running; otherwise sets mContactChanged so
     * handleContactsUpdated reloads once more. It keeps the cached cursor, so
     * getCursorBriaContacts reuses it while it is open and non-empty.
     */
    @Override
    public void updateContactsInBackground() {
        if (mUpdateComplete) {
            cursorLoaded = false;
            new ContactAsyncTask().execute("");
            mUpdateComplete = false;
        } else {
            Log.d(TAG, "updateContactsInBackground::Contacts currently being updated, update again when completed");
            mContactChanged = true;
        }
    }

    /**
     * Provider change callback with the same gating, except that it drops the cached cursor so the
     * reload queries afresh. Many changes during one reload collapse into one follow-up.
     */
    @Override
    public void onContactsChange() {
        if (mUpdateComplete) {
            Log.d(TAG, "Contacts changed, update cursor");
            mContactsCursor = null;
            new ContactAsyncTask().execute("");
            mUpdateComplete = false;
        } else {
            Log.d(TAG, "Contacts currently being updated, update again when completed");
            mContactChanged = true;
        }
    }

    /**
     * Runs on the main thread after ContactAsyncTask. If a change arrived during the load, this
     * cursor is discarded and another load starts. Otherwise the cursor is published, observers
     * are told, and a phone-number rebuild starts unless one is already running.
     */
    private void handleContactsUpdated(Cursor cursor) {
        if (mContactChanged) {
            Log.d(TAG, "handleContactsUpdated::Contacts changed during AsyncTask, update cursor again");
            mContactsCursor = null;
            new ContactAsyncTask().execute("");
            mUpdateComplete = false;
            mContactChanged = false;
        } else {
            Log.d(TAG, "handleContactsUpdated, notify contacts change");
            mContactsCursor = cursor;
            notifyOnContactsChange();
            mUpdateComplete = true;
            cursorLoaded = true;

            if (mPhoneNumberAsyncTask == null)
                mPhoneNumberAsyncTask = new PhoneNumberAsyncTask().execute();
        }
    }

    /**
     * Queries all phone number and SIP address data rows together with their contact IDs.
     */
    private Cursor loadPhoneNumbers() {
        // query synth table
        Uri uri = Uri.withAppendedPath(Data.CONTENT_URI, "");

        // Keeps only phone-number and SIP-address rows, selected by the MIME type values from
        // EPhoneNumberType.
        String where = "(mimetype = " + PhoneNumber.EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ")" +
                       " OR (mimetype = " + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType() + ")";

        // DATA4 is indexed only for rows that are not phone rows; getPhoneNumbers reads the MIME
        // type to tell them apart.
        String[] projection = new String[] {
                Phone._ID,
                Phone.CONTACT_ID,
                Phone.NUMBER,
                Phone.TYPE,
                Phone.LABEL,
                Data.DATA4,
                Phone.MIMETYPE };

        ContentResolver cr = mContext.getContentResolver();

        // cursor
        Cursor cursor = null;
        try {
            cursor = cr.query(uri,
                    projection,
                    where,
                    null,
                    null);
        } catch (Exception e) {
            // cursor is null
        }
        if (cursor == null) {
            Log.d(TAG, "loadPhoneNumbers, Cursor is null");
        }

        return cursor;


    }

    /**
     * Parses the comma-separated user IDs from ContactsDB.getUserIdsWithSoftphones into ints;
     * returns null when the string is empty. Example: "4,9" gives {4, 9}.
     */
    private int[] loadSoftPhoneNumbers() {

        ContactsDB contactsDB = new ContactsDB(mContext);
        int softPhones[] = null;
        String usersIDs;

        usersIDs = contactsDB.getUserIdsWithSoftphones();

        if (!usersIDs.isEmpty()){
            String idsArray[] =  usersIDs.split(",");
            softPhones = new int[idsArray.length];
            for (int i = 0; i < idsArray.length; i++){
                softPhones[i] = Integer.parseInt(idsArray[i]);
            }
        }

        Log.d(TAG, "loadSoftPhoneNumbers() - close database");
        contactsDB.close();
        return softPhones;

    }

    //Loads Phone numbers and associated contact ids. Then passes that information into separate arrays via C program.
    //Creates map of phone numbers and contact ids to id's in trie/array...
    private void getPhoneNumbers() {

        // Builds the trie and the four maps as locals and assigns them to the fields only after
        // every provider row and softphone is processed, so lookups keep using the previous set
        // during the rebuild. With no cursor nothing is replaced.
        Cursor cursor = loadPhoneNumbers();

        c_vector_long dataIDs = new c_vector_long();
        c_vector_char numbers = new c_vector_char();
        c_vector_int numberTypes = new c_vector_int();

        if (cursor == null) {
            Log.d(TAG, "sortPhoneNumbers, Cursor is null");
        } else {

            int colPhoneID = cursor.getColumnIndex(Phone._ID);
            int colContactID = cursor.getColumnIndex(Phone.CONTACT_ID);
            int colPhoneNumber = cursor.getColumnIndex(Phone.NUMBER);
            int colPhoneType = cursor.getColumnIndex(Phone.TYPE);
            int colPhoneLabel = cursor.getColumnIndex(Phone.LABEL);
            int colData4 = cursor.getColumnIndex(Data.DATA4);
            int colMimeType = cursor.getColumnIndex(Phone.MIMETYPE);

            LongSparseArray<Integer> phoneDataIDToContactID = new LongSparseArray<Integer>();
            SparseArray<ArrayList<Long>> contactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
            LongSparseArray<Integer> phoneDataIDToSubtype = new LongSparseArray<Integer>();
            LongSparseArray<String> phoneDataIDToLabel = new LongSparseArray<String>();

            String mimeType = "";
            while (cursor.moveToNext()) {
                long dataID = cursor.getLong(colPhoneID);
                int contactID = cursor.getInt(colContactID);
                String phoneNumber = cursor.getString(colPhoneNumber);
                int phoneType = cursor.getInt(colPhoneType);
                String phoneLabel = cursor.getString(colPhoneLabel);
                String data4 = cursor.getString(colData4);
                mimeType = cursor.getString(colMimeType);

                // A row is mapped to its contact when it has a number, or when it is a non-phone
                // row with DATA4; both strings still go to addPhoneNumber, which skips empty ones.
                if (!TextUtils.isEmpty(phoneNumber) || (!TextUtils.isEmpty(data4) && !mimeType.equals(Phone.CONTENT_ITEM_TYPE))) {
                    phoneDataIDToContactID.put(dataID, contactID);

                    ArrayList<Long> dataIDs1 = contactIDToPhoneDataID.get(contactID);
                    if(dataIDs1 == null){
                        dataIDs1 = new ArrayList<Long>(1);
                        contactIDToPhoneDataID.put(contactID, dataIDs1);
                    }
                    dataIDs1.add(dataID);

                    phoneDataIDToSubtype.put(dataID, phoneType);

                    if (!TextUtils.isEmpty(phoneLabel)) {
                        phoneDataIDToLabel.put(dataID, phoneLabel);
                    }
                }

                // Only non-empty strings are indexed, so every entry added here belongs to a row
                // mapped above.
                addPhoneNumber(phoneNumber, dataID, dataIDs, numbers, numberTypes);

                //for rows that are not phone numbers also add the value of Data.DATA4
                if(!mimeType.equals(Phone.CONTENT_ITEM_TYPE)){
                    addPhoneNumber(data4, dataID, dataIDs, numbers, numberTypes);
                }
            }

            //Add soft Phone Numbers
            ContactsDB contactDB = new ContactsDB(mContext);
            try {
                ArrayList<ContactDataPhoneNumberPair> softPhoneNumbers = contactDB.getAllSoftphones();
                ContactDataPhoneNumberPair cdpnp;
                for (int i = 0; i < softPhoneNumbers.size(); i++){
                    cdpnp = softPhoneNumbers.get(i);
                    String phoneNumber = cdpnp.phoneNumber.getNumber();
                    long dataID = cdpnp.phoneNumber.getDataId();
                    int contactID = cdpnp.contactData.getId();

                    if (getContactById(contactID) == null) {
                        //means, user was deleted from contacts, but not from database
                        //so, it's need to delete it hard
                        contactDB.deleteAllSoftphonesForUser(contactID);
                        contactDB.deleteExtension(contactID);
                        continue;
                    }

                    // Softphones get the same maps and indexing as provider rows, keyed by the
                    // data ID stored in ContactsDB.
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        phoneDataIDToContactID.put(dataID, contactID);
                        ArrayList<Long> dataIDs2 = contactIDToPhoneDataID.get(contactID);
                        if(dataIDs2 == null){
                            dataIDs2 = new ArrayList<Long>(1);
                            contactIDToPhoneDataID.put(contactID, dataIDs2);
                        }
                        dataIDs2.add(dataID);
                        phoneDataIDToSubtype.put(dataID, cdpnp.phoneNumber.getSubType());

                        if (!TextUtils.isEmpty(cdpnp.phoneNumber.getSubtypeLabel())) {
                            phoneDataIDToLabel.put(dataID, cdpnp.phoneNumber.getSubtypeLabel());
                        }

                        addPhoneNumber(phoneNumber, dataID, dataIDs, numbers, numberTypes);
                    }
                }
            } finally{
                Log.d(TAG, "getPhoneNumbers() - close database - " + numbers.size());
                contactDB.close();
            }

            TrieWrapperWrapper phoneNumbers = new TrieWrapperWrapper();
            // The three vectors were filled in step by addPhoneNumber, so position i of each
            // describes one entry; numbers is passed for both string arguments.
            phoneNumbers.set(dataIDs, numbers, numbers, numberTypes);
            mPhoneNumbers = phoneNumbers;
            mPhoneDataIDToContactID = phoneDataIDToContactID;
            mContactIDToPhoneDataID = contactIDToPhoneDataID;
            mPhoneDataIDToSubtype = phoneDataIDToSubtype;
            mPhoneDataIDToLabel = phoneDataIDToLabel;

            cursor.close();


        }
    }

    /**
     * Appends entries for one string under one data ID. Field 1 is always the string itself. When
     * the phone controller parses it with a country code, field 2 gets the formatted form and
     * field 4 the lookup form. Field 8 gets country code plus national number, field 16 the
     * national number and field 32 the subscriber number, each with "X" and any extension
     * appended. Field 64 gets the bare extension. Empty strings add nothing.
     */
    private void addPhoneNumber(String phoneNumber, long dataID, c_vector_long dataIDs,c_vector_char numbers, c_vector_int numberTypes) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            dataIDs.add(dataID);
            numbers.add(phoneNumber, phoneNumber.length());
            numberTypes.add(1);

            IPhoneCtrlEvents phoneCtrl = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();

            PhoneNumberData phoneNumberData = phoneCtrl.getPhoneNumber(phoneNumber);
            if (phoneNumberData != null && phoneNumberData.getCountryCode() > -1) {
                String ext = "";
                // Example: national number 5550100 with extension 12 is stored as "5550100X12"
                // under field 16.
                if (!TextUtils.isEmpty(phoneNumberData.getExtension())) {
                    ext = "X" + phoneNumberData.getExtension();
                }

                String e164Number = PhoneNumberUtils.getFormattedNumber(phoneNumberData);
                dataIDs.add(dataID);
                numbers.add(e164Number, e164Number.length());
                numberTypes.add(2);

                String lookupNumber = phoneNumberData.getLookupNumber();
                dataIDs.add(dataID);
                numbers.add(lookupNumber, lookupNumber.length());
                numberTypes.add(4);

                String keepDigitsNumber = phoneNumberData.getCountryCode() + phoneNumberData.getNationalSignificantNumber() + ext;
                dataIDs.add(dataID);
                numbers.add(keepDigitsNumber, keepDigitsNumber.length());
                numberTypes.add(8);

                String keeppluskeepdigitsNumber = phoneNumberData.getNationalSignificantNumber() + ext;
                dataIDs.add(dataID);
                numbers.add(keeppluskeepdigitsNumber, keeppluskeepdigitsNumber.length());
                numberTypes.add(16);

                String subscriberNumber = phoneNumberData.getSubscriberNumber() + ext;
                dataIDs.add(dataID);
                numbers.add(subscriberNumber, subscriberNumber.length());
                numberTypes.add(32);

                if (!TextUtils.isEmpty(phoneNumberData.getExtension())) {
                    String extensionNumber = phoneNumberData.getExtension();
                    dataIDs.add(dataID);
                    numbers.add(extensionNumber, extensionNumber.length());
                    numberTypes.add(64);
                }
            } else {
                // No parsed number data: store the number stripped of formatting characters
                String sanitizedNumber = sanitizeNumber(phoneNumber);

                // The same sanitized string goes under fields 4 and 2, so both lookups and
                // formatted reads find unparsed numbers.
                dataIDs.add(dataID);
                numbers.add(sanitizedNumber, sanitizedNumber.length());
                numberTypes.add(4);

                dataIDs.add(dataID);
                numbers.add(sanitizedNumber, sanitizedNumber.length());
                numberTypes.add(2);
            }
        }
    }

    /**
     * Removes every '+', space, '-', '(' and ')' and keeps all other characters, letters and '@'
     * included; input without them is returned as is. Example: "+1 (555) 010-0100" becomes
     * "15550100100".
     */
    private String sanitizeNumber(String phoneNumber) {
      //Trie built is based on digits only, need to strip out special characters (+, (, ), -, ' ', etc
        StringBuilder sanitizedPhoneNumber = new StringBuilder(phoneNumber.length());
        if (phoneNumber.indexOf("+") >= 0 || phoneNumber.indexOf(" ") >= 0 ||
                phoneNumber.indexOf("-") >= 0 || phoneNumber.indexOf("(") >= 0 ||
                phoneNumber.indexOf(")") >= 0) {
            for (int i = 0; i < phoneNumber.length(); i++) {
                if (phoneNumber.substring(i, i+1).compareTo("+") == 0) {
                    continue;
                } else if (phoneNumber.substring(i, i+1).compareTo(" ") == 0) {
                    continue;
                } else if (phoneNumber.substring(i, i+1).compareTo("-") == 0) {
                    continue;
                } else if (phoneNumber.substring(i, i+1).compareTo("(") == 0) {
                    continue;
                } else if (phoneNumber.substring(i, i+1).compareTo(")") == 0) {
                    continue;
                } else {
                    sanitizedPhoneNumber = sanitizedPhoneNumber.append(phoneNumber.substring(i, i+1));
                }
            }
            phoneNumber = sanitizedPhoneNumber.toString();
        }
        return phoneNumber;
    }

    /**
     * Splits the lower-cased query on spaces and keeps the contacts whose name tokens have a
     * prefix match for every query token, returning their IDs in list order. Example: "jo sm"
     * matches "John Smith" but not "John Brown". Returns an empty array before the first name trie
     * is built.
     */
    @Override
    public int[] searchContacts(String searchText) {
        if (mContactDisplayNames == null) {
            return new int[0];
        }

        String filter = searchText.trim().toLowerCase(Locale.getDefault());
        String[] searchTokens = filter.split("[ ]+");
        // Positions at or past the current list size are ignored when marking matches.
        int canSearch = mContacts.size();

        // All of the contacts that match every token so far
        // Hopefully the tokens get more specific and we get less results every time
        boolean[] allContactsMatch = new boolean[canSearch];
        boolean[] contactsMatched = new boolean[canSearch];
        Arrays.fill(allContactsMatch, true);

        /* How many contacts match?  Initially, as we do not know what the user will type
        * next, assume all contacts match.  When we search for something that does not match
        * contact n (and n was still matching every previous search), we decrement this count
        * of results. */
        int numMatchesFound = canSearch;

        // For each token in the search, find all contacts that match it
        // intersect that with all of the other contacts from previous tokens
        for (int i = 0; i < searchTokens.length; i++) {
            if (i > 0) {
                Arrays.fill(contactsMatched, false);
            }

            String s = searchTokens[i];
            // createDisplayNameTrie stored name tokens under field 2, so the prefix search asks
            // for that field.
            c_vector_long matches = mContactDisplayNames.prefix(s, 2, -1);
            int matchesLength = (int)matches.size();
            long[] conversion = new long[matchesLength];
            matches.getArray(conversion);
            for (int j = 0; j < matchesLength; j++) { // j=index specific to current search = conversion[k] parallel index specific to actual list
                int contactIndex = (int)conversion[j];
                //AND search...everything must match
                if (contactIndex < canSearch) {
                    contactsMatched[contactIndex] = true;
                }
            }

            for (int j = 0; j < canSearch; j++) {
                //If it matched one of the first i-1 tags, but not this one, decrement the number of found
                if (allContactsMatch[j] && !contactsMatched[j]) {
                    --numMatchesFound;
                }
                allContactsMatch[j] = allContactsMatch[j] && contactsMatched[j];
            }
        }

        // numMatchesFound dropped by one for each contact that fell out, so it equals the number
        // of flags still true.
        int[] toReturn = new int[numMatchesFound];
        int addedContacts = 0;
        for (int i = 0; i < canSearch && addedContacts < numMatchesFound; ++i) {
            if (allContactsMatch[i]) {
                // mContactIds turns a list position back into a contact ID.
                toReturn[addedContacts++] = mContactIds[i];
            }
        }

        return toReturn;
    }

    /**
     * Converts the given cursor, or the cached one when null, on a new LoadTask. An unfinished
     * task is cancelled first, and the search state is reset. The ID map is then cleared under
     * lock before the new task starts.
     */
    @Override
    public void requestContactsUpdate(Cursor cursor) {
        Log.d(TAG, "requestContactsUpdate");
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
        }
        mSearchFilter = "";
        mSearchContacts = null;
        synchronized (lock) {
            while (mTask != null && mTask.isCancelled() && mTask.getStatus() == AsyncTask.Status.FINISHED) {
                try {
                    lock.wait(50);
                } catch (InterruptedException e) {
                    Log.d(TAG, "interupted while waiting task cancelation");
                }
            }
            mContactIdToContactData.clear();
            allContactsSentToUI = false;
            mTask = new LoadTask();
            mTask.execute(cursor);
        }
    }

    // ****************************************************************************************** //
    // ***                                  Threading                                        *** //
    // ****************************************************************************************** //
    private class ContactAsyncTask extends AsyncTask<String, Void, Cursor> {
        /**
         * Background reload of cursor and list. doInBackground rereads the phonetic setting, stops
         * any photo worker and calls getCursorBriaContacts. onPostExecute hands photo priming and
         * handleContactsUpdated to the main thread.
         */
        @Override
        protected Cursor doInBackground(String... params) {
            mUpdateInProgress = true;

            // Phonetic sorting is always used on these Kindle models
            if (Utils.getDevice().getModel() == Device.EModel.KindleFireHDX89_3rdGen
                    || Utils.getDevice().getModel() == Device.EModel.KindleFireHDX7_3rdGen){
                mUsePhoneticNames = true;
            } else {
                mUsePhoneticNames = mSettingsCtrl.getBool(ESetting.UsePhoneticSorting);
            }
            Log.d(TAG, "ContactAsyncTask doInBackground started");
            // The worker is discarded here; on phones the photo step in onPostExecute starts a new
            // one.
            if (mLoadContactPhotoThread != null) {
                Log.d(TAG, "Stop Photo Loading thread on contact loading. Restart after loading finished");
                mLoadContactPhotoThread.setShouldStopThread(true);
                mLoadContactPhotoThread.interrupt();
                mLoadContactPhotoThread.clearQueue();
                mLoadContactPhotoThread = null;
            }

            Cursor cursor = getCursorBriaContacts(params[0]);

            return cursor;
        }

        @Override
        protected void onPostExecute(final Cursor contactCursor) {
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run()
                {
                    Log.d(TAG, "ContactAsyncTask - onPostExecute started");
                    // Tablets decode the first 100 photos at once into a new cache; phones queue
                    // them on a restarted worker through loadPhotos(-1).
                    if (Utils.isTabletApp())
                        fillCacheMapForFirstNContacts();

                    else
                        loadPhotos(-1);

                     // Cleared before handleContactsUpdated, which may start another task that
                     // sets it again.
                     mUpdateInProgress = false;
                    handleContactsUpdated(contactCursor);
                }
            });
        }
    }

    /**
     * Converts a cursor into a list in the background, rebuilds the name trie and the ID map, and
     * stages the list in mContactsClone. onPostExecute moves it into mContacts under lock and
     * notifies observers.
     */
    private class LoadTask extends AsyncTask<Cursor, Void, List<ContactData>> {
        Cursor cursor;

        @Override
        protected List<ContactData> doInBackground(Cursor... params) {
            cursor = params[0];
            // A null argument means the cursor cached by the last reload.
            if (cursor == null) {
                cursor = mContactsCursor;
            }

            List<ContactData> myList = null;
            try {
                myList = convertCursorToList(cursor);
            } catch (Exception e) {
                return new ArrayList<ContactData>();
            }
            createDisplayNameTrie(myList);
            for (int i = 0; i < myList.size(); i++) {
                ContactData contact = myList.get(i);
                mContactIdToContactData.put(contact.getId(), contact);
            }
            if (mContactsClone != null) {
                mContactsClone.clear();
            }
            mContactsClone = new ArrayList<ContactData>();
            mContactsClone.addAll(myList);
            return myList;
        }

        /**
         * Only the still-current task clears the staging list and ID map and closes its cursor, so
         * a superseded task leaves newer state alone. Either way allContactsSentToUI becomes true.
         */
        @Override
        protected void onCancelled(List<ContactData> result) {
            synchronized (lock) {
                if (mContacts != null) {
                    Log.e("LOG_TAG", "onCancelled: " + mContacts.size());
                }
                if (mContactsClone != null && mTask == this) {
                    mContactsClone.clear();
                    mContactIdToContactData.clear();
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                allContactsSentToUI = true;
                if (mContacts != null) {
                    Log.e("LOG_TAG", "after onCancelled: " + mContacts.size());
                }
            }
        }

        /**
         * Refills mContacts from the staged list under lock. A cursor still open and not past its
         * last row gets another LoadTask chained on it; otherwise it is closed and
         * allContactsSentToUI becomes true. Observers get onContactsLoaded in both cases.
         */
        @Override
        protected void onPostExecute(List<ContactData> result) {
            synchronized (lock) {
                if(mContacts != null)
                    mContacts.clear();
                else
                    mContacts = new ArrayList<ContactData>();
                // Clearing and refilling keeps the same list object, so a reference obtained from
                // getContacts sees the new contents.
                mContacts.addAll(mContactsClone);
                Log.d("LOG_TAG", "onPostExecute: " + mContacts.size());
                if (mContactsClone != null) {
                    mContactsClone.clear();
                }
                if (result.isEmpty()) {
                    allContactsSentToUI = true;
                }
                if (cursor != null) {
                    if (cursor.isClosed() || cursor.isAfterLast()) {
                        if (!cursor.isClosed())
                            cursor.close();
                        allContactsSentToUI = true;
                    } else {
                        mTask = new LoadTask();
                        mTask.execute(cursor);
                        allContactsSentToUI = false;
                    }
                }

                fireOnContactsLoaded();
            }
        }
    }

    /**
     * Indexes each lower-cased, space-separated token of every display name under field 2, with
     * the contact's list position as value. It also fills mContactIds with the IDs by position.
     * Example: "Ann Lee" at position 3 adds "ann" and "lee", both with value 3. A contact without
     * a name gets an ID slot but no tokens.
     */
    private void createDisplayNameTrie(List<ContactData> cursorList) {
        long start = new Date().getTime();

        c_vector_long dataIDs = new c_vector_long();
        c_vector_char displayNames = new c_vector_char();
        c_vector_int numberTypes = new c_vector_int();

        int size = cursorList.size();
        mContactIds = new int[size];
        for (int i = 0; i < size; i++) {
            final ContactData contact = cursorList.get(i);
            mContactIds[i] = contact.getId();

            String displayName = contact.getDisplayName();
            if (displayName != null && !TextUtils.isEmpty(displayName)) {
                String[] tokens = displayName.toLowerCase(Locale.getDefault()).split("[ ]+");
                for (int j = 0; j < tokens.length; j++) {
                    if(!TextUtils.isEmpty(tokens[j])) {
                        dataIDs.add(i);
                        displayNames.add(tokens[j], tokens[j].length());
                        numberTypes.add(2);
                    }
                }
            }
        }

        TrieWrapperWrapper trieWrapper = new TrieWrapperWrapper();
        trieWrapper.set(dataIDs, displayNames, displayNames, numberTypes);
        mContactDisplayNames = trieWrapper;

        Log.v(TAG, "Finished loading display names (" + displayNames.size() + "). Took " + (new Date().getTime()-start));
    }

    /**
     * Returns the live list itself under lock, so its contents change when a load finishes; the
     * size is logged whenever it differs from the previous call.
     */
    @Override
    public Collection<? extends ContactData> getContacts() {
        synchronized (lock) {
            if (mContacts != null && mPrevContactSize != mContacts.size()) {
                Log.e(TAG, "getContacts: " + mContacts.size());
                mPrevContactSize = mContacts.size();
            }
            return mContacts;
        }
    }

   /**
    * Zero before the first list exists.
    */
   @Override
    public int getNumberOfContacts() {
        synchronized (lock) {
            int result = 0;
            if (mContacts != null) {
                result = mContacts.size();
            }
            return result;
        }
    }
   /**
    * List size at the previous getContacts call; -1 before the first call.
    */
   int mPrevContactSize = -1;

    @Override
    public boolean isCursorLoaded() {
        return cursorLoaded;
    }

    @Override
    public void setCursorLoaded(boolean isCursorLoaded) {
        cursorLoaded = isCursorLoaded;
    }

    /**
     * Null before the first load. LoadTask closes the cursor it converted once past its end, so
     * the returned cursor may already be closed.
     */
    @Override
    public Cursor getExistingCursor() {
        return mContactsCursor;
    }

    @Override
    public void setAllContactsSentToUI(boolean value) {
        allContactsSentToUI = value;
    }

    @Override
    public boolean areAllContactsSentToUI() {
        return allContactsSentToUI;
    }

    @Override
    public boolean isUpdateInProgress() {
        return mUpdateInProgress;
    }

    @Override
    public void loadPhotos(int i, boolean b)
    {
        loadPhotos(i);
    }
}
