package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.lanvino.common.customelements.ObservableListView;

/**
 * Shows the search bar above a list while the list is at its top and hides it once the list is
 * scrolled down.
 */
public class SearchControlHandler implements AbsListView.OnScrollListener {

	private ViewGroup mSearchBar;

	public SearchControlHandler(ViewGroup searchBar, ObservableListView list, Context context) {
		mSearchBar = searchBar;
		if (list != null)
			list.setOnScrollListener(this);
	}

	public boolean isSearchVisible() {
		return mSearchBar != null && mSearchBar.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mSearchBar != null)
			mSearchBar.setVisibility(firstVisibleItem == 0 ? View.VISIBLE : View.GONE);
	}
}
