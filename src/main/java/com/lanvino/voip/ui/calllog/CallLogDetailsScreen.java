/*
 * Shows the log entry that the log UI controller holds as its selected object, which
 * CallLogMainScreen sets before opening this screen. onRefresh fills the name, number, date and
 * time, and duration fields. The two buttons share one click handler that reads the same entry
 * again. Deleting returns to the call log list in the details container.
 */
package com.lanvino.voip.ui.calllog;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.solmetro.gd.R;

/** One call of the log: who, when, how long; it can call the number back or delete the entry. */
public class CallLogDetailsScreen extends BaseScreen implements View.OnClickListener {

	public CallLogDetailsScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	private ICommLogUICtrlEvents getLogUICtrl() {
		return getMainActivity().getUIController().getLogUICBase().getUICtrlEvents();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.call_log_details_screen;
	}

	@Override
	protected void onCreate() {
		// Both buttons route to onClick, which tells them apart by view id.
		getScreenLayout().findViewById(R.id.bCallLogCallBack).setOnClickListener(this);
		getScreenLayout().findViewById(R.id.bCallLogDelete).setOnClickListener(this);
	}

	@Override
	protected void onRefresh() {
		CommLogDataObject log = getLogUICtrl().getCommLogDataObject();
		// With no entry selected, the fields keep whatever they showed before.
		if (log == null)
			return;
		((TextView) getScreenLayout().findViewById(R.id.tvCallLogName)).setText(log.getName());
		((TextView) getScreenLayout().findViewById(R.id.tvCallLogNumber)).setText(log.getNumber());
		((TextView) getScreenLayout().findViewById(R.id.tvCallLogTime)).setText(DateUtils.formatDateTime(getMainActivity(),
				log.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		((TextView) getScreenLayout().findViewById(R.id.tvCallLogDuration)).setText(DateUtils.formatElapsedTime(log.getDuration()));
	}

	@Override
	public void onClick(View v) {
		CommLogDataObject log = getLogUICtrl().getCommLogDataObject();
		if (log == null)
			return;
		// Any other id is taken as the delete button, since only these two are wired to this
		// listener.
		if (v.getId() == R.id.bCallLogCallBack) {
			getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().call(log.getNumber(), log.getAccount());
		} else {
			// The entry is deleted by its id, number and contact id, and then the list screen
			// replaces this one in the details container.
			getLogUICtrl().deleteLog(log.getId(), log.getNumber(), log.getContactId());
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogMainScreen, false);
		}
	}

	@Override
	public EScreen getScreen() {
		// Reported as CommLogDetailScreen2, the same constant the list screen opens.
		return EScreen.CommLogDetailScreen2;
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
