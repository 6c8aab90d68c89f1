/*
 * Holds a contact's core identity (id, raw contact id, display name), its photo state and its sort
 * keys. The raw contact id and small photo are filled in on demand from ContactsController_new's
 * static methods and kept in fields for later calls. getPhotoAsync queues a background load
 * through AsyncPhotoLoader and passes weak references, so a queued job does not keep the view or
 * contact reachable. The photo URI is built with the standard ContactsContract content URIs.
 */
package com.lanvino.common.controller.contact.local.data;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanvino.common.controller.contact.local.ContactsController_new;

import java.lang.ref.WeakReference;

public class ContactDataBase {
	private boolean useNewContactController = true;
	
	protected int mId;
	private int mRawContactId;
	protected String mDisplayName;
	/**
	 * Defaults to true, so getPhotoAsync tries to load a photo until someone calls
	 * setHasPhoto(false).
	 */
	protected boolean mHasPhoto = true;
	private Bitmap mPhoto;
	protected boolean mPhotoChanged = false;
	protected String mSortKeyPrimary;
	protected String mSortKeyAlternative;
	protected boolean mHasPhoneticName = false;

	protected void init(int pId, int pRawContactId, String pDisplayName) {
		mId = pId;
		mRawContactId = pRawContactId;
		mDisplayName = pDisplayName;
		mPhoto = null;
		mSortKeyPrimary = null;
		mSortKeyAlternative = null;
	}

	public int getId() {
		return mId;
	}
    
    public int getRawContactId() {
    	// Resolves the raw id only when the stored value is missing (0 or less) and the contact id
    	// is real. After init(42, -1, name), the first call looks it up and stores it. A result of
    	// 0 or less is asked for again on the next call.
    	if (this.mRawContactId <= 0 && this.mId > 0) {
			if (!this.useNewContactController) {
				this.mRawContactId = ContactsController_new.getRawContactIdFromContactId(this.mId);
			} else {
				this.mRawContactId = ContactsController_new.getRawContactIdFromContactId(this.mId);
			}
		}
    	
        return mRawContactId;
    }	
	
	public void setId(int aId) {
		this.mId = aId;
	}
	
	public void setRawContactId(int aRowContactId) {
		this.mRawContactId = aRowContactId;
	}
	
	/**
	 * @return True if not null or empty, else false.
	 */
	public boolean containsNonEmptyDisplayName() {
		return !TextUtils.isEmpty(mDisplayName);
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String mDisplayName) {
		this.mDisplayName = mDisplayName;
	}

	public boolean getHasPhoto() {
		return mHasPhoto;
	}

	public void setHasPhoto(boolean mHasPhoto) {
		this.mHasPhoto = mHasPhoto;
	}

	public Bitmap getPhoto() {
    	// The small photo is cached in mPhoto. If the loader returns null, each later call asks
    	// again.
    	if(mPhoto == null && mId > 0){ // get small photo	
			if (!this.useNewContactController) {
				mPhoto = ContactsController_new.loadSmallPictureForContactId(mId);
			} else {
				mPhoto = ContactsController_new.loadSmallPictureForContactId(mId);
			}
    	}
        
		return mPhoto;
	}

	public void getPhotoAsync(ImageView aImageView) {
		// Tags the view with the contact id before any other work, including the case where no
		// photo ends up being set.
		aImageView.setTag(mId);

		if(getHasPhoto()){
	    	if(mPhoto != null)
	    		aImageView.setImageBitmap(mPhoto);
			else { // load photo in the background
				// With no cached bitmap and no positive id, nothing is queued and the view keeps
				// whatever image it already shows.
				if (mId > 0) {
					AsyncPhotoLoader.queueWork(new WeakReference<ImageView>(aImageView), new WeakReference<ContactDataBase>(this));
				}
			}
		}
	}
	
	public Bitmap getCachedPhoto() {
        // Unlike getPhoto, this replaces mPhoto on every call when the id is positive, even with
        // null from the cache.
        if (mId > 0) {
			if (!this.useNewContactController) {
				mPhoto = ContactsController_new.getCachedPhoto(mId);
			} else {
				mPhoto = ContactsController_new.getCachedPhoto(mId);
			}
        }
        
		return mPhoto;	
	}

	public Bitmap getLargePhoto() {
        Bitmap photo = null;
        if (mId > 0) {
			if (!this.useNewContactController) {
				photo = ContactsController_new.loadLargePictureForContactId(mId);
			} else {
				photo = ContactsController_new.loadLargePictureForContactId(mId);
			}
        }
        // The large photo is not stored. When none is found, the method falls back to the cached
        // or lazily loaded small photo.
        return photo != null ? photo : getPhoto();
	}
    
	public void setPhoto(Bitmap aPhoto) {
		this.mPhoto = aPhoto;
	}

	public Uri getPhotoURI() {
	    // Appends the id to the contacts URI and then the photo directory. The id is not checked,
	    // so an unset id of -1 still produces a URI.
	    Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mId);
	    return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);			
	}

	public boolean isPhotoChanged(){
		return this.mPhotoChanged;
	}
	
	public void setPhotoChanged(boolean aPhotoChanged) {
		this.mPhotoChanged = aPhotoChanged;
	}
	public String getSortKeyPrimary() {
		return mSortKeyPrimary;
	}
	public void setSortKeyPrimary(String mSortKeyPrimary) {
		this.mSortKeyPrimary = mSortKeyPrimary;
	}
	public String getSortKeyAlternative() {
		return mSortKeyAlternative;
	}
	public void setSortKeyAlternative(String mSortKeyAlternative) {
		this.mSortKeyAlternative = mSortKeyAlternative;
	}

    public boolean getHasPhoneticName() {
        return mHasPhoneticName;
    }

    public void setHasPhoneticName(boolean mHasPhoneticName) {
        this.mHasPhoneticName = mHasPhoneticName;
    }
}
