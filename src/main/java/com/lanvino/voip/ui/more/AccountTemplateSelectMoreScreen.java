/*
 * Lists account templates in a settings screen whose single adapter both supplies the rows and
 * handles their clicks. The adapter is built once in onCreate, and each refresh resyncs it with
 * its data before telling the list to redraw.
 */
package com.lanvino.voip.ui.more;

import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.solmetro.gd.R;

/** The account templates to create a new account from (its list adapter opens the account details). */
public class AccountTemplateSelectMoreScreen extends BaseScreen {

	private AccountTemplateSelectMoreScreenListAdapter mAdapter;

	public AccountTemplateSelectMoreScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.more_list_screen;
	}

	@Override
	protected void onCreate() {
		mAdapter = new AccountTemplateSelectMoreScreenListAdapter(getMainActivity(), this);
		ListView list = (ListView) getScreenLayout().findViewById(R.id.lvMore);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(mAdapter);
	}

	@Override
	protected void onRefresh() {
		// The sync must come first: notifying before it would redraw the rows from the old data.
		mAdapter.synchronizeViewWithData();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public EScreen getScreen() {
		return EScreen.AccountTemplateSelectMoreScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}
}
