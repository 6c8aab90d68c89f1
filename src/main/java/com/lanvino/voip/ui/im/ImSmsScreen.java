package com.lanvino.voip.ui.im;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;

/** The conversation of an SMS session. */
public class ImSmsScreen extends ImConversationScreen {

	public ImSmsScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImSmsScreen;
	}
}
