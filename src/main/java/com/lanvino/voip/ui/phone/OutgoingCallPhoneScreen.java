package com.lanvino.voip.ui.phone;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.solmetro.gd.R;

/** An outgoing call while it rings: the called party and a button to end it. */
public class OutgoingCallPhoneScreen extends CallPhoneScreen {

	public OutgoingCallPhoneScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int[] getButtons() {
		return new int[] { R.id.bCallEnd };
	}

	@Override
	protected int getStateText() {
		return R.string.tCallStateCalling;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.OutgoingCallPhoneScreen;
	}
}
