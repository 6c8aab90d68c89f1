package com.lanvino.voip.ui.phone;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.solmetro.gd.R;

/** A video call in progress: the remote party and buttons to end it and to stop the user's video. */
public class InCallVideoPhoneScreen extends CallPhoneScreen {

	public InCallVideoPhoneScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int[] getButtons() {
		return new int[] { R.id.bCallEnd, R.id.bCallRemoveVideo };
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
