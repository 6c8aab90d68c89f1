/*
 * Describes the running device for the rest of the application: the Android build constants give
 * manufacturer, model and firmware text, the model string is matched once into an EModel, and a
 * Screen wraps the display metrics of the Context passed at construction.
 */
package com.lanvino.common.util.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * The device the application runs on: model, manufacturer, firmware and screen.
 */
public class Device {

	/**
	 * Models that need special handling somewhere in the application.
	 */
	public enum EModel {
		GoogleNexus6,
		KindleFireHDX89_3rdGen,
		KindleFireHDX7_3rdGen,
		Other
	}

	/**
	 * The screen of the device.
	 */
	public static class Screen {
		private final DisplayMetrics mDisplayMetrics;

		Screen(Context context) {
			mDisplayMetrics = context.getResources().getDisplayMetrics();
		}

		public DisplayMetrics getDisplayMetrics() {
			return mDisplayMetrics;
		}

		public int getScreenWidthInPixels() {
			return mDisplayMetrics.widthPixels;
		}

		public int getScreenHeightInPixels() {
			return mDisplayMetrics.heightPixels;
		}

		public int getScreenDensityDpi() {
			return mDisplayMetrics.densityDpi;
		}
	}

	private final Screen mScreen;
	private final EModel mModel;

	/**
	 * Both the screen metrics and the model are read once here, so getModel and getScreen return
	 * the same objects for this instance's whole life.
	 */
	public Device(Context context) {
		mScreen = new Screen(context);
		mModel = modelOf(Build.MODEL);
	}

	/**
	 * Matching is exact and case-sensitive: "KFTHWA" gives KindleFireHDX7_3rdGen, while "nexus 6"
	 * or a null model gives Other, since equals is called on the literals.
	 */
	private static EModel modelOf(String model) {
		if ("Nexus 6".equals(model))
			return EModel.GoogleNexus6;
		if ("KFAPWI".equals(model) || "KFAPWA".equals(model))
			return EModel.KindleFireHDX89_3rdGen;
		if ("KFTHWI".equals(model) || "KFTHWA".equals(model))
			return EModel.KindleFireHDX7_3rdGen;
		return EModel.Other;
	}

	public EModel getModel() {
		return mModel;
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public String getDeviceModelVerbose() {
		return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ", " + Build.PRODUCT + ")";
	}

	public String getFirmwareVersion() {
		return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ", " + Build.DISPLAY + ")";
	}

	public Screen getScreen() {
		return mScreen;
	}
}
