package com.lanvino.common.controller.contact.local;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the device's contacts and tells its listeners, on the main thread, when they change.
 */
public class ContactsObserver extends ContentObserver {

	public interface ContactsChangeListener {
		void onContactsChange();
	}

	private final CopyOnWriteArrayList<ContactsChangeListener> mListeners = new CopyOnWriteArrayList<ContactsChangeListener>();

	private final Context mContext;

	public ContactsObserver(Context context) {
		super(new Handler(Looper.getMainLooper()));
		mContext = context;
		context.getContentResolver().registerContentObserver(Contacts.CONTENT_URI, true, this);
	}

	/** A new observer of the device's contacts. */
	public static ContactsObserver register(Context context) {
		return new ContactsObserver(context);
	}

	/** Stops watching; the listeners hear nothing more. */
	public void unregister() {
		mContext.getContentResolver().unregisterContentObserver(this);
		mListeners.clear();
	}

	public void addContactsChangeListener(ContactsChangeListener listener) {
		mListeners.addIfAbsent(listener);
	}

	@Override
	public void onChange(boolean selfChange) {
		for (ContactsChangeListener listener : mListeners)
			listener.onContactsChange();
	}
}
