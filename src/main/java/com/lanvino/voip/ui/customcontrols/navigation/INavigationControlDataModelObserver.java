package com.lanvino.voip.ui.customcontrols.navigation;

public interface INavigationControlDataModelObserver {
	void onTabDescriptorChanged(INavigationDescriptor descriptor);

	/** @param setupTab true when the model is to be told of the selection as if clicked */
	void onSelectedTabChanged(INavigationDescriptor descriptor, boolean setupTab);
}
