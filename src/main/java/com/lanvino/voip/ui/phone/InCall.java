package com.lanvino.voip.ui.phone;

import android.view.View;

import com.lanvino.common.suainterface.CallData;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.solmetro.gd.R;

/** One call in progress: the remote party, buttons to end, hold or mute it, the speaker, add a call, start video and the keypad. */
public class InCall extends CallPhoneScreen {

	public InCall(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int[] getButtons() {
		return new int[] { R.id.bCallEnd, R.id.bCallHold, R.id.bCallMute, R.id.bCallSpeaker, R.id.bCallAdd, R.id.etCallKeypad };
	}

	/** The user's video is offered where the call's account has video. */
	@Override
	protected void onRefresh() {
		super.onRefresh();
		CallData call = getCall();
		getScreenLayout().findViewById(R.id.bCallAddVideo).setVisibility(call != null
				&& getAccountsController().isVideoEnabled(getAccountsController().getAccount(call.getAccountNickname())) ? View.VISIBLE : View.GONE);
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
