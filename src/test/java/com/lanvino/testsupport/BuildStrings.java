/*
 * Robolectric shadow of Resources that lets one test replace chosen string resources by name.
 * Other ids fall through to the real lookup.
 */
package com.lanvino.testsupport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Another build of the program for one test (with {@code @Config(shadows = BuildStrings.class)}):
 * the build's string resources named in {@link #set} read as given, e.g. app_billing_type.
 */
@Implements(Resources.class)
public class BuildStrings extends ShadowResources {
	/**
	 * Static, so its values outlive a test unless clear() is called.
	 */
	private static final Map<String, String> sStrings = new HashMap<String, String>();

	@RealObject
	private Resources mResources;

	public static void set(String name, String value) {
		sStrings.put(name, value);
	}

	public static void clear() {
		sStrings.clear();
	}

	@Implementation
	protected String getString(int id) {
		// Each override name is resolved with getIdentifier in the package "com.solmetro.gd", and
		// the first entry whose id matches wins. A name that does not resolve in that package
		// never matches.
		for (Map.Entry<String, String> string : sStrings.entrySet())
			if (id == mResources.getIdentifier(string.getKey(), "string", "com.solmetro.gd"))
				return string.getValue();
		// @Direct calls the real Resources.getString and skips this shadow, so the call does not
		// come back here.
		return reflector(ResourcesReflector.class, mResources).getString(id);
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		String getString(int id);
	}
}
