/*
 * Keeps an in-memory copy of the BroadWorks enterprise directory and serves it to observers,
 * filtered by a name search when one is set. The constructor registers with the accounts and
 * provisioning controllers. A provisioning login writes credentials into the BroadWorks account
 * and calls reloadContactData, and a logout empties both lists. A reload fetches on a worker
 * thread and replaces allData sorted by last name. It then reapplies the current search on the
 * main thread and notifies observers. getListSize and getContactItem read filteredData while a
 * non-empty search is set, and allData otherwise.
 */
package com.lanvino.common.controller.contact.bw;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BWContactController extends RCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> implements
    IBWContactCtrlEvents, IAccountsCtrlObserver, IProvisioningCtrlObserver {
	
	private Context context = null;
	/**
	 * The worker thread writes this list and setSearchString reads it, both while holding its
	 * lock.
	 */
	private List<BWContactDataObject> allData = Collections.synchronizedList(new ArrayList<BWContactDataObject>());
	private List<BWContactDataObject> filteredData = new ArrayList<BWContactDataObject>();
	private String searchString = null;
	/**
	 * Non-null while a load runs, which makes a second reloadContactData call do nothing. It is
	 * cleared on the main thread after observers are notified.
	 */
	private Thread runningLoadingCommLogDataThread = null;

	private IController mController;
	private ISettingsCtrlActions mSettingsUiCtrl;

	public BWContactController(IController controller, Context context) {
		this.context = context;
		mController = controller;
		
		// The settings actions supply the XSI server, the credentials and the BroadWorks account
		// used below.
		mSettingsUiCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		mController.getAccountsCtrl().getObservable().attachObserver(this);
		mController.getProvisioningCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void shutDown() throws Throwable {

	}

	@Override
	public IBWContactCtrlEvents getEvents() {
		return this;
	}

	@Override
	public BWContactDataObject getContactItem(int index) {
		// The index refers to whichever list getData picks, so it must be below getListSize for
		// that same view.
		return getData().get(index);
	}

	@Override
	public int getListSize() {
		return getData() == null?0:getData().size();
	}
	
	@Override
	public void setSearchString(String query) {
		// The filter is built from the current allData; a finished reload builds it again.
		filteredData = new ArrayList<BWContactDataObject>();
	  // query must not be null, because it is trimmed before tokenizing.
	  searchString = query.trim();
	  
		ArrayList<String> tokens = getSearchTokens(searchString);
		
		synchronized(allData) {
		// Each contact is added only if every token is a substring of its lowercased first or last
		// name. For "ann sm", Anna Smith matches and Anna Jones does not. An empty query gives no
		// tokens, so every contact is added.
		if(tokens.size() >= 0)
			for(BWContactDataObject item : allData) {
				boolean found = true;
				for(String token : tokens)
					if(item.getFirstName().toLowerCase().contains(token) == false && item.getLastName().toLowerCase().contains(token) == false) {
						found = false;
						break;
					}
				if(found) 
					filteredData.add(item);
			}
		}
	}

	/**
	 * Splitting on a single space leaves empty parts for repeated spaces, and these are dropped.
	 * So "Ann  Sm" gives the tokens "ann" and "sm".
	 */
	private ArrayList<String> getSearchTokens(String search) {
		ArrayList<String> tokens = new ArrayList<String>();
		if(search.contains(" ") == false) {
			if(TextUtils.isEmpty(search) == false)
				tokens.add(search.toLowerCase());
		} else {
			for(String part : TextUtils.split(search, " ")) {
				if(TextUtils.isEmpty(part) == false)
					tokens.add(part.toLowerCase());
			}
		}
		return tokens;
	}
	
  @Override
  public void reloadContactData() {
  	if(runningLoadingCommLogDataThread == null) {
			try {
				// The account is read on the calling thread. If that throws, no thread starts and
				// only a warning is logged.
				final Account a = getBroadWorksAccount();
				Runnable runnable = new Runnable() {
					
					@Override
					public void run() {
						try {
							List<BWContactDataObject> d = BroadWorksObjectConversion.toDataObjects(
									BroadWorksConnectionManager.loadEnterprise(
                                            a.getStr(EAccSetting.BwUserName), a.getDomain(),
                                            a.getStr(EAccSetting.BwPassword),
                                            mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer)));
							// Clearing, filling and sorting under the lock keeps the filter from
							// seeing a half-replaced list. The sort orders by last name, ignoring
							// case.
							synchronized(allData) {
								allData.clear();
								allData.addAll(d);
								Collections.sort(allData);
							}
						} catch (final BroadWorksException e) {
							// On a load failure, allData keeps its previous contents and the
							// message is shown in a toast on the main thread.
							final String text = e.getMessage();
							Threading.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, Utils.getResourceString("tBroadWorksEnterpriseCommLogLoadingFailed") + "\n" + text, Toast.LENGTH_LONG).show();
								}
							});
						} 
						
						// Runs after both success and failure, so observers are notified and the
						// guard is cleared either way.
						Threading.executeOnMainThread(new Runnable() {
							@Override
							public void run() {
								// Rebuilds the filtered view against the new data.
								if(searchString != null)
									setSearchString(searchString);
								fireOnContactListUpdated();
								runningLoadingCommLogDataThread = null;
							}
						});
					}
				};
				runningLoadingCommLogDataThread = new Thread(runnable);
				runningLoadingCommLogDataThread.start();
			} catch (BroadWorksException e) {
				Log.w("BWContactController", e.getMessage());
				
			}

  	}
  }
	
	void fireOnContactListUpdated() {
		notifyObserver(new INotificationAction<IBWContactCtrlObserver>() {
			@Override
			public void execute(IBWContactCtrlObserver obs) {
				obs.onContactListUpdated();
			}
		});
	}
  
	private List<BWContactDataObject> getData() {
			// An empty search string counts as no search, so the full list is returned.
			if(searchString != null && searchString.equals("") == false) {
				return filteredData;
			} else {
				return allData;
			}
	}
	
	private Account getBroadWorksAccount() throws BroadWorksException {
		return mSettingsUiCtrl.getBroadWorksAccount();
	}
	
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> source) {
		// nothing to do
	}

	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus status, int nativeStatus, String extraMessage) {
		
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
		
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
		
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vmData) {
		
	}

	@Override
	public void onVpnConnectionFailed(int statusCode, String reason) {
		
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
		if(state == EProvisioningLoginState.LoggedIn) {
			String username = mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiUsername);
			String password = mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiPassword);
			// The XSI credentials are preferred. If either is empty, both are taken from the
			// provisioning settings instead.
			if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				username = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
				password = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);
			}
			
			// The account is updated and a reload starts only when both values are non-null.
			if(username != null && password != null) {
				Account a;
				try {
					a = mSettingsUiCtrl.getBroadWorksAccount();
					
					a.set(EAccSetting.BwUserName, username);
					a.set(EAccSetting.BwPassword, password);
					((IAccountsCtrlActions) mController.getAccountsCtrl().getEvents()).changeAccount(a, true);
					
					// The reload reads BwUserName and BwPassword from the account returned by
					// getBroadWorksAccount.
					reloadContactData();
				} catch (BroadWorksException e) {
					Log.i("BWContactController", e.getMessage());
				}
			}
		} else if (state == EProvisioningLoginState.LoggedOut) {
			// Observers are not notified here, and searchString is kept.
			allData.clear();
			filteredData.clear();
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
		
	}

}
