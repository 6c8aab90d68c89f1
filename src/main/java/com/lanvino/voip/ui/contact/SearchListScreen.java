package com.lanvino.voip.ui.contact;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

/**
 * Base of the directory and buddy list screens: a search box over a list of names. Each change of
 * the search text is handed to the subclass, which filters its source, and the list is redrawn.
 */
public abstract class SearchListScreen extends ContactBaseScreen implements AdapterView.OnItemClickListener {

	private static final String SEARCH = "search";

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
	protected void onRefresh() {
		mAdapter.notifyDataSetChanged();
	}

	/** Shows the entries matching query, the text put in the search box. */
	public void initSearch(String query) {
		mSearchEdit.setText(query);
	}

	@Override
	protected void searchContacts(CharSequence query) {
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
				if (view == null)
					view = View.inflate(getMainActivity(), android.R.layout.simple_list_item_1, null);
				((TextView) view.findViewById(android.R.id.text1)).setText(getEntryName(position));
				return view;
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
		if (mSearchEdit.getText().length() > 0)
			screenState.setData(SEARCH, mSearchEdit.getText().toString());
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
		if (screenState != null && screenState.getData(SEARCH) != null)
			mSearchEdit.setText((String) screenState.getData(SEARCH));
	}
}
