/*
 * Lets the user pick a ringtone while keeping the chosen URI only in memory; the preference itself
 * does not persist it, and callers move it in and out as a string. Each change of the URI
 * refreshes the summary: the silent text when there is no URI, otherwise a title resolved through
 * the content resolver. Media and DRM URIs take their title from the TITLE column, other URIs fall
 * back to their last path segment, and settings default URIs are resolved to the actual ringtone
 * and wrapped in the platform's default-ringtone text.
 */
package com.lanvino.voip.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lanvino.common.util.LocalString;
import com.solmetro.gd.R;

import java.lang.reflect.Field;

public class CustomRingtonePreference extends RingtonePreference {
	  private Uri mRingtoneUri;   
	  
	  private static final String[] MEDIA_COLUMNS = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE};
	  private static final String[] DRM_COLUMNS = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE};
	  
	  /**
	   * Both ids are read by reflection from the platform's internal string resources. If the
	   * lookup fails they stay -1 and getTitle uses its fallbacks.
	   */
	  private static int sRingtoneDefaultWithActualResId = -1;					// com.android.internal.R.string.ringtone_default_with_actual
	  private static int sRingtoneUnknownResId = -1;							// com.android.internal.R.string.ringtone_unknown

	static {
		try {
			Class<?> r_string_cls = Class.forName("com.android.internal.R$string");
			Field ringtoneDefaultWithActualResIdField = r_string_cls.getField("ringtone_default_with_actual");
			sRingtoneDefaultWithActualResId = (Integer)ringtoneDefaultWithActualResIdField.get(null);
			
			Field ringtoneUnknownResIdField = r_string_cls.getField("ringtone_unknown");
			sRingtoneUnknownResId = (Integer)ringtoneUnknownResIdField.get(null);
		} catch (Exception e) {
		}
	}
	

    public CustomRingtonePreference(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    public CustomRingtonePreference(Context context, AttributeSet attrs) {
         super(context, attrs);
    } 

  
  public String getRingtoneUriStr() {
    return mRingtoneUri!=null ? mRingtoneUri.toString() : "";
  }
  
  /**
   * Null or empty input clears the URI, which makes the summary the silent text.
   */
  public void setRingtoneUriStr(String ringtoneUriStr) {
    mRingtoneUri = TextUtils.isEmpty(ringtoneUriStr) ? null : Uri.parse(ringtoneUriStr); 
    updateSummary();
  }
    
  private void updateSummary() {
	String summary = LocalString.getStr( R.string.tSilentRingtone);
    if (mRingtoneUri != null) {
      summary = getTitle(getContext(), mRingtoneUri, true);
    }
    setSummary(summary);    
  }
  
  @Override
  protected void onSaveRingtone(Uri ringtoneUri) {    
    mRingtoneUri = ringtoneUri;
    updateSummary();
  }
  
  @Override
  protected Uri onRestoreRingtone() {       
    return mRingtoneUri;
  }
  
  @Override
  protected boolean shouldPersist() {
    return false;
  } 
  
  private static String getTitle(Context context, Uri ringtoneUri, boolean followSettingsUri) {
  		ContentResolver res = context.getContentResolver();
  		String title = null;
  		
  		if (ringtoneUri != null) {
  			
  			final String authority = ringtoneUri.getAuthority();
  			
  			if (!Settings.AUTHORITY.equals(authority)) {

  				Cursor cursor = null;
				// Authorities other than drm and media leave the cursor null and fall through to
				// the last path segment.
				if ("drm".equals(authority)) {
					cursor = res.query(ringtoneUri, DRM_COLUMNS, null, null, null);
				} else if (MediaStore.AUTHORITY.equals(authority)) {
					cursor = res.query(ringtoneUri, MEDIA_COLUMNS, null, null, null);
				}

				try {
					if (cursor != null && cursor.getCount() == 1) {
						cursor.moveToFirst();
						// Index 2 is TITLE in both column arrays, and exactly one row is required.
						// The finally block still closes the cursor on this return.
						return cursor.getString(2);
					} else {
						title = ringtoneUri.getLastPathSegment();
					}
				} finally {
					if (cursor != null)
						cursor.close();
				}
			} else if (followSettingsUri) {
				Uri actualUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.getDefaultType(ringtoneUri));
				// followSettingsUri is false here, so a settings URI cannot recurse again. A null
				// actual URI yields the unknown text or an empty string.
				String actualTitle = getTitle(context, actualUri, false);
				if (sRingtoneDefaultWithActualResId != -1) {
					title = context.getString(sRingtoneDefaultWithActualResId, actualTitle);
				}
			}
		}
		
		// Reached for a settings URI when it is not followed, or when the default-with-actual id
		// was not found. The result is never null.
		if (title == null) {
			if (sRingtoneUnknownResId != -1) {
				title = context.getString(sRingtoneUnknownResId);
			}
			if (title == null) {
				title = "";
			}
		}
		
  		return title;
  	}

}
