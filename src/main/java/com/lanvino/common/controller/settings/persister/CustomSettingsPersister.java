/*
 * Keeps setting strings in an in-memory HashMap keyed by persist name to serve the contains, read,
 * write and remove hooks of SettingsPersisterBase; write and remove raise a dirty flag, and flush
 * lowers it.
 */
package com.lanvino.common.controller.settings.persister;

import java.util.HashMap;

public final class CustomSettingsPersister extends SettingsPersisterBase{
	private HashMap<String, String> mData;
	private boolean mIsDirty;

	public CustomSettingsPersister(String fileName) {
		super(fileName);
		mData = new HashMap<String, String>();
		mIsDirty = false;	}

	/**
	 * Called from the base constructor before mData is assigned, so it must not touch mData.
	 */
	@Override
	protected void initialize(){
	}

	@Override
	protected boolean contains(String name) {
		return mData.containsKey(name);
	}

	@Override
	protected String read(String name) {
		return mData.get(name);
	}

	@Override
	protected void write(String name, String value) {
		setDirty(true);
		mData.put(name, value);
	}

	@Override
	protected void remove(String name) {
		setDirty(true);
		mData.remove(name);
	}

	@Override
	public void flush() {
		if(isDirty()){
		}
		
		setDirty(false);
	}

	protected void setDirty(boolean isDirty){
		mIsDirty = isDirty;
	}
	
	protected boolean isDirty(){
		return mIsDirty;
	}
}
