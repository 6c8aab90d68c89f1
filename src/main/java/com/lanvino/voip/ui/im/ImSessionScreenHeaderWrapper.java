/*
 * Looks up the header views of the IM session screen once, from the screen's root view. It then
 * hands them out through getters, so callers need not repeat the id lookups or casts.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solmetro.gd.R;

/** The header views of the IM session screen (layout im_session_screen). */
class ImSessionScreenHeaderWrapper {
	private final View			mSessionFilter;
	private final ImageButton	mPresenceStatus;
	private final ImageButton	mNewImSession;
	private final TextView		mPersonalStatus;
	private final View			mPersonalStatusLayout;
	private final TextView		mSmsTitle;

	/**
	 * Each lookup runs only here. An id missing from the layout leaves its field null. A view of
	 * another type under one of the cast ids fails with ClassCastException at construction rather
	 * than at first use.
	 */
	public ImSessionScreenHeaderWrapper(View screen) {
		mSessionFilter = screen.findViewById(R.id.im_session_screen_llSessionFilter);
		mPresenceStatus = (ImageButton) screen.findViewById(R.id.im_session_screen_ibPresenceStatus);
		mNewImSession = (ImageButton) screen.findViewById(R.id.im_session_screen_ibNewSession);
		mPersonalStatus = (TextView) screen.findViewById(R.id.im_session_screen_tvPersonalStatus);
		mPersonalStatusLayout = screen.findViewById(R.id.im_session_screen_llPersonalStatus);
		mSmsTitle = (TextView) screen.findViewById(R.id.im_session_screen_sms_title);
	}

	public View getSessionFilter() {
		return mSessionFilter;
	}

	public ImageButton getPresenceStatus() {
		return mPresenceStatus;
	}

	public ImageButton getNewImSession() {
		return mNewImSession;
	}

	public TextView getPersonalStatus() {
		return mPersonalStatus;
	}

	public View getPersonalStatusLayout() {
		return mPersonalStatusLayout;
	}

	public TextView getSmsTitle() {
		return mSmsTitle;
	}
}
