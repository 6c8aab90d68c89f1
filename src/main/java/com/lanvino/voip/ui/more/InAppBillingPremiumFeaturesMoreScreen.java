/*
 * Lists every billing item, one row per constant of EBillingItem in declaration order. Each row
 * shows the item's name and whether the billing UI controller reports it purchased. Purchase state
 * is asked for on each row draw, so refresh only tells the list to redraw. A click starts a
 * purchase through the controller, but only for an item not yet bought.
 */
package com.lanvino.voip.ui.more;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.solmetro.gd.R;

/** The features sold in the store, each marked purchased or not; a click buys one not yet bought. */
public class InAppBillingPremiumFeaturesMoreScreen extends BaseScreen implements AdapterView.OnItemClickListener {

	private BaseAdapter mAdapter;

	public InAppBillingPremiumFeaturesMoreScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	private IBillingUiCtrlActions getBillingUICtrl() {
		return getMainActivity().getUIController().getBillingUICBase().getUICtrlEvents();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.more_list_screen;
	}

	@Override
	protected void onCreate() {
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// The row count is the number of constants. Positions map to values() order in
				// getItem, getView and onItemClick alike.
				return EBillingItem.values().length;
			}

			@Override
			public Object getItem(int position) {
				return EBillingItem.values()[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = View.inflate(getMainActivity(), android.R.layout.simple_list_item_2, null);
				// The first line shows the constant's name as declared; the second shows a
				// localised purchased or not-purchased string.
				EBillingItem item = EBillingItem.values()[position];
				((TextView) view.findViewById(android.R.id.text1)).setText(item.name());
				((TextView) view.findViewById(android.R.id.text2)).setText(LocalString.getStr(
						getBillingUICtrl().isPurchased(item) ? R.string.tBillingPurchased : R.string.tBillingNotPurchased));
				return view;
			}
		};
		ListView list = (ListView) getScreenLayout().findViewById(R.id.lvMore);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onRefresh() {
		// No purchase state is cached here, so redrawing rereads it for each item.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EBillingItem item = EBillingItem.values()[position];
		// A click on a purchased item does nothing; otherwise the purchase is started with the
		// main activity.
		if (!getBillingUICtrl().isPurchased(item))
			getBillingUICtrl().purchase(item, getMainActivity());
	}

	@Override
	public EScreen getScreen() {
		return EScreen.InAppBillingPremiumFeaturesMoreScreen;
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
