package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.AdapterView;

import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import java.util.ArrayList;

/** The buddy list, filtered by the search text; a click shows the buddy's card. */
public class BuddyListScreen extends SearchListScreen {

	private ArrayList<IBuddy> mBuddies = new ArrayList<IBuddy>();

	public BuddyListScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected void onRefresh() {
		onSearch(mSearchEdit.getText().toString().trim());
		super.onRefresh();
	}

	/** Shows the buddies whose name contains query. */
	public void searchContactsGlobal(String query) {
		initSearch(query);
	}

	@Override
	protected void onSearch(String query) {
		mBuddies.clear();
		String lowerQuery = query.toLowerCase();
		for (IBuddy buddy : getBuddyUICtrl().getListOfBuddies()) {
			String name = buddy.getDisplayName();
			if (name != null && name.toLowerCase().contains(lowerQuery))
				mBuddies.add(buddy);
		}
	}

	@Override
	protected int getEntryCount() {
		return mBuddies.size();
	}

	@Override
	protected String getEntryName(int position) {
		return mBuddies.get(position).getDisplayName();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		getBuddyUICtrl().setBuddyForDisplay(mBuddies.get(position));
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.BuddyListScreen;
	}
}
