package com.lanvino.common.controller.callmanagement;

import java.util.Arrays;
import java.util.List;

/**
 * A page of call management on the carrier's web portal that the web view shows. The name is the
 * name of the string resource that titles it.
 */
public class CallManagementItem {
	private final String mName;
	private final String mUrl;
	private final List<CallManagementItem> mSubItems;

	public CallManagementItem(String name, String url, CallManagementItem... subItems) {
		mName = name;
		mUrl = url;
		mSubItems = Arrays.asList(subItems);
	}

	public String getName() {
		return mName;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean hasSubItems() {
		return !mSubItems.isEmpty();
	}

	public Iterable<CallManagementItem> getSubItems() {
		return mSubItems;
	}
}
