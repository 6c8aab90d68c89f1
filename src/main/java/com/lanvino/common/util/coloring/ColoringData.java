package com.lanvino.common.util.coloring;

import com.lanvino.common.controller.settings.ESetting;

/**
 * Which view is colored from which colour setting, and how. The setting is used when given,
 * otherwise the alternative one.
 */
public class ColoringData {
	public final int mViewId;
	public final ESetting mSetting;
	public final ESetting mAltSetting;
	public final ColoringHelper.EColoringMode mMode;
	/** A background fades from the colour to a lighter shade instead of being flat. */
	public final boolean mShouldFade;

	public ColoringData(int viewId, ESetting setting, ESetting altSetting, ColoringHelper.EColoringMode mode) {
		this(viewId, setting, altSetting, mode, false);
	}

	public ColoringData(int viewId, ESetting setting, ESetting altSetting, ColoringHelper.EColoringMode mode, boolean shouldFade) {
		mViewId = viewId;
		mSetting = setting;
		mAltSetting = altSetting;
		mMode = mode;
		mShouldFade = shouldFade;
	}

	public ESetting getColorSetting() {
		return (mSetting != null) ? mSetting : mAltSetting;
	}
}
