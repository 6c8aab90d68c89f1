package com.lanvino.voip.ui.im;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;

import java.util.ArrayList;
import java.util.List;

/**
 * The buddies to pick a message recipient from, as their presence entries, filtered by a search
 * text on name and address. For SMS the row shows the address (the number) under the name. With
 * no buddies given, the entries are the active SMS accounts in SMS mode, else the Genband friends
 * that are buddies.
 */
public class BuddyListAdapter extends BaseAdapter {

	private MainActivity		mMainActivity;
	private List<Presence>		mAll = new ArrayList<Presence>();
	private List<Presence>		mShown = new ArrayList<Presence>();
	private boolean				mSms;
	private String				mFilter = "";

	public BuddyListAdapter(MainActivity mainActivity, List<IBuddy> buddies, boolean sms) {
		mMainActivity = mainActivity;
		mSms = sms;
		if (buddies != null) {
			for (IBuddy buddy : buddies)
				if (buddy.getPresence() != null)
					mAll.add(buddy.getPresence());
		} else if (mainActivity.getUIController().getImUICBase().getUICtrlEvents().getSessionType() == ESessionType.eSMS) {
			// SMS: one entry per active SMS account, for a session whose number is typed on the
			// SMS screen.
			for (Account account : mainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getActiveAccountsWithEnabledSMS(EAccountType.Sip)) {
				Presence entry = new Presence("#SMS_SESSION#", account);
				entry.setNickname(account.getNickname());
				mAll.add(entry);
			}
		} else {
			// Genband: the buddies among the address book's friends.
			IGenbandContactUICtrlEvents friends = mainActivity.getUIController().getGenbandContactUICBase().getUICtrlEvents();
			try {
				for (int i = 0; i < friends.getListSize(true, true); i++)
					if (friends.getContactItem(i, true, true).isBuddy())
						mAll.add(friends.getContactItem(i, true, true).getPresence());
			} catch (GenbandException e) {
				Log.e("BuddyListAdapter", "", e);
			}
		}
		setSearchFilter("");
	}

	/** Shows only the entries whose name or address contains filter (ignoring case). */
	public void setSearchFilter(String filter) {
		mFilter = filter.toLowerCase();
		mShown.clear();
		for (Presence presence : mAll) {
			String name = presence.getNickname() != null ? presence.getNickname().toLowerCase() : "";
			String address = presence.getAddress() != null ? presence.getAddress().toLowerCase() : "";
			if (name.contains(mFilter) || address.contains(mFilter))
				mShown.add(presence);
		}
		notifyDataSetChanged();
	}

	/** Replaces the entry of the same buddy (account and address) with presence. */
	public void updateBuddyPresence(Presence presence) {
		for (int i = 0; i < mAll.size(); i++) {
			Presence old = mAll.get(i);
			if (old.getAddress() != null && old.getAddress().equals(presence.getAddress())
					&& old.getAccountId() != null && old.getAccountId().equals(presence.getAccountId()))
				mAll.set(i, presence);
		}
		setSearchFilter(mFilter);
	}

	@Override
	public int getCount() {
		return mShown.size();
	}

	@Override
	public Object getItem(int position) {
		return mShown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = View.inflate(mMainActivity, android.R.layout.simple_list_item_2, null);
		Presence presence = mShown.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(presence.getNickname());
		// An SMS account's entry (no number yet) shows its name alone.
		if (presence.getAddress() != null && presence.getAddress().startsWith("#SMS_SESSION#"))
			((TextView) view.findViewById(android.R.id.text2)).setText("");
		else
			((TextView) view.findViewById(android.R.id.text2)).setText(mSms ? presence.getAddress() : presence.getStatus().getString());
		return view;
	}
}
