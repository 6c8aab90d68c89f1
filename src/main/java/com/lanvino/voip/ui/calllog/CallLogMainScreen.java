/*
 * Lists the call log through an adapter that reads straight from the log UI controller, so the
 * controller holds both the data and the filter and the screen only redraws. It observes the
 * controller from onCreate to onDestroy and redraws on each list, filter or cursor change. A
 * clicked row is stored in the controller before the details screen opens, because the details
 * screen reads its entry from there.
 */
package com.lanvino.voip.ui.calllog;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.local.LocalCommLogController.ECallLogFilterType;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.solmetro.gd.R;

/**
 * The call log: every call or only the missed ones, newest first as the log UI controller lists
 * them. A click opens the call's details.
 */
public class CallLogMainScreen extends BaseScreen implements ICommLogUICtrlObserver, View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView	mList;
	private BaseAdapter	mAdapter;

	public CallLogMainScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	private ICommLogUICtrlEvents getLogUICtrl() {
		return getMainActivity().getUIController().getLogUICBase().getUICtrlEvents();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.call_log_screen;
	}

	@Override
	protected void onCreate() {
		mList = (ListView) getScreenLayout().findViewById(R.id.lvCallLog);
		mList.setEmptyView(getScreenLayout().findViewById(R.id.tvCallLogEmpty));
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// Count and rows are asked of the controller on each call, so they follow its
				// current filter and no copy is kept here.
				return getLogUICtrl().getListSize();
			}

			@Override
			public Object getItem(int position) {
				return getLogUICtrl().getCommLogItem(position);
			}

			@Override
			public long getItemId(int position) {
				// Row ids are plain positions, so they change when the list is refiltered.
				return position;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Reuses the recycled row when one is given, and otherwise inflates the platform's
				// two-line row.
				if (view == null)
					view = View.inflate(getMainActivity(), android.R.layout.simple_list_item_2, null);
				// The first line shows the name, or the number when the name is empty, and the
				// second shows the call's date and time.
				CommLogDataObject log = getLogUICtrl().getCommLogItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(TextUtils.isEmpty(log.getName()) ? log.getNumber() : log.getName());
				((TextView) view.findViewById(android.R.id.text2)).setText(DateUtils.formatDateTime(getMainActivity(), log.getTime(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
				return view;
			}
		};
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		getScreenLayout().findViewById(R.id.bCallLogAll).setOnClickListener(this);
		getScreenLayout().findViewById(R.id.bCallLogMissed).setOnClickListener(this);
		// Paired with detachObserver in onDestroy.
		getMainActivity().getUIController().getLogUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected void onRefresh() {
		// Reads the log again, so the calls made since it was last shown are listed.
		getLogUICtrl().refreshCallList();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		getMainActivity().getUIController().getLogUICBase().getObservable().detachObserver(this);
	}

	@Override
	public void onClick(View v) {
		// Any click other than Missed selects all calls. No redraw happens here, and
		// onChangeCallLogFilterType redraws when the controller reports the change.
		getLogUICtrl().setCallLogFilterType(v.getId() == R.id.bCallLogMissed ? ECallLogFilterType.eMissed : ECallLogFilterType.eAll);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		getLogUICtrl().setPositionForScreen(position);
		// Position and entry are both stored before the screen change, so the details screen finds
		// its entry when it refreshes.
		getLogUICtrl().setCommLogDataObject(getLogUICtrl().getCommLogItem(position));
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogDetailScreen2);
	}

	@Override
	public void onLogListUpdated() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onChangeCallLogFilterType(ECallLogFilterType type) {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCallLogCursorRefreshed() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onMissedCallListUpdated(int missedCalls) {
	}

	@Override
	public EScreen getScreen() {
		return EScreen.CommLogMainScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.CallLog;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}
}
