/*
 * Narrows the shared call screen to a single end button and reroutes that button from the base
 * class's hangup of the newest call to one controller-wide hangup.
 */
package com.lanvino.voip.ui.phone;

import android.view.View;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.solmetro.gd.R;

/** A conference in progress: its end button ends every call of it. */
public class InConference extends CallPhoneScreen {

	public InConference(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int[] getButtons() {
		return new int[] { R.id.bCallEnd };
	}

	@Override
	protected int getStateText() {
		return R.string.tCallStateConference;
	}

	@Override
	public void onClick(View v) {
		// Every other id goes to CallPhoneScreen.onClick, though only the end button is made
		// visible here.
		if (v.getId() == R.id.bCallEnd)
			getPhoneUICtrl().hangupAll();
		else
			super.onClick(v);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.InConference;
	}
}
