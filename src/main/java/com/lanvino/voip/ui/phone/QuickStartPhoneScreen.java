/*
 * Keeps every dialer behaviour of IdlePhoneScreen and changes only the screen id it reports.
 */
package com.lanvino.voip.ui.phone;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;

/** The dialer of the quick-start state. */
public class QuickStartPhoneScreen extends IdlePhoneScreen {

	public QuickStartPhoneScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eQuickStart;
	}
}
