/*
 * Fills the contact card from the buddy UI controller's buddy for display each time the screen
 * starts. The name and IM address come from the buddy. The organisation, phone list and e-mail
 * come only from an XMPP buddy's vCard. Every field falls back to empty text when there is no
 * buddy or no vCard, and the screen has no list to search or state to save.
 */
package com.lanvino.voip.ui.contact;

import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.solmetro.gd.R;

/**
 * The card of the buddy the buddy UI controller holds for display: name and IM address, and the
 * vCard's organisation, phone numbers and e-mail when the buddy has one.
 */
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
		// an XMPP buddy's vCard, once fetched, gives its formatted name, organisation, phones and e-mail
		VCard vCard = buddy instanceof XmppBuddy ? ((XmppBuddy) buddy).getVCard() : null;
		// Each phone becomes a line of its type, a colon and its number. A newline is put before
		// every line but the first, so two phones give exactly two lines.
		StringBuilder phones = new StringBuilder();
		if (vCard != null) {
			for (VCard.PhoneNumberType phone : vCard.getPhoneList())
				phones.append(phones.length() > 0 ? "\n" : "").append(phone.phoneType).append(": ").append(phone.number);
		}
		// The vCard's formatted name wins when it is non-empty; otherwise the buddy's display name
		// is used, or empty text when there is no buddy.
		String name = vCard != null && !TextUtils.isEmpty(vCard.getFormattedName()) ? vCard.getFormattedName() : buddy != null ? buddy.getDisplayName() : "";
		((TextView) getScreenLayout().findViewById(R.id.tvCardName)).setText(name);
		((TextView) getScreenLayout().findViewById(R.id.tvCardAddress)).setText(buddy != null ? buddy.getImAddress() : "");
		((TextView) getScreenLayout().findViewById(R.id.tvCardOrganization)).setText(vCard != null ? vCard.getOrganization() : "");
		((TextView) getScreenLayout().findViewById(R.id.tvCardPhones)).setText(phones);
		((TextView) getScreenLayout().findViewById(R.id.tvCardEmail)).setText(vCard != null ? vCard.getEmail() : "");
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
