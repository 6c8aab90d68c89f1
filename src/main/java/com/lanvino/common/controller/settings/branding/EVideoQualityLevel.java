package com.lanvino.common.controller.settings.branding;

/**
 * Video quality level handed to the video stack; 0 lets the stack choose.
 */
public enum EVideoQualityLevel {
	Automatic(0);

	private final int mIntValue;

	private EVideoQualityLevel(int intValue) {
		mIntValue = intValue;
	}

	public int getIntValue() {
		return mIntValue;
	}
}
