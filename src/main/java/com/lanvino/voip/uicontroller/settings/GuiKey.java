/*
 * Describes one GUI key: id, type, owning group and optional tag are fixed at construction. Name
 * and preference name are set afterwards while the key tree is filled, and their getters return
 * null until then.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;

public class GuiKey implements IGuiKey {

	private int mId;
	private String mName;
	private String mPrefName;
	private EGuiKeyType mType;
	private IGuiGroupKey mGroup;
	private Object mTag;

	/**
	 * This form leaves the tag null, so getTag returns null for keys built without one.
	 */
	public GuiKey(int aId, EGuiKeyType aType, IGuiGroupKey aGroup) {
		mId = aId;
		mType = aType;
		mGroup = aGroup;
		mTag = null;
	}

	public GuiKey(int aId, EGuiKeyType aType, IGuiGroupKey aGroup, Object aTag) {
		mId = aId;
		mType = aType;
		mGroup = aGroup;
		mTag = aTag;
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getPrefName() {
		return mPrefName;
	}

	// Functions for filling in tree of GUI keys
	public void setName(String aName) {
		mName = aName;
	}

	public void setPrefName(String aPrefName) {
		mPrefName = aPrefName;
	}

	@Override
	public EGuiKeyType getType() {
		return mType;
	}

	@Override
	public IGuiGroupKey getGroup() {
		return mGroup;
	}

	@Override
	public Object getTag() {
		return mTag;
	}

}
