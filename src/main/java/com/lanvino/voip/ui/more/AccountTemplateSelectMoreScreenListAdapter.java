package com.lanvino.voip.ui.more;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.AccountDetailsAct;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.IAccountTemplatesUiObserver;
import com.lanvino.voip.uicontroller.settings.IItspUiObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class AccountTemplateSelectMoreScreenListAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener, IAccountTemplatesUiObserver, IItspUiObserver {
	private static String LOG_TAG = "AccountTemplateSelectMoreScreenListAdapter";
	/**
	 * To manage individual data items
	 */
	private ArrayList<AccTemplate> mItems = new ArrayList<AccTemplate>();
	private Context mContext;
	private MainActivity mMainActivity;
	private AccTemplate loadingProgressItem; // shown with a progress animation while
												// ITSP templates are being loaded
	private ISettingsUiCtrlActions mSettingsCtrl;
	private IAccountsUiCtrlActions mAccountsCtrl;
	private int mMaxSipAccounts;
	private int mMaxXmppAccounts;
	private ArrayList<Account> mAccounts = new ArrayList<Account>();

	public AccountTemplateSelectMoreScreenListAdapter(MainActivity mainActivity,
			AccountTemplateSelectMoreScreen accountTemplatesMoreScreen) {
		mMainActivity = mainActivity;
		mContext = mainActivity;
		mSettingsCtrl = mainActivity.getUIController().getSettingsUICBase()
				.getUICtrlEvents();
		mAccountsCtrl = mMainActivity.getUIController()
				.getAccountsUICBase()
				.getUICtrlEvents();
		loadingProgressItem = new AccTemplate(null);
		loadingProgressItem.setName(LocalString.getStr(R.string.tProgressDialogMessage));
		mMaxSipAccounts =  mSettingsCtrl.getInt(ESetting.MaxSipAccounts);
		mMaxXmppAccounts = mSettingsCtrl.getInt(ESetting.MaxXmppAccounts);

		mSettingsCtrl.attachObserver(this);
		mSettingsCtrl.scheduleItspRefresh();
	}

	public void synchronizeViewWithData() {
		int genericMarker = -1;
		int SipTemplatesMarker = -1;
		synchronized (this) {
			mItems.clear();
			List<AccTemplate> allTemplates = mSettingsCtrl.getAccountTemplates();
			List<AccTemplate> genericTemplates = new ArrayList<AccTemplate>();
			// Split the templates into non-generic ones (mItems) and generic ones (genericTemplates)
			for(int i = 0 ; i < allTemplates.size(); i++)
			{
				AccTemplate accTemplate = allTemplates.get(i);
				boolean AppSupportXmpp = mSettingsCtrl.getBool(ESetting.FeatureImps);
				boolean XmppNotAllowed = mSettingsCtrl.getBool(ESetting.FeatureHideXmppAcc);
				if(accTemplate.getTemplateType() != EAccTemplateType.Generic){
					if(accTemplate.getAccountType() == EAccountType.Xmpp)
					{
						if(AppSupportXmpp && !XmppNotAllowed)
							mItems.add(accTemplate);
					}else if(!mSettingsCtrl.getBool(ESetting.FeatureProvisioningLoginOptions)){
							// Make sure to not show the provisioning option in Account Templates 
							mItems.add(accTemplate);
					}
				}else{
					if(accTemplate.getAccountType() != EAccountType.Xmpp)
					{
						genericTemplates.add(accTemplate);
					}else{
						if(AppSupportXmpp && !XmppNotAllowed)
							genericTemplates.add(accTemplate);
					}
				}
			}

			// Sort non-generic templates by template type
			Collections.sort(mItems, new AccTemplateOrderComparator());
			// Sort genericTemplates by template type
			Collections.sort(genericTemplates, new AccTemplateOrderComparator());
			
			// Place the generic templates after or before the other templates
			if(!mSettingsCtrl.getBool(ESetting.FeatureHideGenericAcc))
			{
				if ( mSettingsCtrl.getBool(ESetting.FeatureShowGenericAccLast))
				{
					for(int i = 0; i < genericTemplates.size(); i++)
						mItems.add(genericTemplates.get(i));
				}
				else
				{
					for(int i = genericTemplates.size() -1; i >= 0 ; i--)
						mItems.add(0, genericTemplates.get(i));
				}
			}
			for(int i = 0; i < mItems.size(); i++)
			{
				AccTemplate accTemplate = mItems.get(i);
				if(accTemplate.getTemplateType() == EAccTemplateType.Generic)
				{
					if(accTemplate.getAccountType() == EAccountType.Xmpp 
							&& (accTemplate.getName().equalsIgnoreCase("Presence and IM")))
						Log.d(LOG_TAG,"Account Template is XMPP - Presence and IM");
					else if(genericMarker == -1)
						genericMarker = i;
				}else if(accTemplate.getTemplateType() == EAccTemplateType.Itsp)
				{
					if(SipTemplatesMarker == -1)
						SipTemplatesMarker = i;
				}

				if(SipTemplatesMarker != -1 && genericMarker != -1)
					break;
			}

			// Adding separators
			AccTemplate sipAccountTemplate = new AccTemplate(
					LocalString.getStr(R.string.tAccountTemplatesSectionHeaderSipTemplate),false);

			AccTemplate noTemplateAccountTemplate = new AccTemplate(
					LocalString.getStr(R.string.tAccountTemplatesSectionHeaderNoTemplate),false);

			if(mSettingsCtrl.getBool(ESetting.FeatureShowGenericAccLast))
			{
				if(genericMarker != -1)
				{
					mItems.add(genericMarker,noTemplateAccountTemplate);
				}
				if(SipTemplatesMarker != -1)
					mItems.add(SipTemplatesMarker,sipAccountTemplate);
			}else{
				if(SipTemplatesMarker != -1)
					mItems.add(SipTemplatesMarker,sipAccountTemplate);
				if(genericMarker != -1)
				{
					mItems.add(genericMarker,noTemplateAccountTemplate);
				}
			}
			
			// add progress animation item if feature enabled and not yet delivered a response
			if (mSettingsCtrl.getBool(ESetting.FeatureItsp) && !mSettingsCtrl.isItspRefreshed()) {
				mItems.add(loadingProgressItem);
				mSettingsCtrl.refreshItsp();
			}
		} // synchronized
	}

	// ------------------------------------------------------------
	// ---------------------- ListAdapter ----------------------
	// ------------------------------------------------------------
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	enum EItemType {commonAccountTemplate, sectionHeader, loadingProgressItem}

	private EItemType _getAccountType(AccTemplate at) {
		return at.isSectionHeader() ? EItemType.sectionHeader :
					(at==loadingProgressItem ? EItemType.loadingProgressItem : EItemType.commonAccountTemplate);
	}
	
	@Override
	public int getItemViewType(int position) {
		AccTemplate at = (AccTemplate)getItem(position);
		return _getAccountType(at).ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return EItemType.values().length;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AccTemplate cd = (AccTemplate) getItem(position);
		View v = null;

		EItemType type = _getAccountType(cd);
		ItemWrapper wrapper;
		if (convertView == null) { // inflate if necessary
			wrapper = new ItemWrapper();
			switch (type) {
			case commonAccountTemplate:
				v = mMainActivity.getLayoutInflater().inflate(R.layout.acc_teml_list_item_account, null);
				wrapper.icon = (ImageView) v.findViewById(R.id.accTemplListItemAccount_iv);
				wrapper.title = (TextView) v.findViewById(R.id.accTemplListItemAccount_tv);
				break;
			case sectionHeader:
				v = mMainActivity.getLayoutInflater().inflate(R.layout.acc_teml_list_item_sect_header, null);
				wrapper.title = (TextView) v.findViewById(R.id.AccountTemplates_SectionHeader);
				break;
			case loadingProgressItem:
				v = mMainActivity.getLayoutInflater().inflate(R.layout.acc_teml_list_item_progress, null);
				break;
			default:
				throw new RuntimeException("unexpected item type #1");
			}
			Utils.applyFontsToAllChildViews((ViewGroup) v, true);
			v.setTag(wrapper);
		} else { // recycled view
			wrapper = (ItemWrapper) convertView.getTag();
			v = convertView;
		}

		// initialize the view
		switch (type) {
		case commonAccountTemplate:
			wrapper.title.setText(cd.getName());
			wrapper.icon.setImageDrawable(cd.getIcon());
			break;

		case sectionHeader: {
			wrapper.title.setText(cd.getSectionHeader());
			break;
		}
		case loadingProgressItem:
			//nothing to do here, animation will be running automatically
			break;
		default:
			throw new RuntimeException("unexpected item type #2");
		} // switch

		return v;
	} // getView

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	// ---------------- wrapper ----------------
	static class ItemWrapper {
		TextView title;
		ImageView icon;
	}

	// ------------------------------------------------------------
	// ------------------ OnItemClickListener ---------------------
	// ------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parentView, View itemView, int postion, long itemId) {
		AccTemplate selectedAccountTemplate = (AccTemplate) getItem(postion);
		// pass the selected account to account details

		if (selectedAccountTemplate == null){
			Log.e(LOG_TAG,"not expected: selectedAccountTemplate==null");
			return;
		}

		if ( selectedAccountTemplate.isSectionHeader() || selectedAccountTemplate==loadingProgressItem) {
			return; // if it is a "section header", do not edit it (just ignore it)
		}

		mAccounts = (ArrayList<Account>) mAccountsCtrl.getAccounts();
		int sipAcc = 0;
		int XmppAcc = 0;
		for(Account a :mAccounts)
		{
			if(a.getType() == EAccountType.Sip)
			{
				sipAcc++;
				// Check number of configured SIP account 
				if (sipAcc >= mMaxSipAccounts && selectedAccountTemplate.getAccountType() == EAccountType.Sip) {
					CustomToast.makeCustText(mMainActivity,
							String.format(LocalString.getStr(R.string.tNotPossibleToAddSipAccount), mMaxSipAccounts),
							Toast.LENGTH_LONG).show();
					return;
				}
			}else if(a.getType() == EAccountType.Xmpp)
			{
				XmppAcc++;
				// Check number of configured XMPP account
				if (XmppAcc >= mMaxXmppAccounts && selectedAccountTemplate.getAccountType() == EAccountType.Xmpp) {
					CustomToast.makeCustText(mMainActivity,
							String.format(LocalString.getStr(R.string.tNotPossibleToAddXmppAccount), mMaxXmppAccounts),
							Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

		IBillingUiCtrlActions billingController = mMainActivity.getUIController().getBillingUICBase().getUICtrlEvents();
		
		// XMPP accounts need the IM & presence feature
		if (selectedAccountTemplate.getAccountType() == EAccountType.Xmpp) {
			if (LicenseUtil.getAppBaseLicenseType() != EBaseLicenseType.eTrial) {
				// Check if premium features/settings are enabled 
				if (mSettingsCtrl.getBool(ESetting.FeatureImps)) {
					if (!(mSettingsCtrl.getBool(ESetting.FeatureAutoBuyImps)) 
							&& !(billingController.isPurchased(EBillingItem.IMPSFeature))) {
						CustomToast.makeCustText(mContext, LocalString.getStr(R.string.tXmppPremiumFeatureAlert),
								Toast.LENGTH_LONG).show();
						return;
					} else if (!(mSettingsCtrl.getBool(ESetting.ImPresence))) {
						CustomToast.makeCustText(mContext, LocalString.getStr(R.string.tXmppEnableIMPSAlert), 
								Toast.LENGTH_LONG).show();
						return;
					} else {
						createNewAccount(selectedAccountTemplate);
					}
				}
			}else{
				if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial) {
					if (mSettingsCtrl.getBool(ESetting.FeatureImps)) {
						if (!(mSettingsCtrl.getBool(ESetting.ImPresence))) {
							CustomToast.makeCustText(mContext, LocalString.getStr(R.string.tXmppEnableIMPSAlert), 
									Toast.LENGTH_LONG).show();
							return;
						}else{
							createNewAccount(selectedAccountTemplate);
						}
					}
				}
			}
		} else // SIP account to create
			createNewAccount(selectedAccountTemplate);
	}
	
	
	private void createNewAccount(AccTemplate selectedAccountTemplate){
		EAccountAction.eCreateNew.setAccTemplate(selectedAccountTemplate);
		mAccountsCtrl.setAccountAction(EAccountAction.eCreateNew);
		
		_launchAccountDetailsActivity();
	}

	private void _launchAccountDetailsActivity() {
		mMainActivity.getUIController().getMoreTabUICBase().getUICtrlEvents().setSkipAccTemplateScreen(true);
		Intent accDetailsActivity = (new Intent()).setClass(mMainActivity, AccountDetailsAct.class);
		mMainActivity.startActivity(accDetailsActivity);
	}

	@Override
	public void onItspResult(EItspResult aResult) {
		if (aResult == EItspResult.Failure)
			CustomToast.makeCustText(mMainActivity, R.string.tItspError,Toast.LENGTH_SHORT).show();
		synchronizeViewWithData();
		notifyDataSetChanged();
	}
	
	@Override public void onAccTemplateAdded(AccTemplate template) { /* uninteresting */ }
	@Override public void onAccTemplateRemoved(AccTemplate template) { /* uninteresting */ }
	@Override public void onAccTemplateChanged(AccTemplate template) { notifyDataSetChanged(); }
	
	public class AccTemplateOrderComparator implements Comparator<AccTemplate> {

		@Override
		public int compare(AccTemplate left, AccTemplate right) {
			return left.getTemplateType().compareTo(right.getTemplateType());
		}
	}
	
}
