/*
 * Backs settings with the Android SharedPreferences file named by mFileName, opened in
 * MODE_PRIVATE from the base constructor. Reads and contains query the stored preferences, while
 * write and remove queue changes on an editor created on first use; that editor's presence is the
 * dirty state, and flush commits it and drops it. Queued changes do not show up in read or
 * contains until flush commits them.
 */
package com.lanvino.common.controller.settings.persister;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;

public class SharedPreferencesSettingsPersister extends SettingsPersisterBase {
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;

	public SharedPreferencesSettingsPersister(String fileName) {
		super(fileName);
	}

	@Override
	protected void initialize(){
		mSharedPreferences = Utils.getContext().getSharedPreferences(mFileName, Context.MODE_PRIVATE);
	}

	@Override
	protected boolean contains(String name) {
		return mSharedPreferences.contains(name);
	}

	@Override
	protected String read(String name) {
		return mSharedPreferences.getString(name, null);
	}

	@Override
	protected void write(String name, String value) {
		setDirty(true);
		mEditor.putString(name, value);
	}

	@Override
	protected void remove(String name) {
		setDirty(true);
		mEditor.remove(name);
	}

	@Override
	public void flush() {
		if(isDirty()){
			// A failed commit logs memory info and throws before setDirty(false), so the editor
			// and the dirty state remain.
			if(!mEditor.commit()){
				LogUtils.logMemoryInfo();
				Log.e("SharedPreferencesSettingsPersister", "initializeMaps() - could not commit shared preferences.");
	            throw new RuntimeException("initializeMaps() - could not commit shared preferences.");
			}
		}
		
		setDirty(false);
	}

	/**
	 * Marking dirty reuses an existing editor so queued changes accumulate.
	 */
	protected void setDirty(boolean isDirty){
		if(isDirty){
			if(mEditor == null){
				mEditor = mSharedPreferences.edit();
			}
		}else{
			mEditor = null;
		}
	}
	
	protected boolean isDirty(){
		return mEditor != null;
	}
}
