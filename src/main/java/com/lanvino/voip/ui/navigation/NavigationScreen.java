/*
 * Owns the five tab descriptors shown by the navigation control and acts as its data model. The
 * control attaches one observer, reads the descriptors and reports selections back. Descriptors
 * are built in ENavigation order in onCreate, and getTab relies on that order to index them by
 * ordinal. Selecting a tab shows, in the details container, the screen remembered for the tab's
 * group, or the tab's first screen. The IM tab's badge and offline marker are set by public update
 * methods that push the changed descriptor to the observer.
 */
package com.lanvino.voip.ui.navigation;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.customcontrols.navigation.INavigationControlDataModel;
import com.lanvino.voip.ui.customcontrols.navigation.INavigationControlDataModelObserver;
import com.lanvino.voip.ui.customcontrols.navigation.INavigationDescriptor;
import com.lanvino.voip.ui.customcontrols.navigation.NavigationControlView;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tab strip. Selecting a tab shows, in the details container, the screen last left in the
 * tab's screen group, or the group's first screen.
 */
public class NavigationScreen extends BaseScreen implements INavigationControlDataModel {

	/**
	 * An inner class, so icons load through the enclosing screen's activity on each getIcon call.
	 * Group and first screen are fixed, while visibility, badge text and custom view states change
	 * after creation.
	 */
	private class TabDescriptor implements INavigationDescriptor {
		final ENavigation mTab;
		final int mIconId;
		final EScreenGroup mGroup;
		final EScreen mFirstScreen;
		boolean mVisible = true;
		CharSequence mNotification;
		/**
		 * Maps view ids to visibilities for views inside the tab; it stays null until the first
		 * presence update.
		 */
		Map<Integer, Integer> mCustomViews;

		TabDescriptor(ENavigation tab, int iconId, EScreenGroup group, EScreen firstScreen) {
			mTab = tab;
			mIconId = iconId;
			mGroup = group;
			mFirstScreen = firstScreen;
		}

		@Override
		public boolean isVisible() {
			return mVisible;
		}

		@Override
		public Drawable getIcon() {
			return getMainActivity().getResources().getDrawable(mIconId);
		}

		@Override
		public CharSequence getNotification() {
			return mNotification;
		}

		@Override
		public Map<Integer, Integer> getCustomViews() {
			return mCustomViews;
		}
	}

	private List<INavigationDescriptor>			mTabs = new ArrayList<INavigationDescriptor>();
	private INavigationControlDataModelObserver	mObserver;
	private NavigationControlView				mNavigationControl;

	public NavigationScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.navigation_screen;
	}

	@Override
	protected void onCreate() {
		ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		mTabs.add(new TabDescriptor(ENavigation.Phone, R.drawable.tab_phone, EScreenGroup.Phone, EScreen.IdlePhoneScreen));
		// Genband builds list the contacts in their own screen, whose contacts open as Genband contacts.
		mTabs.add(new TabDescriptor(ENavigation.Contacts, R.drawable.tab_contacts, EScreenGroup.Contact,
				settings.genbandEnabled() ? EScreen.GBAllContacts : EScreen.AllContacts));
		mTabs.add(new TabDescriptor(ENavigation.CallLog, R.drawable.tab_call_log, EScreenGroup.CallLog, EScreen.CommLogMainScreen));
		mTabs.add(new TabDescriptor(ENavigation.Im, R.drawable.tab_im, EScreenGroup.Im, EScreen.ImSessionScreen));
		mTabs.add(new TabDescriptor(ENavigation.More, R.drawable.tab_more, EScreenGroup.Settings, EScreen.MainMoreScreen));

		// The IM tab is hidden unless IM is enabled and presence or SMS is; the other tabs keep
		// the default visible.
		getTab(ENavigation.Im).mVisible = settings.getBool(ESetting.FeatureImps)
				&& (settings.getBool(ESetting.ImPresence) || settings.getBool(ESetting.Sms));

		mNavigationControl = (NavigationControlView) getScreenLayout().findViewById(R.id.navigation_control);
		mNavigationControl.setDataModel(this);
	}

	@Override
	protected void onStart() {
		// When, once the shows already posted have run, nothing is in the details container (a
		// new or re-created activity), the tab whose screen the screen manager remembers is
		// selected, else the first tab.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (getMainActivity() == null
						|| getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen) != null)
					return;
				ENavigation selected = ENavigation.Phone;
				// Later tabs overwrite earlier ones, so when several groups have a remembered
				// screen the last in tab order wins. For example, if Phone and Im are both
				// remembered, Im is selected.
				for (INavigationDescriptor descriptor : mTabs)
					if (getMainActivity().getScreenManager().getScreenPerGroup(((TabDescriptor) descriptor).mGroup) != null)
						selected = ((TabDescriptor) descriptor).mTab;
				setSelectedTab(selected);
			}
		});
	}

	private TabDescriptor getTab(ENavigation tab) {
		// Works only because onCreate adds tabs in ENavigation declaration order; reordering
		// either breaks the mapping.
		return (TabDescriptor) mTabs.get(tab.ordinal());
	}

	public void setSelectedTab(ENavigation tab) {
		setSelectedTab(tab, true);
	}

	/**
	 * @param notify true to show the tab's screen as a click does, false to only mark the tab
	 */
	public void setSelectedTab(ENavigation tab, boolean notify) {
		// Before the control attaches its observer, this does nothing.
		if (mObserver != null)
			mObserver.onSelectedTabChanged(getTab(tab), notify);
	}

	/** Marks the IM tab while my presence is offline. */
	public void updateNotificationInIMTab(Presence presence) {
		TabDescriptor im = getTab(ENavigation.Im);
		// A fresh map on each call replaces the previous states. A null presence counts as not
		// offline and hides the marker.
		im.mCustomViews = new HashMap<Integer, Integer>();
		im.mCustomViews.put(R.id.ivTabOffline, presence != null && presence.isStatusOffline() ? View.VISIBLE : View.GONE);
		refresh(im);
	}

	/** Shows the number of unread messages on the IM tab; 0 hides it. */
	public void updateNotificationInIMTab(int unreadCount) {
		TabDescriptor im = getTab(ENavigation.Im);
		// For example, 3 shows as "3", while 0 or a negative count clears the badge with null.
		im.mNotification = unreadCount > 0 ? String.valueOf(unreadCount) : null;
		refresh(im);
	}

	public void hideNavigationScreen() {
		getScreenLayout().setVisibility(View.GONE);
	}

	public void showNavigationScreen() {
		getScreenLayout().setVisibility(View.VISIBLE);
	}

	private void refresh(TabDescriptor tab) {
		if (mObserver != null)
			mObserver.onTabDescriptorChanged(tab);
	}

	@Override
	public List<INavigationDescriptor> getTabDescriptors() {
		return mTabs;
	}

	@Override
	public void attachDataModelObserver(INavigationControlDataModelObserver observer) {
		// Only one observer is kept; a second attach replaces the first.
		mObserver = observer;
	}

	@Override
	public void onTabSelected(INavigationDescriptor descriptor) {
		TabDescriptor tab = (TabDescriptor) descriptor;
		ScreenKey screenKey = getMainActivity().getScreenManager().getScreenPerGroup(tab.mGroup);
		// With nothing remembered for the group, for example on first use, the tab's first screen
		// is shown.
		if (screenKey == null)
			screenKey = new ScreenKey(tab.mFirstScreen.getScreenID());
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.NavigationScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		// The tab strip belongs to no screen group.
		return null;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}
}
