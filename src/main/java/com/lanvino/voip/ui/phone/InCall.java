package com.lanvino.voip.ui.phone;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.solmetro.gd.R;

/** One call in progress: the remote party and buttons to end or hold it. */
public class InCall extends CallPhoneScreen {

	public InCall(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int[] getButtons() {
		return new int[] { R.id.bCallEnd, R.id.bCallHold };
	}

	@Override
	protected int getStateText() {
		return R.string.tCallStateInCall;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.InCall;
	}
}
