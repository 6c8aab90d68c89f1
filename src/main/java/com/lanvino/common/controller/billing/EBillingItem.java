package com.lanvino.common.controller.billing;

import com.lanvino.common.controller.settings.ESetting;

/**
 * Items that can be bought in the app. An item with an auto-buy setting counts as bought while
 * that setting is on.
 */
public enum EBillingItem {
	G729Codec(null),
	IMPSFeature(ESetting.FeatureAutoBuyImps),
	VideoFeature(null),
	AMRWBCodec(null),
	BroadWorksFeature(ESetting.FeatureAutoBuyBW);

	private final ESetting mAutoBuySetting;

	private EBillingItem(ESetting autoBuySetting) {
		mAutoBuySetting = autoBuySetting;
	}

	public ESetting getAutoBuySetting() {
		return mAutoBuySetting;
	}
}
