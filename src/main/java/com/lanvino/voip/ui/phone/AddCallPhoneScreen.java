package com.lanvino.voip.ui.phone;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;

/** The dialer shown during a call to add another call; once placed, the call screens show both calls. */
public class AddCallPhoneScreen extends IdlePhoneScreen {

	public AddCallPhoneScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected boolean placeCall(String number, String accountNickname) {
		if (!getPhoneUICtrl().call(number, accountNickname))
			return false;
		getPhoneUICtrl().removeAddInCall();
		return true;
	}

	@Override
	public void onSetPhoneNumber(String number) {
	}

	@Override
	public void onSetAddCallPhoneNumber(String number) {
		mEditText.setText(number);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.AddCallPhoneScreen;
	}
}
