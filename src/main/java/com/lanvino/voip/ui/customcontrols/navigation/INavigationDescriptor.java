package com.lanvino.voip.ui.customcontrols.navigation;

import android.graphics.drawable.Drawable;

import java.util.Map;

/** One tab of NavigationControlView. */
public interface INavigationDescriptor {
	boolean isVisible();

	Drawable getIcon();

	/** @return text of the tab's notification indicator, or null to hide it */
	CharSequence getNotification();

	/** @return view ids inside the tab button mapped to the visibility they get, or null */
	Map<Integer, Integer> getCustomViews();
}
