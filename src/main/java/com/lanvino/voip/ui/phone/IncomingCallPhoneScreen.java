package com.lanvino.voip.ui.phone;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.solmetro.gd.R;

/** An incoming call: the caller and buttons to accept or decline it. */
public class IncomingCallPhoneScreen extends CallPhoneScreen {

	public IncomingCallPhoneScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int[] getButtons() {
		return new int[] { R.id.bCallAccept, R.id.bCallDecline };
	}

	@Override
	protected int getStateText() {
		return R.string.tCallStateIncoming;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.IncomingCallPhoneScreen;
	}
}
