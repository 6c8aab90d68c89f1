/*
 * Holds a GUI key that is also a tree node, with child keys and child groups kept in lists created
 * on first use. The add methods build the tree, and the getters return arrays, which are empty
 * rather than null when nothing has been added.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.ArrayList;

public class GuiGroupKey extends GuiKey implements IGuiGroupKey {
	private ArrayList<IGuiKey> mKeys = null;
	private ArrayList<IGuiGroupKey> mSubgroups = null;

	public GuiGroupKey(int aId, EGuiKeyType aType, IGuiGroupKey aGroup) {
		super(aId, aType, aGroup);
	}

	@Override
	public IGuiKey[] getKeys() {
		IGuiKey[] out;
		// A null list means nothing has been added yet, and toArray copies into a new array sized
		// to the list, so later adds do not change an array already returned.
		if (mKeys != null) {
			IGuiKey[] typeHelper = new IGuiKey[mKeys.size()];
			out = mKeys.toArray(typeHelper);
		} else {
			out = new IGuiKey[0];
		}
		return out;
	};

	@Override
	public IGuiGroupKey[] getSubgroups() {
		IGuiGroupKey[] out;
		if (mSubgroups != null) {
			IGuiGroupKey[] typeHelper = new IGuiGroupKey[mSubgroups.size()];
			out = mSubgroups.toArray(typeHelper);
		} else {
			out = new IGuiGroupKey[0];
		}
		return out;
	};

	// Following methods are used to fill in GUI tree
	public void addKey(IGuiKey aKey) {
		// The list is created on the first add, and duplicate or null keys are appended as given
		// with no check.
		if (mKeys == null) {
			mKeys = new ArrayList<IGuiKey>();
		}
		mKeys.add(aKey);
	}

	public void addSubgroup(IGuiGroupKey aSubgroup) {
		if (mSubgroups == null) {
			mSubgroups = new ArrayList<IGuiGroupKey>();
		}
		mSubgroups.add(aSubgroup);
	}

}
