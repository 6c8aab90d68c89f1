/*
 * Collects an IM address and an optional name from the layout's two text fields. When the add
 * button is pressed, it asks the buddy UI controller to add the buddy under the first active XMPP
 * account. onCreate must run before onClick, since it finds the fields and attaches the click
 * listener. On success the screen removes itself from the details container. Each failure (blank
 * address, no active account, refused add) shows a long toast and leaves the screen open with the
 * user's input, ready for another try. The list, search and state hooks of the base are empty
 * because this screen has no list.
 */
package com.lanvino.voip.ui.contact;

import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.solmetro.gd.R;

import java.util.List;

/** Adds an XMPP buddy (IM address and name) to the first active XMPP account. */
public class AddXMPPBuddy extends ContactBaseScreen implements View.OnClickListener {

	private EditText mAddress;
	private EditText mName;

	public AddXMPPBuddy(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.add_xmpp_buddy_screen;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		mAddress = (EditText) getScreenLayout().findViewById(R.id.etBuddyAddress);
		mName = (EditText) getScreenLayout().findViewById(R.id.etBuddyName);
		getScreenLayout().findViewById(R.id.bAddBuddy).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Trimming first means an address of only spaces counts as empty, so it is refused before
		// any account lookup.
		String address = mAddress.getText().toString().trim();
		if (TextUtils.isEmpty(address)) {
			CustomToast.makeCustText(getMainActivity(), R.string.tAddXMPPBuddyFailureEmpty, Toast.LENGTH_LONG).show();
			return;
		}
		List<Account> accounts = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getActiveAccounts(EAccountType.Xmpp);
		// With several active XMPP accounts, only the first in the returned list receives the
		// buddy.
		if (accounts.isEmpty()) {
			CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
			return;
		}
		// The name is trimmed but may be empty, since only the address is checked.
		if (getBuddyUICtrl().addNewBuddyWithName(accounts.get(0).getNickname(), address, -1, mName.getText().toString().trim(), "", EAccountType.Xmpp))
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
		else
			CustomToast.makeCustText(getMainActivity(), R.string.tAddXMPPBuddyFailure, Toast.LENGTH_LONG).show();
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
		return EScreen.eAddXMPPBuddy;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}
}
