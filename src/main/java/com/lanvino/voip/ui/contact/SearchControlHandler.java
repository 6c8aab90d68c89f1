package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.customelements.ScrollCallback;
import com.solmetro.gd.R;

/**
 * Shows the search bar above a list when the user pulls the list down at its top, and hides it
 * when the user scrolls the list up while the bar holds no search text.
 */
public class SearchControlHandler implements ScrollCallback {

	private ViewGroup			mSearchBar;
	private ObservableListView	mList;

	public SearchControlHandler(ViewGroup searchBar, ObservableListView list, Context context) {
		mSearchBar = searchBar;
		mList = list;
		if (list != null)
			list.addCallback(this);
	}

	public boolean isSearchVisible() {
		return mSearchBar != null && mSearchBar.getVisibility() == View.VISIBLE;
	}

	/** @param delta positive when the finger moves up */
	@Override
	public void onScrollChanged(float delta) {
		if (mSearchBar == null)
			return;
		if (delta < 0 && mList.getFirstVisiblePosition() == 0)
			mSearchBar.setVisibility(View.VISIBLE);
		else if (delta > 0 && !hasSearchText())
			mSearchBar.setVisibility(View.GONE);
	}

	private boolean hasSearchText() {
		EditText edit = (EditText) mSearchBar.findViewById(R.id.contact_search_edit);
		return edit != null && edit.getText().length() > 0;
	}

	@Override
	public void onFingerDown() {
	}

	@Override
	public void onFingerUp() {
	}

	@Override
	public void onCancel() {
	}
}
