package com.lanvino.voip.ui.im;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.solmetro.gd.R;

/**
 * The conversation of an SMS session. A session started from a contact has no number yet
 * ("#SMS_SESSION#", maybe with "@domain"): the number field shows and the number typed there
 * completes its address.
 */
public class ImSmsScreen extends ImConversationScreen {

	private static final String SMS_SESSION = "#SMS_SESSION#";

	public ImSmsScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		ImSession session = mImUICtrl.getLastIMSession();
		getScreenLayout().findViewById(R.id.etImSmsNumber).setVisibility(
				needsNumber(session) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		ImSession session = mImUICtrl.getLastIMSession();
		if (needsNumber(session)) {
			String number = ((EditText) getScreenLayout().findViewById(R.id.etImSmsNumber)).getText().toString().trim();
			if (TextUtils.isEmpty(number))
				return;
			session.setRemoteAddress(SMS_SESSION + number + session.getRemoteAddress().substring(SMS_SESSION.length()));
		}
		super.onClick(v);
	}

	private static boolean needsNumber(ImSession session) {
		return session != null && (SMS_SESSION.equals(session.getRemoteAddress()) || session.getRemoteAddress().startsWith(SMS_SESSION + "@"));
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImSmsScreen;
	}
}
