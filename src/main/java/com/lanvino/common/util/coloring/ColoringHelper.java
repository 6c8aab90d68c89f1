package com.lanvino.common.util.coloring;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Collection;

/**
 * Applies the colour settings to views.
 */
public class ColoringHelper {

	/**
	 * Simple: the view gets the colour (a list as its selection colour). Inverse: the view's text
	 * or image gets black or white, whichever reads on the colour.
	 */
	public enum EColoringMode {
		Simple, Inverse
	}

	public static void colorViews(View root, Collection<ColoringData> coloringData) {
		if (root == null || coloringData == null)
			return;
		ColoringFactory factory = ColoringFactory.get();
		for (ColoringData data : coloringData) {
			View view = (root.getId() == data.mViewId) ? root : root.findViewById(data.mViewId);
			Integer color = factory.getColor(data.getColorSetting());
			if (view == null || color == null)
				continue;
			if (data.mMode == EColoringMode.Inverse) {
				int inverse = factory.getInverseColor(color);
				if (view instanceof TextView)
					((TextView) view).setTextColor(inverse);
				else if (view instanceof ImageView)
					((ImageView) view).setColorFilter(inverse);
			} else if (view instanceof AbsListView) {
				((AbsListView) view).setSelector(factory.createSelector(color));
			} else {
				view.setBackground(factory.createBackground(color, data.mShouldFade));
			}
		}
	}

	/**
	 * The buttons of a row of tabs (segmented control) show the selected or pressed one in the
	 * segment colour.
	 */
	public static void colorTabsRow(int[] buttonIds, ViewGroup container) {
		if (container == null)
			return;
		Integer color = ColoringFactory.get().getColor(ESetting.ColorSegControl);
		if (color == null)
			return;
		for (int id : buttonIds) {
			View button = container.findViewById(id);
			if (button != null)
				button.setBackground(ColoringFactory.get().createSelector(color));
		}
	}

	public static void colorListSelector(ListView listView) {
		Integer color = ColoringFactory.get().getColor(ESetting.ColorSelection);
		if (listView != null && color != null)
			listView.setSelector(ColoringFactory.get().createSelector(color));
	}

	/**
	 * The colour of a setting's value ("#RRGGBB", "RRGGBB", "#AARRGGBB" or "AARRGGBB"); black when
	 * the value holds no colour.
	 */
	public static int convertToColorInt(String value) {
		try {
			return parseColor(value);
		} catch (RuntimeException e) {
			return Color.BLACK;
		}
	}

	static int parseColor(String value) {
		String color = value.trim();
		return Color.parseColor(color.startsWith("#") ? color : "#" + color);
	}
}
