package com.lanvino.common.util;

import android.content.Context;

/**
 * Initialises the utilities with the application context; the service forces its own context.
 */
public class UtilsController {

	public static void init(Context context, boolean force) {
		Utils.init(context, force);
	}
}
