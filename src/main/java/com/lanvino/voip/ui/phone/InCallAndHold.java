package com.lanvino.voip.ui.phone;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.solmetro.gd.R;

/** Two calls, one on hold: buttons to end the newest, to swap them, to transfer one to the other and to join them. */
public class InCallAndHold extends CallPhoneScreen {

	public InCallAndHold(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int[] getButtons() {
		return new int[] { R.id.bCallEnd, R.id.bCallSwap, R.id.bCallTransfer, R.id.bCallConference };
	}

	@Override
	protected int getStateText() {
		return R.string.tCallStateInCallAndHold;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.InCallAndHold;
	}
}
