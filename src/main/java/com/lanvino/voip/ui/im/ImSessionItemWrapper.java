/*
 * Looks up the six child views of one session row once, when built from that row, and hands them
 * back through getters. Code that keeps the wrapper with the row can then fill the row again
 * without searching it. The row must come from a layout with these ids; a missing id leaves its
 * field null.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.gd.R;

/** The views of one row of the IM session list (layout im_session_item). */
class ImSessionItemWrapper {
	private final TextView	mContactFirstName;
	private final TextView	mContactLastName;
	private final ImageView	mContactPresence;
	private final TextView	mLastMessageText;
	private final TextView	mLastMessageDate;
	private final TextView	mUnreadMessages;

	/**
	 * The row is read only here; the wrapper keeps no reference to it.
	 */
	public ImSessionItemWrapper(View row) {
		mContactFirstName = (TextView) row.findViewById(R.id.im_session_item_tvFirstName);
		mContactLastName = (TextView) row.findViewById(R.id.im_session_item_tvLastName);
		mContactPresence = (ImageView) row.findViewById(R.id.im_session_item_ivPresence);
		mLastMessageText = (TextView) row.findViewById(R.id.im_session_item_tvLastMessage);
		mLastMessageDate = (TextView) row.findViewById(R.id.im_session_item_tvLastMessageDate);
		mUnreadMessages = (TextView) row.findViewById(R.id.im_session_item_tvUnread);
	}

	public TextView getContactFirstName() {
		return mContactFirstName;
	}

	public TextView getContactLastName() {
		return mContactLastName;
	}

	public ImageView getContactPresence() {
		return mContactPresence;
	}

	public TextView getLastMessageText() {
		return mLastMessageText;
	}

	public TextView getLastMessageDate() {
		return mLastMessageDate;
	}

	public TextView getUnreadMessages() {
		return mUnreadMessages;
	}
}
