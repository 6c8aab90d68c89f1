package com.lanvino.voip.ui.more;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.PreferencesAct;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.solmetro.gd.R;

import java.util.ArrayList;

/** The "more" tab: accounts, preferences, licence and, where billing is available, premium features. */
public class MainMoreScreen extends BaseScreen implements AdapterView.OnItemClickListener {

	private ArrayList<EScreen> mEntries = new ArrayList<EScreen>();

	public MainMoreScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.more_list_screen;
	}

	@Override
	protected void onCreate() {
		ArrayList<String> names = new ArrayList<String>();
		mEntries.add(EScreen.AccountsMoreScreen2);
		names.add(LocalString.getStr(R.string.tMoreAccounts));
		mEntries.add(null);
		names.add(LocalString.getStr(R.string.tMorePreferences));
		mEntries.add(EScreen.LicenseMoreScreen);
		names.add(LocalString.getStr(R.string.tMoreLicense));
		if (BillingUtils.isBillingAvailable()) {
			mEntries.add(EScreen.InAppBillingPremiumFeaturesMoreScreen);
			names.add(LocalString.getStr(R.string.tMorePremiumFeatures));
		}
		ListView list = (ListView) getScreenLayout().findViewById(R.id.lvMore);
		list.setAdapter(new ArrayAdapter<String>(getMainActivity(), android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EScreen screen = mEntries.get(position);
		if (screen == null)
			getMainActivity().startActivity(new Intent(getMainActivity(), PreferencesAct.class));
		else
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screen);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.MainMoreScreen;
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
