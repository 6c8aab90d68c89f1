package com.lanvino.common.util.coloring;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;

/**
 * Makes the colours and drawables of the branded look from the colour settings. One instance
 * serves the whole app; the settings are handed to it when the UI starts.
 */
public class ColoringFactory {
	private static ColoringFactory sInstance;

	private ISettingsReader<ESetting> mSettings;

	public static synchronized ColoringFactory get() {
		if (sInstance == null)
			sInstance = new ColoringFactory();
		return sInstance;
	}

	public void setSettings(ISettingsReader<ESetting> settings) {
		mSettings = settings;
	}

	/**
	 * The colour of the setting, or null when there are no settings yet or the setting holds no
	 * colour.
	 */
	public Integer getColor(ESetting setting) {
		if (mSettings == null || setting == null)
			return null;
		String value = mSettings.getStr(setting);
		if (value == null || value.trim().length() == 0)
			return null;
		try {
			return ColoringHelper.parseColor(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Black or white, whichever reads better on the colour. */
	public int getInverseColor(int color) {
		int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
		return (luminance > 140) ? Color.BLACK : Color.WHITE;
	}

	public Drawable createBackground(int color, boolean fade) {
		if (!fade)
			return new ColorDrawable(color);
		int lighter = Color.argb(Color.alpha(color), (Color.red(color) + 255) / 2, (Color.green(color) + 255) / 2,
				(Color.blue(color) + 255) / 2);
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { lighter, color });
	}

	/** Transparent, with the colour while pressed, selected or checked. */
	public Drawable createSelector(int color) {
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(color));
		selector.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(color));
		selector.addState(new int[] { android.R.attr.state_checked }, new ColorDrawable(color));
		selector.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		return selector;
	}
}
