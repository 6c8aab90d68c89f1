/*
 * Supplies a shared null-object subclass of BundleKeys. isNull returns true only for that
 * subclass, so an ordinary BundleKeys and plain null both give false.
 */
package com.solmetro.gt.delegation;

import java.io.Serializable;

public class BundleKeys
{
	private static final NullBundleKeys NULL = new NullBundleKeys();

	public static boolean isNull( Object o )
	{
		return o instanceof NullBundleKeys;
	}
	
	private static final class NullBundleKeys extends BundleKeys implements Serializable {
		@Override
		public final String toString() {
			return "<BundleKeys null object>";
		}
	}
	
}
