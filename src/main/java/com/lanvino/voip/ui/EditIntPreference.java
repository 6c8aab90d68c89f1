/*
 * Edits a preference as text but stores it as an int, using -1 to mean no value.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EditIntPreference extends EditTextPreference {

	private int mInt = -1;
	public EditIntPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public EditIntPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public void setText( String aText) 
	{
        // Unparseable text, such as "abc" or an empty string, becomes -1. That -1 is persisted and
        // read back as an empty string, and an entered -1 also shows as empty.
        try { mInt = Integer.parseInt(aText);} catch(NumberFormatException nfe) {mInt = -1;}
		persistInt(mInt);
	}
	public String getText() 
	{
		return mInt != -1 ? String.valueOf(mInt) : "";
	}
	    
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {		
	
		long def = -1;
		// mInt serves as the fallback when nothing has been persisted.
		long res = getPersistedInt( mInt);
		if (defaultValue != null) {			
			try {
				def = defaultValue instanceof String ? Integer.parseInt((String)defaultValue) : (Integer) defaultValue;
			} catch (Exception e) {
			}
		}
		setText(String.valueOf( restoreValue ? res : def));
	}
}
