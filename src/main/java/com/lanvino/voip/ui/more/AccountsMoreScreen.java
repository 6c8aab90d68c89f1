/*
 * Lists the accounts from the accounts UI controller, each with its nickname and status name, and
 * keeps the list current by observing that controller from onCreate until onDestroy. An edit sets
 * the controller's account action and then starts the account details activity. A delete goes to
 * the controller after a yes/no dialog, and the add button opens the template picker in the
 * details container. Any account status change, or any add, change or delete, triggers a full
 * refresh.
 */
package com.lanvino.voip.ui.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.voip.ui.AccountDetailsAct;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts with their registration state. A click edits the account, a long click deletes it
 * once the user confirms; the add button picks a template for a new one. Its menu re-initialises
 * the accounts (the main activity handles the item).
 */
public class AccountsMoreScreen extends BaseScreen implements IAccountsUiCtrlObserver, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {

	/**
	 * A private list replaced whole on every refresh. Adapter rows and click positions both index
	 * into it, so they agree until the next refresh.
	 */
	private List<Account>	mAccounts = new ArrayList<Account>();
	private BaseAdapter		mAdapter;

	public AccountsMoreScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	private IAccountsUiCtrlActions getAccountsUICtrl() {
		return getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.accounts_more_screen;
	}

	@Override
	protected void onCreate() {
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mAccounts.size();
			}

			@Override
			public Object getItem(int position) {
				return mAccounts.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Row views are recycled: a passed-in view is reused and only its two text lines
				// are rewritten.
				if (view == null)
					view = View.inflate(getMainActivity(), android.R.layout.simple_list_item_2, null);
				Account account = mAccounts.get(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(account.getNickname());
				((TextView) view.findViewById(android.R.id.text2)).setText(account.getAccountStatus().name());
				return view;
			}
		};
		ListView list = (ListView) getScreenLayout().findViewById(R.id.lvAccounts);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		getScreenLayout().findViewById(R.id.bAddAccount).setOnClickListener(this);
		// Attached here and detached in onDestroy; the status and add/change/delete callbacks
		// refresh the list through this registration.
		getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected void onRefresh() {
		// Copying the controller's list keeps later changes to it out of the adapter until the
		// next refresh, which is followed by notifyDataSetChanged.
		mAccounts = new ArrayList<Account>(getAccountsUICtrl().getAccounts());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.miReInitialize, Menu.NONE, R.string.tReInitialize);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The account goes on the eEdit constant before that constant is handed to the controller
		// and the details activity is started. Because the constant is shared, it holds the last
		// account clicked.
		EAccountAction.eEdit.setAccount(mAccounts.get(position));
		getAccountsUICtrl().setAccountAction(EAccountAction.eEdit);
		getMainActivity().startActivity(new Intent(getMainActivity(), AccountDetailsAct.class));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Captured as final so the dialog's yes handler removes the account that was long-clicked,
		// even if the list refreshes while the dialog is open.
		final Account account = mAccounts.get(position);
		new AlertDialog.Builder(getMainActivity())
			.setMessage(getMainActivity().getString(R.string.tDeleteAccount, account.getNickname()))
			.setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getAccountsUICtrl().removeAccount(account);
				}
			})
			.setNegativeButton(R.string.tNo, null)
			.show();
		// Returning true consumes the long click, so no item click and edit follow it.
		return true;
	}

	@Override
	public void onClick(View v) {
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountTemplateSelectMoreScreen);
	}

	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus status, int lastSipCode, String lastSipCodeText) {
		// The refresh runs only while getMainActivity() returns an activity; the same check guards
		// the add/change/delete callback below.
		if (getMainActivity() != null)
			onRefresh();
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
		if (getMainActivity() != null)
			onRefresh();
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}

	@Override
	public EScreen getScreen() {
		return EScreen.AccountsMoreScreen2;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}
}
