package com.lanvino.voip.ui.customcontrols.navigation;

import java.util.List;

/** Tabs shown by NavigationControlView, and where its tab clicks go. */
public interface INavigationControlDataModel {
	List<INavigationDescriptor> getTabDescriptors();

	void attachDataModelObserver(INavigationControlDataModelObserver observer);

	void onTabSelected(INavigationDescriptor descriptor);
}
