package com.lanvino.voip.ui.contact;

import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.solmetro.gd.R;

/** The card of the buddy the buddy UI controller holds for display: name and IM address. */
public class ViewVCardBuddy extends ContactBaseScreen {

	public ViewVCardBuddy(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contact_card_screen;
	}

	@Override
	protected void onStart() {
		super.onStart();
		IBuddy buddy = getBuddyUICtrl().getBuddyForDisplay();
		((TextView) getScreenLayout().findViewById(R.id.tvCardName)).setText(buddy != null ? buddy.getDisplayName() : "");
		((TextView) getScreenLayout().findViewById(R.id.tvCardAddress)).setText(buddy != null ? buddy.getImAddress() : "");
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		return null;
	}

	@Override
	protected void searchContacts(CharSequence query) {
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eViewVCard;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}
}
