package com.lanvino.voip.ui.phone;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.solmetro.gd.R;

/** A video call in progress: the remote party and a button to end it. */
public class InCallVideoPhoneScreen extends CallPhoneScreen {

	public InCallVideoPhoneScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int[] getButtons() {
		return new int[] { R.id.bCallEnd };
	}

	@Override
	protected int getStateText() {
		return R.string.tCallStateInCallVideo;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.InCallVideoPhoneScreen;
	}
}
