/*
 * Sets up the number field, its clear button and the call button in onCreate, then turns a click
 * into a call through placeCall. AddCallPhoneScreen overrides that hook to add a call to the ones
 * already running. The typed number survives a save and restore of the screen state under one key.
 */
package com.lanvino.voip.ui.phone;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.solmetro.gd.R;

import java.util.List;

/**
 * The dialer: a number field, its clear button and the call button, which calls the number from
 * the primary account. A number in the screen key (e.g. from a call intent) fills the field.
 */
public class IdlePhoneScreen extends PhoneBaseScreen implements View.OnClickListener {

	/**
	 * Key of the typed number in the saved screen state; it is written only when the field is not
	 * empty.
	 */
	private static final String NUMBER = "number";

	public IdlePhoneScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.phone_dialer_screen;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		mEditText = (EditText) getScreenLayout().findViewById(R.id.etPhoneNumber);
		mEditTextClearButton = (ImageView) getScreenLayout().findViewById(R.id.ivPhoneNumberClear);
		mEditText.addTextChangedListener(mPhoneNumberTextWatcher);
		mEditTextClearButton.setOnClickListener(this);
		getScreenLayout().findViewById(R.id.bDialerCall).setOnClickListener(this);
		List<Object> instanceId = getScreenKey().getScreenInstanceId();
		// Only the first instance-id element counts, and only when it is a String; any other key
		// content leaves the field empty.
		if (!instanceId.isEmpty() && instanceId.get(0) instanceof String)
			mEditText.setText((String) instanceId.get(0));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ivPhoneNumberClear) {
			mEditText.setText("");
		} else if (v.getId() == R.id.bDialerCall) {
			String number = mEditText.getText().toString().trim();
			// Surrounding spaces are trimmed, so a field holding only blanks places no call.
			if (TextUtils.isEmpty(number))
				return;
			Account account = getAccountsController().getPrimaryAccount();
			if (account == null) {
				CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
				return;
			}
			// The field is cleared only when the call was placed. On failure a toast shows the
			// controller's last error, or nothing is shown when there is none.
			if (placeCall(number, account.getNickname()))
				mEditText.setText("");
			else if (getPhoneUICtrl().getLastError() != null)
				CustomToast.makeCustText(getMainActivity(), getPhoneUICtrl().getLastError().getDescription(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns whether the call was placed; subclasses replace this, while onClick keeps the
	 * empty-number and account checks.
	 */
	protected boolean placeCall(String number, String accountNickname) {
		return getPhoneUICtrl().callFromDialer(number, accountNickname);
	}

	@Override
	public void onSetPhoneNumber(String number) {
		mEditText.setText(number);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.IdlePhoneScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Phone;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
		if (mEditText.getText().length() > 0)
			screenState.setData(NUMBER, mEditText.getText().toString());
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
		// A missing state or key leaves the field as onCreate set it.
		if (screenState != null && screenState.getData(NUMBER) != null)
			mEditText.setText((String) screenState.getData(NUMBER));
	}
}
