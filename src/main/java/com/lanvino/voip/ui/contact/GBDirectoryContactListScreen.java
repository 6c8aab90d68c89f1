/*
 * Lists the directory results of the address book UI controller through its own adapter, which
 * also supplies the list's context menus and handles item clicks. The search text goes to the
 * controller. While started, the screen observes the controller and redraws when the directory
 * list changes, ignoring favourites updates. createAdapter must run before the count, name and
 * click methods, since they all read mDirectoryAdapter.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlObserver;

/** The Genband directory, searched by name, in its own list adapter (which has the item menus). */
public class GBDirectoryContactListScreen extends SearchListScreen implements IGenbandContactUICtrlObserver {

	/**
	 * The same object the base keeps as mAdapter, held with its own type so its item and click
	 * methods can be called.
	 */
	private GBDirectoryContactListScreenListAdapter mDirectoryAdapter;

	public GBDirectoryContactListScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getMainActivity().getUIController().getGenbandContactUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected void onStop() {
		getMainActivity().getUIController().getGenbandContactUICBase().getObservable().detachObserver(this);
		super.onStop();
	}

	@Override
	public void onFriendsContactListUpdated() {
	}

	@Override
	public void onDirectoryContactListUpdated() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected BaseAdapter createAdapter() {
		mDirectoryAdapter = new GBDirectoryContactListScreenListAdapter(getMainActivity(),
				getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ImPresence));
		mList.setOnCreateContextMenuListener(mDirectoryAdapter);
		return mDirectoryAdapter;
	}

	@Override
	protected void onSearch(String query) {
		getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents().setDirectorySearchString(query);
	}

	@Override
	protected int getEntryCount() {
		return mDirectoryAdapter.getCount();
	}

	@Override
	protected String getEntryName(int position) {
		// String.valueOf turns a null item into the text "null" instead of throwing.
		return String.valueOf(mDirectoryAdapter.getItem(position));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mDirectoryAdapter.onItemClick(parent, view, position, id);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eGBDirectoryContactListScreen;
	}
}
