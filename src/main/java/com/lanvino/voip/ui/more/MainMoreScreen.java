/*
 * Builds the settings list once in onCreate from settings and billing availability, keeping two
 * parallel lists: row labels for the adapter and, in mEntries, the screen each row opens. The
 * preferences and remote debug rows hold null, while portal pages share the web view screen and
 * are told apart by mPages, keyed by row position. A click sets the page on the call management UI
 * controller and shows its screen, starts remote debugging, opens the preferences activity, or
 * shows the row's screen in the details container. Help desk messages arrive through the remote
 * debug observer interface and are shown as dialogs.
 */
package com.lanvino.voip.ui.more;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.PreferencesAct;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The "more" tab: accounts, preferences, licence, where billing is available premium features,
 * where the brand names a G.729 licence its key,
 * where the features are on the carrier portal's call management and E911 pages, and
 * where the feature is on a remote debug session with the help desk, whose messages it shows.
 */
public class MainMoreScreen extends BaseScreen implements AdapterView.OnItemClickListener, IRemoteDebugUICtrlObserver {

	/**
	 * Indexed by list position, in step with the labels built in onCreate; every row appends to
	 * both.
	 */
	private ArrayList<EScreen> mEntries = new ArrayList<EScreen>();
	/**
	 * Position of the remote debug row, or -1 when that feature is off. onDestroy also uses it so
	 * that it detaches only an observer that was attached.
	 */
	private int mRemoteDebugEntry = -1;
	/**
	 * Portal page per row position. For example, with billing off and no G729 brand, the first
	 * page sits at position 3, after accounts, preferences and licence.
	 */
	private HashMap<Integer, CallManagementItem> mPages = new HashMap<Integer, CallManagementItem>();

	public MainMoreScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.more_list_screen;
	}

	@Override
	protected void onCreate() {
		ArrayList<String> names = new ArrayList<String>();
		mEntries.add(EScreen.AccountsMoreScreen2);
		names.add(LocalString.getStr(R.string.tMoreAccounts));
		mEntries.add(null);
		names.add(LocalString.getStr(R.string.tMorePreferences));
		mEntries.add(EScreen.LicenseMoreScreen);
		names.add(LocalString.getStr(R.string.tMoreLicense));
		if (BillingUtils.isBillingAvailable()) {
			mEntries.add(EScreen.InAppBillingPremiumFeaturesMoreScreen);
			names.add(LocalString.getStr(R.string.tMorePremiumFeatures));
		}
		ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		if (!TextUtils.isEmpty(settings.getStr(ESetting.G729LicenseBrand))) {
			mEntries.add(EScreen.G729LicenceKey);
			names.add(LocalString.getStr(R.string.tMoreG729License));
		}
		// Pages come from the call management controller's items at creation; items added later do
		// not appear until the screen is rebuilt.
		if (settings.getBool(ESetting.FeatureRogersCallManagement))
			for (CallManagementItem item : BriaVoipService.Instance().GetController().getCallManagementCtrl().getEvents().getItems())
				addPage(item, names);
		// The E911 page URL is the portal URL setting with e911 appended directly, so any
		// separator must already end that setting.
		if (settings.getBool(ESetting.FeatureRogersE911Address))
			addPage(new CallManagementItem("tE911Address", settings.getStr(ESetting.CarrierPortalUrl) + "e911"), names);
		if (settings.getBool(ESetting.FeatureRemoteDebug)) {
			mRemoteDebugEntry = mEntries.size();
			mEntries.add(null);
			names.add(LocalString.getStr(R.string.tRemoteDebug));
			getMainActivity().getUIController().getRemoteDebugUICBase().getObservable().attachObserver(this);
		}
		ListView list = (ListView) getScreenLayout().findViewById(R.id.lvMore);
		list.setAdapter(new ArrayAdapter<String>(getMainActivity(), android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
	}

	/** A web page of the carrier's portal, shown in the embedded browser. */
	private void addPage(CallManagementItem page, ArrayList<String> names) {
		// The key is the position the row is about to take, read before the entry is appended.
		mPages.put(mEntries.size(), page);
		mEntries.add(EScreen.CustomWebViewScreen);
		// The label is the string resource whose name is the item's name, looked up at run time in
		// the app's package.
		names.add(LocalString.getStr(getMainActivity().getResources().getIdentifier(page.getName(), "string", getMainActivity().getPackageName())));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EScreen screen = mEntries.get(position);
		// Set before the web view screen is shown by the last branch below, so the screen opens on
		// this page.
		if (mPages.containsKey(position))
			getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents().setCallManagementItem(mPages.get(position));
		// This test must come before the null test, because the remote debug row also holds null
		// and would otherwise open the preferences activity.
		if (position == mRemoteDebugEntry)
			getMainActivity().getUIController().getRemoteDebugUICBase().getUICtrlEvents().start(LocalString.getStr(R.string.tRemoteDebugIsConnected));
		else if (screen == null)
			getMainActivity().startActivity(new Intent(getMainActivity(), PreferencesAct.class));
		else
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screen);
	}

	@Override
	protected void onDestroy() {
		if (mRemoteDebugEntry >= 0)
			getMainActivity().getUIController().getRemoteDebugUICBase().getObservable().detachObserver(this);
	}

	/** The help desk's messages while its session runs. */
	@Override
	public void showHelpDeskDialog(String message) {
		new AlertDialog.Builder(getMainActivity()).setTitle(LocalString.getStr(R.string.tRemoteDebug)).setMessage(message)
				.setPositiveButton(LocalString.getStr(R.string.tOk), null).show();
	}

	@Override
	public EScreen getScreen() {
		return EScreen.MainMoreScreen;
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
