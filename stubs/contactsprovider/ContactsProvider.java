package contactsprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), the host's part,
 * which Robolectric does not have: not rebuilt in full, it keeps contacts, raw contacts and data
 * rows in SQLite (the app database contactsprovider.db) and answers, with ContactsContract column
 * names, the URIs the contacts controller uses: contacts, contacts/#, contacts/#/photo,
 * contacts/#/display_photo (a file, read with openAssetFileDescriptor "r", written with "w"),
 * data (data/ too), data/#, data/contactables (phone and email rows), data/phones, raw_contacts,
 * raw_contacts/#, raw_contacts/#/display_photo and phone_lookup/<number>. Each raw contact makes
 * one contact with the same _id; its display name comes from the name row (data1, else given and
 * family name), else from the first organization, phone or email row; sort_key is the display
 * name and sort_key_alt "family, given". Queries of contacts reject contact_id and raw_contact_id
 * as the real provider does. Deleting removes at once (no sync adapter marks). Every write
 * notifies Contacts.CONTENT_URI. Register it in a test with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACT_PHOTO = 3, CONTACT_DISPLAY_PHOTO = 4,
        RAW_CONTACTS = 5, RAW_CONTACTS_ID = 6, RAW_DISPLAY_PHOTO = 7, DATA = 8, DATA_ID = 9,
        CONTACTABLES = 10, PHONES = 11, PHONE_LOOKUP = 12;
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        sMatcher.addURI(a, "contacts", CONTACTS);
        sMatcher.addURI(a, "contacts/#", CONTACTS_ID);
        sMatcher.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        sMatcher.addURI(a, "contacts/#/display_photo", CONTACT_DISPLAY_PHOTO);
        sMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
        sMatcher.addURI(a, "raw_contacts/#/display_photo", RAW_DISPLAY_PHOTO);
        sMatcher.addURI(a, "data", DATA);
        sMatcher.addURI(a, "data/#", DATA_ID);
        sMatcher.addURI(a, "data/contactables", CONTACTABLES);
        sMatcher.addURI(a, "data/phones", PHONES);
        sMatcher.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
    }

    private static final String DATA_VIEW = "view_data";
    private static final String RAW_VIEW = "view_raw_contacts";

    private SQLiteOpenHelper mHelper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context aContext) {
            super(aContext, "contactsprovider.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, sort_key TEXT,"
                + " sort_key_alt TEXT, photo_id INTEGER, custom_ringtone TEXT, starred INTEGER NOT NULL DEFAULT 0,"
                + " lookup TEXT)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, sourceid TEXT)");
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0");
            for (int i = 1; i <= 15; i++)
                data.append(", data").append(i);
            db.execSQL(data.append(")").toString());
            db.execSQL("CREATE VIEW " + RAW_VIEW + " AS SELECT r.*, c.display_name, c.sort_key, c.sort_key_alt"
                + " FROM raw_contacts r JOIN contacts c ON r.contact_id = c._id");
            db.execSQL("CREATE VIEW " + DATA_VIEW + " AS SELECT d.*, r.contact_id, r.account_name, r.account_type,"
                + " c.display_name, c.sort_key, c.sort_key_alt, c.photo_id, c.lookup, c.custom_ringtone, c.starred"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }

    @Override
    public boolean onCreate() {
        mHelper = new Helper(getContext());
        return true;
    }

    /**
     * Always null in this stub, whereas the platform's contacts provider answers each URI it
     * serves with its MIME type, such as Contacts.CONTENT_TYPE for contacts.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        String table = DATA_VIEW;
        String[] args = selectionArgs;
        switch (sMatcher.match(uri)) {
        case CONTACTS_ID:
            selection = and(selection, "_id = ?");
            args = cat(new String[] { uri.getPathSegments().get(1) }, args);
        case CONTACTS:
            for (String column : projection != null ? projection : new String[0])
                if (Data.CONTACT_ID.equals(column) || Data.RAW_CONTACT_ID.equals(column))
                    throw new IllegalArgumentException("Invalid column " + column);
            table = "contacts";
            break;
        case CONTACT_PHOTO:
            selection = and(selection, "contact_id = ? AND _id = photo_id");
            args = cat(new String[] { uri.getPathSegments().get(1) }, args);
            break;
        case RAW_CONTACTS_ID:
            selection = and(selection, "_id = ?");
            args = cat(new String[] { uri.getLastPathSegment() }, args);
        case RAW_CONTACTS:
            table = RAW_VIEW;
            break;
        case DATA_ID:
            selection = and(selection, "_id = ?");
            args = cat(new String[] { uri.getLastPathSegment() }, args);
        case DATA:
            break;
        case CONTACTABLES:
            selection = and(selection, "mimetype IN (?, ?)");
            args = cat(new String[] { Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE }, args);
            break;
        case PHONES:
            selection = and(selection, "mimetype = ?");
            args = cat(new String[] { Phone.CONTENT_ITEM_TYPE }, args);
            break;
        case PHONE_LOOKUP:
            // one row per matching phone row: _id is the contact's, number the stored one
            List<String> ids = new ArrayList<String>();
            String wanted = normalize(uri.getLastPathSegment());
            Cursor phones = db.query(DATA_VIEW, new String[] { "_id", "data1" }, "mimetype = ?",
                new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, null);
            while (phones.moveToNext())
                if (numbersMatch(wanted, normalize(phones.getString(1))))
                    ids.add(phones.getString(0));
            phones.close();
            table = "(SELECT contact_id AS _id, contact_id, display_name, data1 AS number, data2 AS type,"
                + " data3 AS label, photo_id, lookup, custom_ringtone, starred, _id AS data_id FROM " + DATA_VIEW + ")";
            selection = and(selection, "data_id IN (" + TextUtils.join(",", mark(ids.size())) + ")");
            args = cat(ids.toArray(new String[0]), args);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // COLLATE LOCALIZED names a collation that the platform's SQLite offers. Here it is
        // removed, so such an order compares text byte by byte (SQLite's BINARY) rather than by
        // the device's locale.
        if (sortOrder != null)
            sortOrder = sortOrder.replaceAll("(?i)\\s+COLLATE\\s+LOCALIZED", "");
        Cursor cursor = db.query(table, projection, selection, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), Contacts.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri result;
        switch (sMatcher.match(uri)) {
        case RAW_CONTACTS:
            // The platform aggregates raw contacts that seem to be the same person into one
            // contact, and a contact's _id need not equal a raw contact's. Here no two raw
            // contacts are ever joined.
            long raw = db.insertOrThrow("raw_contacts", null, values);
            ContentValues contact = new ContentValues();
            contact.put("_id", raw);
            contact.put("lookup", "0r" + raw);
            db.insertOrThrow("contacts", null, contact);
            ContentValues link = new ContentValues();
            link.put("contact_id", raw);
            db.update("raw_contacts", link, "_id = ?", new String[] { String.valueOf(raw) });
            result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw);
            break;
        case DATA:
            long id = db.insertOrThrow("data", null, values);
            refresh(db, values.getAsString(Data.RAW_CONTACT_ID));
            result = ContentUris.withAppendedId(Data.CONTENT_URI, id);
            break;
        // Inserting into contacts ends here with IllegalArgumentException. The platform provider
        // refuses that insert with UnsupportedOperationException, because it makes aggregate
        // contacts itself.
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = sMatcher.match(uri);
        String table = match == DATA || match == DATA_ID ? "data"
            : match == RAW_CONTACTS || match == RAW_CONTACTS_ID ? "raw_contacts" : "contacts";
        List<String> ids = ids(db, uri, match, selection, selectionArgs);
        int count = db.update(table, values, "_id IN (" + TextUtils.join(",", mark(ids.size())) + ")",
            ids.toArray(new String[0]));
        if ("data".equals(table))
            for (String raw : rawIdsOfData(db, ids))
                refresh(db, raw);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = sMatcher.match(uri);
        List<String> ids = ids(db, uri, match, selection, selectionArgs);
        int count = 0;
        if (match == DATA || match == DATA_ID) {
            TreeSet<String> raws = rawIdsOfData(db, ids);
            for (String id : ids)
                count += db.delete("data", "_id = ?", new String[] { id });
            for (String raw : raws)
                refresh(db, raw);
        } else {
            // one raw contact per contact, with the same _id
            for (String id : ids) {
                db.delete("data", "raw_contact_id = ?", new String[] { id });
                db.delete("contacts", "_id = ?", new String[] { id });
                count += db.delete("raw_contacts", "_id = ?", new String[] { id });
                displayPhoto(id).delete();
            }
        }
        changed();
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
        throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** The full-size photo of contacts/#/display_photo or raw_contacts/#/display_photo. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = sMatcher.match(uri);
        if (match != CONTACT_DISPLAY_PHOTO && match != RAW_DISPLAY_PHOTO)
            throw new FileNotFoundException("No file at " + uri);
        File file = displayPhoto(uri.getPathSegments().get(1));
        // Here a write replaces only the file, and contacts/#/display_photo accepts writes as
        // well. The platform reads that URI only and takes writes through
        // raw_contacts/#/display_photo, which it stores as the raw contact's photo data row and
        // uses to update photo_id. Here photo_id keeps its value.
        if (mode.contains("w")) {
            file.getParentFile().mkdirs();
            changed();
        } else if (!file.exists()) {
            throw new FileNotFoundException("No display photo at " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** The _ids of the rows a write by URI and selection touches. */
    private List<String> ids(SQLiteDatabase db, Uri uri, int match, String selection, String[] selectionArgs) {
        String view;
        switch (match) {
        case DATA_ID:
        case RAW_CONTACTS_ID:
        case CONTACTS_ID:
            selection = and(selection, "_id = ?");
            selectionArgs = cat(new String[] { uri.getLastPathSegment() }, selectionArgs);
        }
        switch (match) {
        case DATA_ID:
        case DATA:
            view = DATA_VIEW;
            break;
        case RAW_CONTACTS_ID:
        case RAW_CONTACTS:
            view = RAW_VIEW;
            break;
        case CONTACTS_ID:
        case CONTACTS:
            view = "contacts";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        List<String> ids = new ArrayList<String>();
        Cursor cursor = db.query(view, new String[] { "_id" }, selection, selectionArgs, null, null, null);
        while (cursor.moveToNext())
            ids.add(cursor.getString(0));
        cursor.close();
        return ids;
    }

    private static TreeSet<String> rawIdsOfData(SQLiteDatabase db, List<String> dataIds) {
        TreeSet<String> raws = new TreeSet<String>();
        Cursor cursor = db.query("data", new String[] { "raw_contact_id" },
            "_id IN (" + TextUtils.join(",", mark(dataIds.size())) + ")", dataIds.toArray(new String[0]), null,
            null, null);
        while (cursor.moveToNext())
            raws.add(cursor.getString(0));
        cursor.close();
        return raws;
    }

    /** Recomputes the display name, sort keys and photo of the contact of a raw contact. */
    private static void refresh(SQLiteDatabase db, String raw) {
        String name = null, given = null, family = null;
        Cursor cursor = db.query("data", new String[] { "data1", "data2", "data3" },
            "raw_contact_id = ? AND mimetype = ?", new String[] { raw, StructuredName.CONTENT_ITEM_TYPE }, null,
            null, "_id", "1");
        if (cursor.moveToFirst()) {
            name = cursor.getString(0);
            given = cursor.getString(1);
            family = cursor.getString(2);
        }
        cursor.close();
        if (TextUtils.isEmpty(name))
            name = join(" ", given, family);
        // The platform also looks at a nickname or a phonetic name before the organization when it
        // picks a display name. This stub tries only organization, phone and email rows, in that
        // order.
        for (String type : new String[] { Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
            Email.CONTENT_ITEM_TYPE }) {
            if (!TextUtils.isEmpty(name))
                break;
            cursor = db.query("data", new String[] { "data1" }, "raw_contact_id = ? AND mimetype = ? AND data1 <> ''",
                new String[] { raw, type }, null, null, "_id", "1");
            name = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();
        }
        String alternative = join(", ", family, given);
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("sort_key", name);
        values.put("sort_key_alt", alternative != null ? alternative : name);
        cursor = db.query("data", new String[] { "_id" }, "raw_contact_id = ? AND mimetype = ? AND data15 IS NOT NULL",
            new String[] { raw, Photo.CONTENT_ITEM_TYPE }, null, null, "_id DESC", "1");
        values.put("photo_id", cursor.moveToFirst() ? cursor.getLong(0) : null);
        cursor.close();
        db.update("contacts", values, "_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)", new String[] { raw });
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
    }

    private File displayPhoto(String contactId) {
        return new File(getContext().getFilesDir(), "contactsprovider/display_photo_" + contactId);
    }

    /** Digits, with a leading + kept. */
    private static String normalize(String aNumber) {
        String digits = aNumber == null ? "" : aNumber.replaceAll("[^0-9]", "");
        return aNumber != null && aNumber.trim().startsWith("+") ? "+" + digits : digits;
    }

    /** Equal, or equal in the last digits where only one side has the country code (1 to 3 digits). */
    private static boolean numbersMatch(String a, String b) {
        // The platform's phone_lookup picks candidates by the number's trailing digits and then
        // compares them loosely. This stub accepts only equal numbers or a country code of 1 to 3
        // digits, so 5551234 against +12125551234 fails here because it leaves 4 extra digits.
        if (a.length() == 0 || a.equals("+") || b.length() == 0 || b.equals("+"))
            return false;
        if (a.equals(b))
            return true;
        if (a.startsWith("+") == b.startsWith("+"))
            return false;
        String international = (a.startsWith("+") ? a : b).substring(1);
        String national = (a.startsWith("+") ? b : a).replaceFirst("^0+", "");
        int countryCode = international.length() - national.length();
        return countryCode >= 1 && countryCode <= 3 && international.endsWith(national);
    }

    private static String join(String separator, String a, String b) {
        if (TextUtils.isEmpty(a))
            return TextUtils.isEmpty(b) ? null : b;
        return TextUtils.isEmpty(b) ? a : a + separator + b;
    }

    private static String and(String selection, String condition) {
        return TextUtils.isEmpty(selection) ? condition : condition + " AND (" + selection + ")";
    }

    private static String[] cat(String[] first, String[] second) {
        if (second == null)
            return first;
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private static List<String> mark(int count) {
        return Collections.nCopies(count, "?");
    }
}
