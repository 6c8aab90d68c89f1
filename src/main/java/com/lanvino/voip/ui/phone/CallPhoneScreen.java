package com.lanvino.voip.ui.phone;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.solmetro.gd.R;

import java.util.ArrayList;

/**
 * Base of the screens shown while a call rings or runs: the remote party of the newest call, a
 * state line and the buttons the subclass shows (end, accept, decline, hold, swap, mute, speaker,
 * add call, transfer and conference of the two calls, start and stop the user's video) and the
 * keypad, whose digits go as DTMF.
 */
public abstract class CallPhoneScreen extends PhoneBaseScreen implements View.OnClickListener {
	private static final String LOG_TAG = "CallPhoneScreen";

	private static final int[] BUTTONS = { R.id.bCallEnd, R.id.bCallAccept, R.id.bCallDecline, R.id.bCallHold, R.id.bCallSwap,
			R.id.bCallMute, R.id.bCallSpeaker, R.id.bCallAdd, R.id.bCallTransfer, R.id.bCallConference, R.id.bCallAddVideo,
			R.id.bCallRemoveVideo, R.id.etCallKeypad };

	protected TextView mRemoteName;
	protected TextView mCallState;

	public CallPhoneScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.phone_call_screen;
	}

	/** @return ids of the buttons this screen shows */
	protected abstract int[] getButtons();

	/** @return the text of the state line */
	protected abstract int getStateText();

	@Override
	protected void onCreate() {
		super.onCreate();
		mRemoteName = (TextView) getScreenLayout().findViewById(R.id.tvCallRemoteName);
		mCallState = (TextView) getScreenLayout().findViewById(R.id.tvCallState);
		for (int id : BUTTONS) {
			View button = getScreenLayout().findViewById(id);
			button.setVisibility(View.GONE);
			button.setOnClickListener(this);
		}
		for (int id : getButtons())
			getScreenLayout().findViewById(id).setVisibility(View.VISIBLE);
		((TextView) getScreenLayout().findViewById(R.id.etCallKeypad)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				CallData call = getCall();
				if (call != null && count > 0)
					getPhoneUICtrl().sendDtmf(call.getCallId(), s.subSequence(start, start + count).toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onRefresh() {
		CallData call = getCall();
		String name = call == null ? "" : call.getRemoteDisplayName();
		// a number that belongs to a local contact shows as the contact's name
		ContactData contact = call == null ? null : getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getContactByNumber(call.getRemoteUser());
		if (contact != null)
			name = contact.getDisplayName();
		mRemoteName.setText(TextUtils.isEmpty(name) && call != null ? call.getRemoteUser() : name);
		mCallState.setText(getStateText());
	}

	/** @return the call this screen is about: the newest one */
	protected CallData getCall() {
		ArrayList<CallData> calls = getPhoneUICtrl().getCallListCopy();
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	/** The phone UI controller turns to or from video without a state report; the call screens follow it. */
	@Override
	public void OnCallVideoStateChanged(CallData aCallData) {
		super.OnCallVideoStateChanged(aCallData);
		boolean video = getPhoneUICtrl().getPhoneUIState() == EPhoneUIState.eInCallVideo;
		if (getMainActivity() != null && video != (getScreen() == EScreen.InCallVideoPhoneScreen))
			getMainActivity().showPhoneScreens(getPhoneUICtrl().getPhoneUIState());
	}

	@Override
	public void OnCallDataUpdated(CallData callData) {
		if (getMainActivity() != null)
			onRefresh();
	}

	@Override
	public void onClick(View v) {
		CallData call = getCall();
		int id = v.getId();
		try {
			ArrayList<CallData> calls = getPhoneUICtrl().getCallListCopy();
			if (id == R.id.bCallSwap) {
				getPhoneUICtrl().swap();
			} else if (id == R.id.bCallMute) {
				getPhoneUICtrl().setMicrophoneMute(!getPhoneUICtrl().isMicrophoneMuted());
			} else if (id == R.id.bCallSpeaker) {
				getPhoneUICtrl().toggleSpeakerphone();
			} else if (id == R.id.bCallAdd) {
				getPhoneUICtrl().showAddInCall();
				getMainActivity().showPhoneScreens(EPhoneUIState.eInCallAdd);
			} else if (id == R.id.bCallTransfer && calls.size() == 2) {
				getPhoneUICtrl().transferReplace(calls.get(0).getCallId(), calls.get(1).getCallId());
			} else if (id == R.id.bCallConference && calls.size() == 2) {
				getPhoneUICtrl().conference(calls.get(0).getCallId(), calls.get(1).getCallId());
			} else if (call == null) {
				return;
			} else if (id == R.id.bCallEnd) {
				getPhoneUICtrl().hangup(call.getCallId());
			} else if (id == R.id.bCallAccept) {
				getPhoneUICtrl().incomingVoipCallAccepted(call.getCallId());
			} else if (id == R.id.bCallDecline) {
				getPhoneUICtrl().incomingVoipCallDeclined(call.getCallId());
			} else if (id == R.id.bCallAddVideo) {
				getVideoUICtrl().addVideo(call.getCallId());
			} else if (id == R.id.bCallRemoveVideo) {
				getVideoUICtrl().removeVideo(call.getCallId());
			} else if (id == R.id.bCallHold) {
				if (call.getOnHold())
					getPhoneUICtrl().resume(call.getCallId());
				else
					getPhoneUICtrl().hold(call.getCallId());
			}
		} catch (Throwable t) {
			Log.e(LOG_TAG, "call action failed", t);
		}
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Phone;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}
}
