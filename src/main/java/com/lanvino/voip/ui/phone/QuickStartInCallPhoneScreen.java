package com.lanvino.voip.ui.phone;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.solmetro.gd.R;

/** A call in progress in the quick-start state: the remote party and a button to end it. */
public class QuickStartInCallPhoneScreen extends CallPhoneScreen {

	public QuickStartInCallPhoneScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int[] getButtons() {
		return new int[] { R.id.bCallEnd };
	}

	@Override
	protected int getStateText() {
		return R.string.tCallStateInCall;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eQuickStartInCall;
	}
}
