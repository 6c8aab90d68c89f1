package com.lanvino.voip.ui.phone;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;

/** The dialer shown during a call to add another call. */
public class AddCallPhoneScreen extends IdlePhoneScreen {

	public AddCallPhoneScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected boolean placeCall(String number, String accountNickname) {
		return getPhoneUICtrl().call(number, accountNickname);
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
