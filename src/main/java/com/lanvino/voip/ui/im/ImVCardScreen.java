/*
 * Shows the remote name and address of the IM UI controller's last session on the contact card
 * layout, reread on each refresh. The screen keeps no state to save or restore.
 */
package com.lanvino.voip.ui.im;

import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.solmetro.gd.R;

/** The card of the other party of the IM UI controller's last session: name and address. */
public class ImVCardScreen extends IMBaseScreen {

	public ImVCardScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contact_card_screen;
	}

	@Override
	protected void onRefresh() {
		// A null session blanks both fields, so a card left from an earlier session does not
		// linger.
		ImSession session = mImUICtrl.getLastIMSession();
		((TextView) getScreenLayout().findViewById(R.id.tvCardName)).setText(session != null ? session.getRemoteName() : "");
		((TextView) getScreenLayout().findViewById(R.id.tvCardAddress)).setText(session != null ? session.getRemoteAddress() : "");
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImVCardScreen;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}
}
