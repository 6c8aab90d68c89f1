package com.lanvino.voip.ui.phone;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;

/**
 * What the main activity shows when a call ends: the remaining calls while any are left, else the
 * screen shown before the call, else the dialer.
 */
public class CallEndHandler {

	public static void sHandleCallEnd(MainActivity mainActivity) {
		if (mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount() > 0) {
			mainActivity.showPhoneScreens(EPhoneUIState.eInCall);
			return;
		}

		BaseScreen before = mainActivity.getBaseScreenBeforeCall();
		ScreenKey next = before != null ? before.getScreenKey() : new ScreenKey(EScreen.IdlePhoneScreen.getScreenID());
		mainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, next, false);
		mainActivity.setBaseScreenBeforeCall(null);
		mainActivity.setBaseScreenInCall(null);
		mainActivity.getScreenManager().getScreenBackStack(EScreenGroup.Phone).clear();
	}
}
