package com.lanvino.common.controller.callmanagement;

import android.os.Handler;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.CarrierPortalClient;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Call management on the carrier's web portal (ESetting.CarrierPortalUrl). Its items are the
 * portal's pages that the web view shows: the call rules and the blocked numbers. Whether a call
 * rule is active is asked from the portal (callmanagement/activerule answers "true" or "false"),
 * and read from the title of each page the web view finishes, where the portal puts the same
 * answer after a '#' ("Call rules#true").
 */
public class CallManagementCtrl extends RCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents> implements ICallManagementCtrlEvents {
	private static final String LOG_TAG = "CallManagementCtrl";
	/** The items' names: the string resources that title their pages. */
	private static final String RULES = "tCallManagementRules";
	private static final String BLOCKED_NUMBERS = "tCallManagementBlockedNumbers";

	private final ISettingsCtrlActions mSettingsCtrl;
	private final Handler mMainHandler;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private boolean mHasActiveRule = false;

	public CallManagementCtrl(IController controller) {
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
		mMainHandler = new Handler(controller.getContext().getMainLooper());
	}

	@Override
	public ICallManagementCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void shutDown() {
		mExecutor.shutdownNow();
	}

	@Override
	public Iterable<CallManagementItem> getItems() {
		return Arrays.asList(new CallManagementItem(RULES, mSettingsCtrl.getStr(ESetting.CarrierPortalUrl) + "callmanagement/rules"),
				blockedNumbers());
	}

	private CallManagementItem blockedNumbers() {
		return new CallManagementItem(BLOCKED_NUMBERS, mSettingsCtrl.getStr(ESetting.CarrierPortalUrl) + "callmanagement/blockednumbers");
	}

	@Override
	public boolean hasActiveRule() {
		return mHasActiveRule;
	}

	@Override
	public void webViewFinishedLoading(String currentUrl, String pageTitle) {
		int hash = pageTitle == null ? -1 : pageTitle.lastIndexOf('#');
		if (hash >= 0)
			setActiveRule(Boolean.parseBoolean(pageTitle.substring(hash + 1).trim()), true);
	}

	@Override
	public void requestActiveRule() {
		final CarrierPortalClient portal = new CarrierPortalClient(mSettingsCtrl, "callmanagement/activerule");
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final boolean active = Boolean.parseBoolean(portal.get().trim());
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							setActiveRule(active, false);
						}
					});
				} catch (Exception e) {
					Log.e(LOG_TAG, "requestActiveRule() - the portal did not answer", e);
				}
			}
		});
	}

	private void setActiveRule(boolean active, final boolean isFromTitleHash) {
		mHasActiveRule = active;
		notifyObserver(new INotificationAction<ICallManagementCtrlObserver>() {
			@Override
			public void execute(ICallManagementCtrlObserver observer) {
				observer.onActiveRuleUpdated(isFromTitleHash);
			}
		});
	}

	@Override
	public void refreshBlockedNumberWebView() {
		final CallManagementItem item = blockedNumbers();
		notifyObserver(new INotificationAction<ICallManagementCtrlObserver>() {
			@Override
			public void execute(ICallManagementCtrlObserver observer) {
				observer.onRefreshWebView(item);
			}
		});
	}
}
