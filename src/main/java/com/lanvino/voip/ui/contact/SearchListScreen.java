/*
 * Holds a list view whose default adapter asks the subclass for the row count and for each row's
 * name on every draw, so the rows follow the subclass's current filtered source. A search text
 * goes first to onSearch and then triggers a redraw. A non-empty search text is saved with the
 * screen state and put back into the search box on restore. On each start the six switch buttons
 * are shown or hidden by the settings, and a click on one opens the matching list screen on the
 * details container.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

/**
 * Base of the directory and buddy list screens: a search box over a list of names. Each change of
 * the search text is handed to the subclass, which filters its source, and the list is redrawn.
 * Above them, the buttons the contacts screen offers switch to the contacts and the other lists.
 */
public abstract class SearchListScreen extends ContactBaseScreen implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String SEARCH = "search";

	/** The switch buttons, and the screen each shows. */
	private static final int[] SWITCHES = { R.id.b_contacts_screen_switch_to_contacts, R.id.b_contacts_screen_switch_to_buddies,
			R.id.b_contacts_screen_switch_to_broadworks, R.id.b_contacts_screen_switch_to_genband_friends,
			R.id.b_contacts_screen_switch_to_genband_directory, R.id.b_contacts_screen_switch_to_ldap };
	/**
	 * Same order as SWITCHES and as the offered flags built in onStart; all three must keep one
	 * entry per button, index for index.
	 */
	private static final EScreen[] LISTS = { EScreen.AllContacts, EScreen.BuddyListScreen, EScreen.eBWContactListScreen,
			EScreen.eGBFriendsContactListScreen, EScreen.eGBDirectoryContactListScreen, EScreen.eLdapContactListScreen };

	protected ListView		mList;
	protected BaseAdapter	mAdapter;

	public SearchListScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contact_search_list_screen;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		mList = (ListView) getScreenLayout().findViewById(R.id.lvContactSearchList);
		mAdapter = createAdapter();
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		// Contacts are always offered; buddies need both the IMPS feature and IM presence; both
		// Genband buttons follow the one Genband setting.
		boolean[] offered = { true, settings.checkAppFeature(ESetting.FeatureImps) && settings.getBool(ESetting.ImPresence),
				settings.broadWorksEnabled(), settings.genbandEnabled(), settings.genbandEnabled(), settings.ldapEnabled() };
		for (int i = 0; i < SWITCHES.length; i++) {
			View button = getScreenLayout().findViewById(SWITCHES[i]);
			button.setVisibility(offered[i] ? View.VISIBLE : View.GONE);
			button.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < SWITCHES.length; i++) {
			if (v.getId() != SWITCHES[i])
				continue;
			// For the contacts and buddies buttons (indexes 0 and 1), the buddy controller's
			// filter type is set before the list screen is shown.
			if (i < 2)
				getBuddyUICtrl().setContactFilterType(i == 0 ? IBuddyUICtrlEvents.EContactFilterType.eContacts : IBuddyUICtrlEvents.EContactFilterType.eBuddies);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, LISTS[i], false);
		}
	}

	@Override
	protected void onRefresh() {
		mAdapter.notifyDataSetChanged();
	}

	/** Shows the entries matching query, the text put in the search box. */
	public void initSearch(String query) {
		mSearchEdit.setText(query);
	}

	@Override
	protected void searchContacts(CharSequence query) {
		// The subclass filters first, so that the redraw below reads the new count and names.
		onSearch(query.toString());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		return mAdapter;
	}

	/** Filters the source by query. */
	protected abstract void onSearch(String query);

	protected abstract int getEntryCount();

	protected abstract String getEntryName(int position);

	/** @return the list's adapter: by default one name per row */
	protected BaseAdapter createAdapter() {
		// The anonymous adapter keeps no copy: the count, the item and the row text come from
		// getEntryCount and getEntryName at each call.
		return new BaseAdapter() {
			@Override
			public int getCount() {
				return getEntryCount();
			}

			@Override
			public Object getItem(int position) {
				return getEntryName(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Reuses a recycled row when one is given, else inflates the platform's one-line
				// item.
				if (view == null)
					view = View.inflate(getMainActivity(), android.R.layout.simple_list_item_1, null);
				((TextView) view.findViewById(android.R.id.text1)).setText(getEntryName(position));
				return view;
			}
		};
	}

	/**
	 * Clicks do nothing here; a subclass overrides this to open an entry.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
		// Only a non-empty text is saved. For example "ann" is stored under the key "search" and
		// put back into the box by onRestoreScreenState, while an empty box stores nothing.
		if (mSearchEdit.getText().length() > 0)
			screenState.setData(SEARCH, mSearchEdit.getText().toString());
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
		if (screenState != null && screenState.getData(SEARCH) != null)
			mSearchEdit.setText((String) screenState.getData(SEARCH));
	}
}
